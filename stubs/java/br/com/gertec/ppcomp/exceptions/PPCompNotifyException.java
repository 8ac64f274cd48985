// Stand-in for the GPOS700's PPComp pinpad library (not ours): a started command has a message to show; poll again.
package br.com.gertec.ppcomp.exceptions;

import br.com.gertec.ppcomp.PPCompException;

public class PPCompNotifyException extends PPCompException
{
    public PPCompNotifyException(String aMessage)
    {
        super(2, aMessage);
    }
}
