// Stand-in for the device maker's GEDI printer library (not ours): how a string is laid on the paper.
package br.com.gertec.gedi.structs;

import android.graphics.Paint;

public class GEDI_PRNTR_st_StringConfig
{
    /** Text size, typeface, flags and alignment (Paint.Align) of the string. */
    public Paint paint;
    /** Pixels from the aligned edge (LEFT, RIGHT) or from the middle (CENTER). */
    public int offset;
    /** Extra pixels below each line. */
    public int lineSpace;

    public GEDI_PRNTR_st_StringConfig(Paint paint)
    {
        this.paint = paint;
    }
}
