// Stand-in for the device maker's GEDI printer library (not ours): where a picture sits across the paper.
package br.com.gertec.gedi.enums;

/**
 * The names are the ones ImageStyle.getAlign() carries ("CENTER" by default), looked up with valueOf.
 */
public enum GEDI_PRNTR_e_Alignment
{
    LEFT,
    CENTER,
    RIGHT
}
