// Stand-in for the device maker's GEDI printer library (not ours): the checked error of every printer call.
package br.com.gertec.gedi.exceptions;

public class GediException extends Exception
{
    private final int errorCode;

    public GediException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
