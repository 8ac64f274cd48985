/*
 * Prints on a GPOS700 through the GEDI printer interface. print renders text to a bitmap with
 * ReceiptToImage, and drawBarCode renders the code with Support.getBarcode, so both end in
 * drawImage. Each drawing call runs its own Init, draw and Output sequence, except
 * printWithPagination, which draws every page between one Init and one Output. GediException is
 * rethrown as PrinterException carrying only its message text.
 */
package br.com.lordeno.destaxasdk.resources.gertec.gpos700;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import br.com.lordeno.destaxasdk.R;
import br.com.lordeno.destaxasdk.custom.ReceiptToImage;
import br.com.lordeno.destaxasdk.custom.Support;
import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.utils.printer.BarCodeStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.ImageStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;
import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Alignment;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_BarCodeType;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class GPOS700Printer extends Printer {

    private IPRNTR mInstanciaPrinter;
    public Logger mLogger = Logger.getLogger(GPOS700Printer.class.getName());
    public Context mContext;

    GPOS700Printer(Context context) {
        mContext = context;
        // GPOS700.getPrinter builds this only after its isAvailable() check has loaded GEDI.
        mInstanciaPrinter = GEDI.getInstance(context).getPRNTR();
    }

    @Override
    public int getMaxWidth() {
        return 0;
    }

    @Override
    public boolean isResourceAvailable() {
        return mInstanciaPrinter != null;
    }

    @Override
    public void print(String aTexto) throws PrinterException {
        // A null style is passed through unchanged to ReceiptToImage.
        print(aTexto, null);
    }

    @Override
    public void print(String aTexto, TextStyle aEstiloTexto) throws PrinterException {
        // The whole text becomes one bitmap, and getImageStyle derives alignment, offset and size
        // from that bitmap and the style before it is drawn.
        Bitmap image = ReceiptToImage.convert(mContext, aTexto, aEstiloTexto);
        ImageStyle imageStyle = ReceiptToImage.getImageStyle(image, aEstiloTexto);
        drawImage(image, imageStyle);
    }

    @Override
    public void printWithPagination(String aTexto, TextStyle aEstiloTexto) throws PrinterException {

        // String.split drops trailing empty strings, so "A\nB\n\n" gives the two lines "A" and
        // "B".
        List<String> mLines = Arrays.asList(aTexto.split("\n"));
        List<List<String>> pages = ReceiptToImage.getPages(mLines, 30);
        // One config object is reused and overwritten for each page.
        GEDI_PRNTR_st_PictureConfig mPictureConfig = new GEDI_PRNTR_st_PictureConfig();

        try {
            // Init runs once and Output once after all pages, so a GediException on any page skips
            // Output for the whole job.
            mInstanciaPrinter.Init();

            for (List<String> page : pages) {
                Bitmap image = ReceiptToImage.convert(mContext, page, aEstiloTexto);

                ImageStyle imageStyle = ReceiptToImage.getImageStyle(image, aEstiloTexto);

                mPictureConfig.alignment = GEDI_PRNTR_e_Alignment.valueOf(imageStyle.getAlign());
                mPictureConfig.offset = imageStyle.getOffset();
                mPictureConfig.height = imageStyle.getHeight();
                mPictureConfig.width = imageStyle.getWidth();
                mInstanciaPrinter.DrawPictureExt(mPictureConfig, image);

            }

            mInstanciaPrinter.Output();

        } catch (GediException e) {
            mLogger.info("Gedi Error: " + e);
            throw new PrinterException("Gedi Error: " + e);
        }
    }

    private GEDI_PRNTR_st_StringConfig _getStringConfigFromTextStyle(TextStyle aEstiloTexto) {
        GEDI_PRNTR_st_StringConfig mStringConfig = new GEDI_PRNTR_st_StringConfig(new Paint());

        if (aEstiloTexto == null) aEstiloTexto = new TextStyle();
        mStringConfig.paint.setTextAlign(Paint.Align.valueOf(aEstiloTexto.getTextAlign().name()));
        mStringConfig.offset = aEstiloTexto.getOffset();
        mStringConfig.lineSpace = aEstiloTexto.getLineSpace();
        mStringConfig.paint.setTypeface(getTypeFace(aEstiloTexto));
        mStringConfig.paint.setTextSize(aEstiloTexto.getTextSize());
        if (aEstiloTexto.isUnderLine()) {
            mStringConfig.paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        return mStringConfig;
    }

    @Override
    public void drawImage(Bitmap aBitmap) throws PrinterException {
        drawImage(aBitmap, new ImageStyle());
    }

    @Override
    public void drawImage(Bitmap aBitmap, ImageStyle aEstiloImagem) throws PrinterException {
        GEDI_PRNTR_st_PictureConfig mPictureConfig = new GEDI_PRNTR_st_PictureConfig();

        mPictureConfig.alignment = GEDI_PRNTR_e_Alignment.valueOf(aEstiloImagem.getAlign());
        mPictureConfig.offset = aEstiloImagem.getOffset();
        mPictureConfig.height = aEstiloImagem.getHeight();
        mPictureConfig.width = aEstiloImagem.getWidth();

        _drawImage(aBitmap, mPictureConfig);
    }

    @Override
    public void drawBarCode(String aTexto) throws PrinterException {
        drawBarCode(aTexto, new BarCodeStyle());
    }

    @Override
    public void drawBarCode(String aTexto, BarCodeStyle aEstiloBarcode) throws PrinterException {
        // The barcode goes out as a picture sized to the generated bitmap; BarCodeStyle affects
        // only Support.getBarcode, and the picture keeps ImageStyle's default alignment and
        // offset.
        Bitmap mBitmapBarcode = Support.getBarcode(aTexto, aEstiloBarcode);
        ImageStyle mImageStyle = new ImageStyle();
        mImageStyle.setWidth(mBitmapBarcode.getWidth());
        mImageStyle.setHeight(mBitmapBarcode.getHeight());
        drawImage(mBitmapBarcode, mImageStyle);
    }

    @Override
    public void printBlankLine(int aQuantidadeLinhas) throws PrinterException {
        try {
            mInstanciaPrinter.Init();
            mInstanciaPrinter.DrawBlankLine(aQuantidadeLinhas);
            mInstanciaPrinter.Output();
        } catch (GediException e) {
            mLogger.info("Gedi Error: " + e);
            throw new PrinterException("Gedi Error: " + e);
        }
    }

    @Override
    public void advancePaper() throws PrinterException {
        // Paper feed is done as a blank-line print, so it fails with the same PrinterException as
        // printBlankLine.
        printBlankLine(150);
    }

    private void _print(String aTexto, GEDI_PRNTR_st_StringConfig aStringConfig) throws PrinterException {
        try {
            mInstanciaPrinter.Init();
            mInstanciaPrinter.DrawStringExt(aStringConfig, aTexto);
            mInstanciaPrinter.Output();
        } catch (GediException e) {
            mLogger.info("Gedi Error: " + e);
            throw new PrinterException("GediError" + e + ":" + e.getErrorCode());
        }
    }


    private void _drawImage(Bitmap aBitmap, GEDI_PRNTR_st_PictureConfig aPictureConfig) throws PrinterException {
        try {
            mInstanciaPrinter.Init();
            mInstanciaPrinter.DrawPictureExt(aPictureConfig, aBitmap);
            mInstanciaPrinter.Output();
        } catch (GediException e) {
            mLogger.info("Gedi Error: " + e);
            throw new PrinterException("Gedi Error: " + e);
        }
    }

    private void _drawBarCode(String aTexto, GEDI_PRNTR_st_BarCodeConfig aBarcodeConfig) throws PrinterException {
        try {
            mInstanciaPrinter.Init();
            mInstanciaPrinter.DrawBarCode(aBarcodeConfig, aTexto);
            mInstanciaPrinter.Output();
        } catch (GediException e) {
            mLogger.info("Gedi Error: " + e);
            throw new PrinterException("Gedi Error: " + e);
        }
    }

    @Override
    public ArrayList<String> getBarCodeTypes() {
        ArrayList<String> mTypes = new ArrayList<>();
        // Names come from the toString() of GEDI's barcode enum constants, in declaration order.
        for (GEDI_PRNTR_e_BarCodeType c : GEDI_PRNTR_e_BarCodeType.values()) {
            mTypes.add(c.toString());
        }
        return mTypes;
    }

    /**
     * Any font other than BOLD, BOLD_ITALIC or ITALIC, including a null font, falls back to the
     * regular face.
     */
    private Typeface getTypeFace(TextStyle aEstiloTexto) {
        Typeface mTypeFace = null;
        if (aEstiloTexto.getTextFont() == TextStyle.TextFont.BOLD) {
            mTypeFace = ResourcesCompat.getFont(mContext, R.font.consola_bold);
        } else if (aEstiloTexto.getTextFont() == TextStyle.TextFont.BOLD_ITALIC) {
            mTypeFace = ResourcesCompat.getFont(mContext, R.font.consola_bold_italic);
        } else if (aEstiloTexto.getTextFont() == TextStyle.TextFont.ITALIC) {
            mTypeFace = ResourcesCompat.getFont(mContext, R.font.consola_italic);
        } else {
            mTypeFace = ResourcesCompat.getFont(mContext, R.font.consola_regular);
        }
        return mTypeFace;
    }

    @Override
    public Printer.PrinterStatus getStatus() throws PrinterException {
        PrinterStatus mStatusReturn;
        try {
            // Init runs before Status(); a failure in the PrinterStatus mapping or any other
            // non-GEDI exception becomes a PrinterException without its cause.
            mInstanciaPrinter.Init();
            int mStatusValue = mInstanciaPrinter.Status().getValue();
            mStatusReturn = Printer.PrinterStatus.valueOf(mStatusValue);
        } catch (GediException e) {
            mLogger.info("Gedi Error: " + e);
            throw new PrinterException("Gedi Error: " + e);
        } catch (Exception e) {
            throw new PrinterException("Trying to get the status error ");
        }
        return mStatusReturn;
    }

    @Override
    public String getModel() throws PrinterException {
        return "GPOS700 Printer";
    }

}
