/*
 * Single-byte character style flags, each one a distinct bit except kFontA, which is zero, so
 * styles combine by OR and kFontA adds no bit.
 */
package br.com.lordeno.destaxasdk.resources.generic.InnerPrinter;

enum CharacterStyle {
    kUnderline((byte) 0b10000000),
    kWide((byte) 0b00100000),
    kEnfasized((byte) 0b00001000),
    kFontA((byte) 0b00000000),
    kFontB((byte) 0b00000001),
    kTall((byte) 0b00010000);

    private final byte mValue;

    CharacterStyle(byte value) {
        mValue = value;
    }

    public byte getValue() {
        return mValue;
    }
}
