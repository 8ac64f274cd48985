/*
 * Checks the static fromHashMap factories of TextStyle, BarCodeStyle and ImageStyle, which read an
 * untyped String-to-Object map. Missing keys keep each style's defaults, and known keys are cast
 * to the expected type. Wrong types throw at once, while unknown strings are stored as given. The
 * helpers build maps from alternating key/value arguments and read the four sizes that
 * BarCodeStyle and ImageStyle share through CommonStyle.
 */
package br.com.lordeno.destaxasdk.resources.utils.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;

/**
 * How the print calls' style maps become TextStyle, BarCodeStyle and ImageStyle.
 */
public class PrinterStylesTest
{
    @Test
    public void absentKeysKeepTheDefaults()
    {
        // An empty map and one holding only an unknown key (color) must give the same defaults, so
        // unknown keys are ignored.
        for (HashMap<String, Object> map : Arrays.asList(map(), map("color", "red")))
        {
            TextStyle text = TextStyle.fromHashMap(map);
            // Text defaults: left, black, normal font, empty custom font path, size 17.
            assertEquals(Arrays.asList(TextStyle.TextAlign.LEFT, TextStyle.TextColor.BLACK, TextStyle.TextFont.NORMAL, "", 17),
                    Arrays.asList(text.getTextAlign(), text.getTextColor(), text.getTextFont(), text.getCustomFontPath(), text.getTextSize()));
            assertArrayEquals(new boolean[]{false, false, false, false},
                    new boolean[]{text.isFixedFont(), text.isUnderLine(), text.isTall(), text.isWide()});
            assertEquals(0, text.getOffset() + text.getLineSpace());

            BarCodeStyle barCode = BarCodeStyle.fromHashMap(map);
            assertEquals("CODE_128", barCode.getBarCodeType());
            // Bar code default is CODE_128, 200 x 200, at offset 0 and rotation 0. The image
            // default below is 120 x 120, centred.
            assertArrayEquals(new int[]{200, 200, 0, 0}, sizes(barCode));

            ImageStyle image = ImageStyle.fromHashMap(map);
            assertEquals("CENTER", image.getAlign());
            assertArrayEquals(new int[]{120, 120, 0, 0}, sizes(image));
        }
    }

    @Test
    public void eachKeyIsRead()
    {
        // The int and boolean literals autobox to Integer and Boolean, the types the factories
        // cast to.
        TextStyle text = TextStyle.fromHashMap(map("textAlign", "RIGHT", "textColor", "WHITE", "textFont", "FROM_FILE_PATH",
                "customFontPath", "/fonts/mono.ttf", "textSize", 26, "offset", 4, "lineSpace", 2,
                "fixedFont", true, "underLine", true, "tall", true, "wide", true));
        assertEquals(Arrays.asList(TextStyle.TextAlign.RIGHT, TextStyle.TextColor.WHITE, TextStyle.TextFont.FROM_FILE_PATH, "/fonts/mono.ttf", 26, 4, 2),
                Arrays.asList(text.getTextAlign(), text.getTextColor(), text.getTextFont(), text.getCustomFontPath(), text.getTextSize(), text.getOffset(), text.getLineSpace()));
        assertArrayEquals(new boolean[]{true, true, true, true},
                new boolean[]{text.isFixedFont(), text.isUnderLine(), text.isTall(), text.isWide()});

        // Bar codes and images read the same CommonStyle keys, checked in the order sizes()
        // returns.
        BarCodeStyle barCode = BarCodeStyle.fromHashMap(map("barCodeType", "QR_CODE", "width", 300, "height", 150, "offset", 5, "rotation", 90));
        assertEquals("QR_CODE", barCode.getBarCodeType());
        assertArrayEquals(new int[]{300, 150, 5, 90}, sizes(barCode));

        ImageStyle image = ImageStyle.fromHashMap(map("align", "RIGHT", "width", 60, "height", 30, "offset", 3, "rotation", 180));
        assertEquals("RIGHT", image.getAlign());
        assertArrayEquals(new int[]{60, 30, 3, 180}, sizes(image));
    }

    @Test
    public void badValuesThrowWhenCastOrPassUncheckedWhenStrings()
    {
        // Enum names are matched exactly; numbers must be Integer and flags Boolean, never null.
        assertThrows(IllegalArgumentException.class, () -> TextStyle.fromHashMap(map("textAlign", "right")));
        // "26" as a String fails the Integer cast instead of being parsed.
        assertThrows(ClassCastException.class, () -> TextStyle.fromHashMap(map("textSize", "26")));
        // A key present with a null value is not treated as absent: unboxing it to boolean throws.
        assertThrows(NullPointerException.class, () -> TextStyle.fromHashMap(map("tall", null)));
        // A Double is not an Integer, even with a whole value.
        assertThrows(ClassCastException.class, () -> ImageStyle.fromHashMap(map("width", 60.0)));

        // Strings are kept as given: an unknown bar code type (or alignment) only fails when printed.
        assertEquals("EAN_13X", BarCodeStyle.fromHashMap(map("barCodeType", "EAN_13X")).getBarCodeType());
    }

    private static int[] sizes(CommonStyle style)
    {
        // Same order as the expected arrays: width, height, offset, rotation.
        return new int[]{style.getWidth(), style.getHeight(), style.getOffset(), style.getRotation()};
    }

    private static HashMap<String, Object> map(Object... keysAndValues)
    {
        HashMap<String, Object> map = new HashMap<>();
        // Reads pairs two at a time. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and null values are stored as present keys.
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
