// Stand-in for the device maker's GEDI printer library (not ours): the printer status and its code.
package br.com.gertec.gedi.enums;

/**
 * getValue() gives the code that Printer.PrinterStatus.valueOf(int) turns back into the SDK's own
 * status (OK 0, OUT_OF_PAPER 2).
 */
public enum GEDI_PRNTR_e_Status
{
    OK(0),
    OUT_OF_PAPER(2);

    private final int value;

    GEDI_PRNTR_e_Status(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
