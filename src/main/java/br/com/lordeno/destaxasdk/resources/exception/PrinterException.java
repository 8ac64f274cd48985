/*
 * Checked exception that carries only a message, with no status code.
 */
package br.com.lordeno.destaxasdk.resources.exception;

public class PrinterException extends Exception
{
	public PrinterException(String message)
    {
        super(message);
    }
}
