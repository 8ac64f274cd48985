/*
 * Turns receipt text into printer-ready bitmaps. Each convert overload builds one Paint from a
 * TextStyle for font, color and alignment. A first pass over the lines adds up the image height.
 * The code then creates a 384-pixel-wide bitmap filled with the color opposite the text. A second
 * pass draws each line at the x from getStartPosition, advancing the same baseline steps, with
 * blank lines taking half a step in both passes. getPages splits a collection into fixed-size
 * pages, and getImageStyle builds placement data for a bitmap.
 */
package br.com.lordeno.destaxasdk.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import br.com.lordeno.destaxasdk.R;
import br.com.lordeno.destaxasdk.resources.utils.printer.ImageStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReceiptToImage {

    // region IMAGE
    public static ImageStyle getImageStyle(Bitmap image, TextStyle aEstiloTexto) {
        // Only the horizontal offset comes from the text style; width and height are the bitmap's
        // own pixel size.
        ImageStyle imageStyle = new ImageStyle();
        imageStyle.setOffset(aEstiloTexto.getOffset());
        imageStyle.setWidth(image.getWidth());
        imageStyle.setHeight(image.getHeight());

        return imageStyle;
    }
    // endregion IMAGE

    // region TEXT

    private static void setAlign(Paint paint, TextStyle textStyle) {
        // The Paint alignment decides which point of the text sits at the x given to drawText, so
        // it has to agree with the anchor getStartPosition picks for the same alignment; any value
        // other than RIGHT or CENTER is treated as LEFT.
        switch (textStyle.getTextAlign()) {
            case RIGHT:
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
            case CENTER:
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            default: // LEFT
                paint.setTextAlign(Paint.Align.LEFT);
                break;
        }
    }

    private static void setColor(Paint paint, TextStyle textStyle) {
        // Only BLACK gives black text; every other value gives white, and convert fills the
        // background with the opposite color.
        if (textStyle.getTextColor() == TextStyle.TextColor.BLACK) {
            paint.setColor(Color.BLACK);
        } else {
            paint.setColor(Color.WHITE);
        }
    }

    // Define as características da fonte
    private static void setTextFont(Context context, Paint paint, TextStyle textStyle) {

        // FROM_ASSETS and FROM_FILE_PATH load getCustomFontPath and ignore the style flags. Every
        // other case uses the bundled ubuntu font (consola if fixedFont) with the chosen flags.
        int fontFlags = Typeface.NORMAL; // Normal
        Typeface newTypeface = null;
        switch (textStyle.getTextFont()) {
            case BOLD:
                fontFlags = Typeface.BOLD; // Negrito
                break;
            case ITALIC:
                fontFlags = Typeface.ITALIC; // Italico
                break;
            case BOLD_ITALIC:
                fontFlags = Typeface.BOLD_ITALIC; //  Negrito / Italico
                break;
            case FROM_ASSETS:
                newTypeface = Typeface.createFromAsset(context.getAssets(), textStyle.getCustomFontPath());
                break;
            case FROM_FILE_PATH:
                newTypeface = Typeface.createFromFile(textStyle.getCustomFontPath());
                break;
            default:
                break;
        }

        if (newTypeface != null) {
            paint.setTypeface(newTypeface);
        } else {
            Typeface typeFace = ResourcesCompat.getFont(context, R.font.ubuntu);
            if (textStyle.isFixedFont()) {
                paint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.consola_regular), fontFlags));
            } else {
                paint.setTypeface(Typeface.create(typeFace, fontFlags));
            }
        }
        paint.setTextSize(textStyle.getTextSize());
        paint.setUnderlineText(textStyle.isUnderLine());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems: a line space of 2 gives 0.2 em, about 4.8 extra pixels per
            // letter at text size 24. Both calls exist only from API 21, so older devices draw
            // without them.
            paint.setLetterSpacing(textStyle.getLineSpace() * 0.1f); // Expande o espaçamento entre letras, pode atrapalhar para alinhar...
            paint.setElegantTextHeight(textStyle.isTall());
        }
        paint.setTextScaleX(textStyle.isWide() ? 1.8f : 1.0f);
    }

    private static Paint createPaint(Context context, TextStyle textStyle) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setTextFont(context, paint, textStyle);
        setColor(paint, textStyle);
        setAlign(paint, textStyle);

        return paint;
    }

    /**
     * Returns the x anchor for drawText. With width 384 and offset 10, RIGHT gives 374, CENTER
     * gives 202 and LEFT gives 10.
     */
    private static int getStartPosition(TextStyle textStyle, int maxLineWidth) {
        int absPosition = textStyle.getOffset();

        switch (textStyle.getTextAlign()) {
            case RIGHT:
                return maxLineWidth - absPosition;

            case CENTER:
                return maxLineWidth / 2 + absPosition;

            default:
                return absPosition;
        }
    }

    public static Bitmap convert(Context context, String aTexto, TextStyle textStyle) {

        Paint paint = createPaint(context, textStyle);

        int top, lineHeight, startPosition, linePixels;

        // The first baseline sits one ascent below the top so tall glyphs are not clipped. Adding
        // 1.5 before truncation rounds the descent up. Example: ascent 20 and descent 5 give top
        // 20 and lineHeight 26.
        top = (int) -paint.ascent();
        lineHeight = top + (int) (paint.descent() + 1.5f);
        int maxLineWidth = 0;
        
        if (textStyle.isTall()) {
            aTexto = aTexto.toUpperCase();
        }

        final int kMAX_COLUMNS = 42;
        final String kFULL_LINE = "MMMMMMMMMMWWWWWWWWWWMMMMMMMMMMWWWWWWWWWWMM";
        // String.split drops trailing empty strings, so trailing newlines add no height; empty
        // input still yields one blank entry.
        String[] mLines = aTexto.split("\n");

        // conta o total de linhas......
        for (String mLine : mLines) {
            if (mLine.length() > kMAX_COLUMNS) {
                mLine = mLine.substring(0, kMAX_COLUMNS);
            }

            linePixels = (int) (paint.measureText(kFULL_LINE) + 1.5f);

            if (linePixels > maxLineWidth) {
                maxLineWidth = linePixels;
            }

            // With top 20 and lineHeight 26, the lines "A", "", "B" give a height of 20 + 26 + 13
            // + 26 = 85 pixels.
            if (mLine.trim().length() == 0) {
                // Espaçamento somente pela metade na linha vazia. O espaçamento da linha já é calculado pela resolução.
                top += lineHeight / 2;
            } else {
                top += lineHeight;
            }
        }
        
        // The bitmap width is fixed at 384 pixels whatever was measured above, and
        // getStartPosition anchors against this value.
        maxLineWidth =  384;

        // cria a imagem
        Bitmap image = Bitmap.createBitmap(maxLineWidth, top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        if (textStyle.getTextColor() == TextStyle.TextColor.BLACK) {
            canvas.drawColor(Color.WHITE);
        } else {
            canvas.drawColor(Color.BLACK);
        }

        // The baseline is reset so the drawing pass retraces the positions the first pass used to
        // size the bitmap.
        top = (int) -paint.ascent(); // medida do topo....
        startPosition = getStartPosition(textStyle, maxLineWidth);

        for (String mLine : mLines) {
            canvas.drawText(mLine, startPosition, top, paint);

            if (mLine.trim().length() == 0) {
                // Espaçamento somente pela metade na linha vazia. O espaçamento da linha já é calculado pela resolução.
                top += lineHeight / 2;
            } else {
                top += lineHeight;
            }
        }

        // Redimensiona a imagem...
        // Imagens com largura até 384 não serão redimensionadas...
        if (maxLineWidth > 384) {
            float scaleFactor = 384f / maxLineWidth;
            image = Bitmap.createScaledBitmap(image, (int) (maxLineWidth * scaleFactor), (int) (top * scaleFactor), false);
        }

        return image;
    }

    /**
     * Uses the same two-pass layout as the String overload. Here the list supplies the lines, and
     * tall text is uppercased line by line in each pass.
     */
    public static Bitmap convert(Context context, List<String> listText, TextStyle textStyle) {

        Paint paint = createPaint(context, textStyle);

        int top, lineHeight, startPosition, linePixels;

        top = (int) -paint.ascent();
        lineHeight = top + (int) (paint.descent() + 1.5f);
        int maxLineWidth = 0;

        final int kMAX_COLUMNS = 42;
        final String kFULL_LINE = "MMMMMMMMMMWWWWWWWWWWMMMMMMMMMMWWWWWWWWWWMM";
        String mLine = "";

        // conta o total de linhas......
        for (String line : listText) {
            if (textStyle.isTall()) {
                mLine = line.toUpperCase();
            }
            else
            {
                mLine = line;
            }
            if (mLine.length() > kMAX_COLUMNS) {
                mLine = mLine.substring(0, kMAX_COLUMNS);
            }

            linePixels = (int) (paint.measureText(kFULL_LINE) + 1.5f);

            if (linePixels > maxLineWidth) {
                maxLineWidth = linePixels;
            }

            if (mLine.trim().length() == 0) {
                // Espaçamento somente pela metade na linha vazia. O espaçamento da linha já é calculado pela resolução.
                top += lineHeight / 2;
            } else {
                top += lineHeight;
            }
        }

        maxLineWidth =  384;

        // cria a imagem
        Bitmap image = Bitmap.createBitmap(maxLineWidth, top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        if (textStyle.getTextColor() == TextStyle.TextColor.BLACK) {
            canvas.drawColor(Color.WHITE);
        } else {
            canvas.drawColor(Color.BLACK);
        }

        top = (int) -paint.ascent(); // medida do topo....
        startPosition = getStartPosition(textStyle, maxLineWidth);

        for (String mLinha : listText) {
            // desenho os elementos..
            canvas.drawText(textStyle.isTall() ? mLinha.toUpperCase() : mLinha, startPosition, top, paint);

            if (mLinha.trim().length() == 0) {
                // Espaçamento somente pela metade na linha vazia. O espaçamento da linha já é calculado pela resolução.
                top += lineHeight / 2;
            } else {
                top += lineHeight;
            }
        }

        // Redimensiona a imagem...
        // Imagens com largura até 384 não serão redimensionadas...
        if (maxLineWidth > 384) {
            float scaleFactor = 384f / maxLineWidth;
            image = Bitmap.createScaledBitmap(image, (int) (maxLineWidth * scaleFactor), (int) (top * scaleFactor), false);
        }

        return image;
    }

    // Controla o número de linhas por página...
    public static <T> List<List<T>> getPages(Collection<T> c, Integer pageSize) {
        // A null collection gives an empty list rather than an exception.
        if (c == null)
            return Collections.emptyList();
        // The pages are subList views of this copy, not of the caller's collection.
        List<T> list = new ArrayList<T>(c);
        // A missing, non-positive or too large size puts everything on one page. For an empty
        // collection the size becomes 0, 0.0/0.0 is NaN, and NaN cast to int is 0, so no pages are
        // returned.
        if (pageSize == null || pageSize <= 0 || pageSize > list.size())
            pageSize = list.size();
        int numPages = (int) Math.ceil((double) list.size() / (double) pageSize);
        List<List<T>> pages = new ArrayList<List<T>>(numPages);
        for (int pageNum = 0; pageNum < numPages; )
            pages.add(list.subList(pageNum * pageSize, Math.min(++pageNum * pageSize, list.size())));
        return pages;
    }

    // endregion TEXT

    public static Bitmap convert(String aTexto, boolean fixedFont) {

        return null;
    }
}
