// Stand-in for the GPOS700's PPComp pinpad library (not ours): a failed PPComp call, with the ABECS status code.
package br.com.gertec.ppcomp;

public class PPCompException extends Exception
{
    private final int mErrorCode;
    private final String mDescription;

    public PPCompException(int aErrorCode, String aDescription)
    {
        super(String.format("%03d %s", aErrorCode, aDescription));
        mErrorCode = aErrorCode;
        mDescription = aDescription;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
