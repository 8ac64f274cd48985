// Stand-in for the device maker's GEDI printer library (not ours): the bar code types the printer draws.
package br.com.gertec.gedi.enums;

/**
 * Each name is also a com.google.zxing.BarcodeFormat name, the way the project's own bar code
 * renderer (Support.getBarcode) reads the names that Printer.getBarCodeTypes() hands out.
 */
public enum GEDI_PRNTR_e_BarCodeType
{
    CODE_128,
    ITF,
    QR_CODE
}
