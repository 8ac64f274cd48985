/*
 * Robolectric tests of ReceiptToImage, run with native graphics so that rendered text has real
 * heights. getPages splits a list of lines into fixed-size pages. convert renders either a text or
 * a list of lines into a bitmap, whose height and width the last test measures.
 */
package br.com.lordeno.destaxasdk.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

/**
 * How a receipt is cut into pages and how each page's lines are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptToImageTest
{
    @Test
    public void getPagesCutsTheLinesInOrderIntoPagesOfTheSize()
    {
        List<Integer> lines = new ArrayList<>();
        // 65 lines at 30 per page give 30 + 30 + 5.
        for (int i = 0; i < 65; i++) lines.add(i);

        List<List<Integer>> pages = ReceiptToImage.getPages(lines, 30);

        assertEquals(Arrays.asList(30, 30, 5), Arrays.asList(pages.get(0).size(), pages.get(1).size(), pages.get(2).size()));
        List<Integer> joined = new ArrayList<>();
        pages.forEach(joined::addAll);
        assertEquals(lines, joined);
        lines.set(0, -1); // pages are cut from a copy
        assertEquals(0, (int) pages.get(0).get(0));
    }

    @Test
    public void getPagesGivesOnePageWithoutAUsableSizeAndNoneWithoutLines()
    {
        List<String> lines = Arrays.asList("a", "b", "c");
        // null, zero and negative sizes, and a size larger than the list, all give the whole list
        // as the only page.
        for (Integer size : new Integer[]{null, 0, -3, 99})
            assertEquals(Collections.singletonList(lines), ReceiptToImage.getPages(lines, size));
        // No lines, whether null or empty, gives no pages at all rather than one empty page.
        assertTrue(ReceiptToImage.getPages(null, 30).isEmpty());
        assertTrue(ReceiptToImage.getPages(Collections.emptyList(), 30).isEmpty());
    }

    @Test
    public void aPageStepsALinePerTextLineAndHalfALinePerBlankOne()
    {
        Context context = RuntimeEnvironment.getApplication();
        TextStyle style = new TextStyle();
        int one = ReceiptToImage.convert(context, "a", style).getHeight();
        int two = ReceiptToImage.convert(context, "a\nb", style).getHeight();
        // The step per text line is measured rather than fixed, since it depends on the font
        // rendered.
        int line = two - one;

        // The text form splits on newlines and drops the trailing ones; the page form takes one
        // element per line. Both are 384 px wide.
        assertEquals(two + line / 2, ReceiptToImage.convert(context, "a\n \nb\n\n\n", style).getHeight());
        // Worked example: if "a" alone is 30 px and "a\nb" is 60 px, the step is 30, so a, blank,
        // b gives 60 + 15 = 75 px. The space-only line in the text form counts as blank too.
        assertEquals(two + line / 2, ReceiptToImage.convert(context, Arrays.asList("a", "", "b"), style).getHeight());
        assertEquals(384, ReceiptToImage.convert(context, Arrays.asList("a", "", "b"), style).getWidth());
    }
}
