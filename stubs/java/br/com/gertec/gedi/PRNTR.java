// Stand-in for the device maker's GEDI printer library (not ours): the printer, drawing onto a paper bitmap.
package br.com.gertec.gedi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Alignment;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

/**
 * The paper: every picture, string, bar code and blank line is laid, in order, as a strip of the
 * paper's width below the previous one. The paper is shared by the process (the device has one
 * printer), so tests read it through the static accessors and call reset() between tests.
 *
 * While setPaperOut(true) holds, Status() reports OUT_OF_PAPER, drawing lays nothing and Output()
 * throws GediException with the OUT_OF_PAPER code.
 */
public class PRNTR implements IPRNTR
{
    public static final int PAPER_WIDTH = 384;
    private static final int BARCODE_DEFAULT_HEIGHT = 100;

    private static final List<Bitmap> strips = new ArrayList<>();
    private static boolean paperOut;

    PRNTR()
    {
    }

    // region test accessors

    /** What was printed so far, PAPER_WIDTH wide, on white; null when nothing was. */
    public static synchronized Bitmap getPaper()
    {
        int height = 0;
        for (Bitmap strip : strips) {
            height += strip.getHeight();
        }
        if (height == 0) {
            return null;
        }

        Bitmap paper = newWhite(height);
        Canvas canvas = new Canvas(paper);
        int y = 0;
        for (Bitmap strip : strips) {
            canvas.drawBitmap(strip, 0, y, null);
            y += strip.getHeight();
        }
        return paper;
    }

    public static synchronized void setPaperOut(boolean out)
    {
        paperOut = out;
    }

    /** A fresh roll: no paper printed, paper in. */
    public static synchronized void reset()
    {
        strips.clear();
        paperOut = false;
    }

    // endregion

    @Override
    public void Init() throws GediException
    {
    }

    /**
     * Only OK or OUT_OF_PAPER are reported here; the device library also reports other printer
     * states.
     */
    @Override
    public GEDI_PRNTR_e_Status Status() throws GediException
    {
        synchronized (PRNTR.class) {
            return paperOut ? GEDI_PRNTR_e_Status.OUT_OF_PAPER : GEDI_PRNTR_e_Status.OK;
        }
    }

    /**
     * Here Output only checks for paper, because each Draw call has already laid its strip. On the
     * device library, Output is what sends the drawn content to the printer.
     */
    @Override
    public void Output() throws GediException
    {
        synchronized (PRNTR.class) {
            if (paperOut) {
                throw new GediException(GEDI_PRNTR_e_Status.OUT_OF_PAPER.getValue(), "Out of paper");
            }
        }
    }

    @Override
    public void DrawBlankLine(int height) throws GediException
    {
        if (height > 0) {
            lay(newWhite(height));
        }
    }

    /**
     * The bitmap is scaled to width x height (each kept when 0 or less) and placed by alignment:
     * LEFT at offset, CENTER at the middle moved right by offset, RIGHT at offset from the right edge.
     */
    @Override
    public void DrawPictureExt(GEDI_PRNTR_st_PictureConfig config, Bitmap bitmap) throws GediException
    {
        if (bitmap == null) {
            throw new GediException(-1, "No picture");
        }
        int width = config.width > 0 ? config.width : bitmap.getWidth();
        int height = config.height > 0 ? config.height : bitmap.getHeight();

        int x;
        if (config.alignment == GEDI_PRNTR_e_Alignment.CENTER) {
            x = (PAPER_WIDTH - width) / 2 + config.offset;
        } else if (config.alignment == GEDI_PRNTR_e_Alignment.RIGHT) {
            x = PAPER_WIDTH - width - config.offset;
        } else {
            x = config.offset;
        }

        Bitmap strip = newWhite(height);
        new Canvas(strip).drawBitmap(bitmap, null, new Rect(x, 0, x + width, height), null);
        lay(strip);
    }

    /**
     * Each line of the text is drawn with the config's paint (its size, typeface, flags and
     * Paint.Align), x being offset from the left edge, the middle plus offset, or offset from the
     * right edge; lines are the font's height plus lineSpace apart.
     */
    @Override
    public void DrawStringExt(GEDI_PRNTR_st_StringConfig config, String text) throws GediException
    {
        if (text == null) {
            throw new GediException(-1, "No text");
        }
        Paint paint = new Paint(config.paint != null ? config.paint : new Paint());

        int x;
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            x = PAPER_WIDTH / 2 + config.offset;
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            x = PAPER_WIDTH - config.offset;
        } else {
            x = config.offset;
        }

        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int lineHeight = Math.max(1, metrics.descent - metrics.ascent + config.lineSpace);
        String[] lines = text.split("\n", -1);

        Bitmap strip = newWhite(lineHeight * lines.length);
        Canvas canvas = new Canvas(strip);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, i * lineHeight - metrics.ascent, paint);
        }
        lay(strip);
    }

    /** Drawn with ZXing, centred; the type's name is the BarcodeFormat name. */
    @Override
    public void DrawBarCode(GEDI_PRNTR_st_BarCodeConfig config, String text) throws GediException
    {
        if (config.barCodeType == null || text == null) {
            throw new GediException(-1, "No bar code");
        }
        int width = config.width > 0 ? config.width : PAPER_WIDTH;
        int height = config.height > 0 ? config.height : BARCODE_DEFAULT_HEIGHT;

        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(text, BarcodeFormat.valueOf(config.barCodeType.name()), width, height);
        } catch (WriterException | IllegalArgumentException e) {
            throw new GediException(-1, "Bar code: " + e.getMessage());
        }

        Bitmap strip = newWhite(matrix.getHeight());
        int x0 = (PAPER_WIDTH - matrix.getWidth()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                int px = x0 + x;
                if (matrix.get(x, y) && px >= 0 && px < PAPER_WIDTH) {
                    strip.setPixel(px, y, Color.BLACK);
                }
            }
        }
        lay(strip);
    }

    /** Adds the strip below the paper printed so far; nothing is laid while the paper is out. */
    private static synchronized void lay(Bitmap strip)
    {
        if (!paperOut) {
            strips.add(strip);
        }
    }

    private static Bitmap newWhite(int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
