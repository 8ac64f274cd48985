/*
 * Printer with no output behind it: the print, feed, image and barcode methods return without
 * doing anything, and the query methods report it as unusable (not available, width 0, no barcode
 * types, status ERROR).
 */
package br.com.lordeno.destaxasdk.resources.android;

import android.graphics.Bitmap;

import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.utils.printer.BarCodeStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.ImageStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

import java.util.ArrayList;

public class AndroidPrinter extends Printer {

    @Override
    public int getMaxWidth() {
        // Zero width, so any layout sized from getMaxWidth gets no room.
        return 0;
    }

    @Override
    public boolean isResourceAvailable() {
        return false;
    }

    @Override
    public void print(String text) throws PrinterException {

    }

    @Override
    public void print(String text, TextStyle textStyle) throws PrinterException {

    }

    @Override
    public void printWithPagination(String aTexto, TextStyle aEstiloTexto) throws PrinterException {

    }

    @Override
    public void printBlankLine(int lines) throws PrinterException {

    }

    @Override
    public void advancePaper() throws PrinterException {

    }

    @Override
    public void drawImage(Bitmap bitmap) throws PrinterException {

    }

    @Override
    public void drawImage(Bitmap bitmap, ImageStyle imageStyle) throws PrinterException {

    }

    @Override
    public void drawBarCode(String text) throws PrinterException {

    }

    @Override
    public void drawBarCode(String text, BarCodeStyle barCodeStyle) throws PrinterException {

    }

    @Override
    public ArrayList<String> getBarCodeTypes() {
        // A new empty list on each call, so no barcode type is offered.
        return new ArrayList<>();
    }

    @Override
    public PrinterStatus getStatus() throws PrinterException {
        // Always ERROR, in line with the false availability, so a status check never reports this
        // printer as ready.
        return PrinterStatus.ERROR;
    }

    @Override
    public String getModel() throws PrinterException {
        // Fixed model label, returned without any device access.
        return "BT Printer";
    }
}
