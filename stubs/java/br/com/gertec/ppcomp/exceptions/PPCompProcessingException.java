// Stand-in for the GPOS700's PPComp pinpad library (not ours): a started command is still running; poll again.
package br.com.gertec.ppcomp.exceptions;

import br.com.gertec.ppcomp.PPCompException;

public class PPCompProcessingException extends PPCompException
{
    public PPCompProcessingException()
    {
        super(1, "PROCESSING");
    }
}
