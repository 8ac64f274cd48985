/*
 * Named printer byte sequences that getImageHeader writes as they are. getCodes returns the stored
 * array itself, so changing that array changes the enum constant.
 */
package br.com.lordeno.destaxasdk.resources.generic.InnerPrinter;

enum PrinterCodes {
    kAlignLeft(new byte[]{}),
    kAlignCenter(new byte[]{}),
    kAlignRight(new byte[]{}),
    kBoldOn(new byte[]{}),
    kBoldOff(new byte[]{}),
    kEnablePipe(new byte[]{(byte)0b00011011, (byte)0b01001100});

    private final byte[] codes;

    PrinterCodes(byte[] codes) {
        this.codes = codes;
    }

    public byte[] getCodes() {
        return codes;
    }
}
