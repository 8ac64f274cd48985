/*
 * Declares the abstract printer contract that a Resource returns from getPrinter: plain, styled
 * and paginated text, blank lines, paper advance, bitmaps and bar codes, plus status and model
 * queries. Output calls report device problems through PrinterException, and getStatus maps a
 * numeric device code onto the nested PrinterStatus enum.
 */
package br.com.lordeno.destaxasdk.resources.interfaces;

import android.graphics.Bitmap;

import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.utils.printer.BarCodeStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.ImageStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

import java.io.IOException;
import java.util.ArrayList;

public abstract class Printer
{

    public abstract boolean isResourceAvailable();

    public abstract int getMaxWidth();

    public abstract void print(String as_txt)
            throws PrinterException;

    public abstract void print(String as_txt, TextStyle ao_style)
            throws PrinterException;

    public abstract void printWithPagination(String as_txt, TextStyle ao_style)
            throws PrinterException;

    public abstract void printBlankLine(int an_lines)
            throws PrinterException, IOException;

    public abstract void advancePaper()
            throws PrinterException;

    public abstract void drawImage(Bitmap ao_bitmap)
            throws PrinterException;

    public abstract void drawImage(Bitmap ao_bitmap, ImageStyle ao_style)
            throws PrinterException;

    public abstract void drawBarCode(String as_code)
            throws PrinterException;

    public abstract void drawBarCode(String as_code, BarCodeStyle ao_style)
            throws PrinterException;

    public abstract ArrayList<String> getBarCodeTypes();

    public abstract PrinterStatus getStatus()
            throws PrinterException;

    public abstract String getModel()
            throws PrinterException;


    /**
     * Each constant carries the numeric code the device reports, and the codes are not in
     * declaration order, so ordinal() does not match getValue(): ERROR has ordinal 1 but code 3.
     */
    public enum PrinterStatus
    {
        OK(0),
        ERROR(3),
        OUT_OF_PAPER(2);

        int statusValue = -1;

        PrinterStatus(int an_status_value) {
            this.statusValue = an_status_value;
        }

        /**
         * Scans all constants for a matching code, so 2 gives OUT_OF_PAPER, and throws
         * IllegalArgumentException for any other value, for example 1. This overloads the enum's
         * built-in valueOf(String), which looks up by name instead.
         */
        public static PrinterStatus valueOf(int an_status) {
            for (PrinterStatus status : values()) {
                if (status.statusValue == an_status) {
                    return status;
                }
            }
            throw new IllegalArgumentException("No PrinterStatus with code " + an_status);
        }

        public int getValue() {
            return this.statusValue;
        }
    }


}
