// Stand-in for the device maker's GEDI printer library (not ours): how a picture is laid on the paper.
package br.com.gertec.gedi.structs;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Alignment;

public class GEDI_PRNTR_st_PictureConfig
{
    public GEDI_PRNTR_e_Alignment alignment;
    /** Pixels from the aligned edge (LEFT, RIGHT) or from the middle (CENTER). */
    public int offset;
    /** Printed size in pixels; 0 or less keeps the bitmap's own size. */
    public int width;
    public int height;
}
