// Stand-in for the device maker's GEDI printer library (not ours): how a bar code is drawn.
package br.com.gertec.gedi.structs;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_BarCodeType;

public class GEDI_PRNTR_st_BarCodeConfig
{
    public GEDI_PRNTR_e_BarCodeType barCodeType;
    /** Size in pixels; 0 or less takes the paper width and 100 pixels of height. */
    public int width;
    public int height;
}
