/*
 * Checked exception carrying a message and an optional integer status code.
 */
package br.com.lordeno.destaxasdk.resources.exception;

public class PinPadException extends Exception
{
	public int status;

	/**
	 * Status stays 0, the int default.
	 */
	public PinPadException(String message)
    {
        super(message);
    }
	
    public PinPadException(String message, int aStatus)
    {
        super(message);
        this.status	= aStatus;
    }
    
    public int getStatus() {
		return status;
	}
}
