/*
 * Text printing style: alignment, color, font, size and spacing flags, with defaults set in the
 * constructor and values read from a string-keyed map in fromHashMap. Keys absent from the map
 * leave the defaults in place.
 */
package br.com.lordeno.destaxasdk.resources.utils.printer;

import java.util.HashMap;

public class TextStyle {

    private TextAlign textAlign;
    private TextColor textColor;
    private TextFont textFont;
    private boolean fixedFont;
    /**
     * Starts as an empty string, not null.
     */
    private String customFontPath;
    private int offset;
    private int lineSpace;
    private boolean underLine;
    /**
     * tall and wide are public, so they can be set directly or through setTall and setWide with
     * the same effect.
     */
    public boolean tall;
    public boolean wide;

    /**
     * Defaults to 17 and is copied unchanged from the "textSize" map entry, with no range check.
     */
    private int textSize;

    public TextStyle() {
        // CENTER, LEFT, RIGHT
        this.textAlign = TextAlign.LEFT;

        // WHITE, BLACK
        this.textColor = TextColor.BLACK;

        // NORMAL, BOLD, ITALIC, BOLD_ITALIC, FROM_ASSETS, FROM_FILE_PATH
        this.textFont = TextFont.NORMAL;

        this.customFontPath = "";
        this.offset = 0;

        // Space between every lines
        this.lineSpace = 0;

        this.underLine = false;

        this.fixedFont = false;

        this.tall = false;
        this.wide = false;

        this.textSize = 17;
    }

    /**
     * Each key present replaces one default. Values must already have the right boxed type: String
     * for enum names and customFontPath, Boolean for flags, Integer for numbers. Otherwise the
     * cast throws ClassCastException, and a null value throws NullPointerException on unboxing.
     */
    public static TextStyle fromHashMap(HashMap<String, Object> textStyleHashMap) {
        TextStyle textStyle = new TextStyle();
        // An empty map returns the defaults at once; the key checks below would give the same
        // result.
        if (textStyleHashMap.size() == 0) {
            return textStyle;
        }
        if (textStyleHashMap.containsKey("textAlign")) {
            // valueOf needs the exact constant name, so "left" or "Left" throws
            // IllegalArgumentException where "LEFT" works; the same holds for textColor and
            // textFont.
            textStyle.setTextAlign(TextAlign.valueOf((String) textStyleHashMap.get("textAlign")));
        }
        if (textStyleHashMap.containsKey("textColor")) {
            textStyle.setTextColor(TextColor.valueOf((String) textStyleHashMap.get("textColor")));
        }
        if (textStyleHashMap.containsKey("textFont")) {
            textStyle.setTextFont(TextFont.valueOf((String) textStyleHashMap.get("textFont")));
        }
        if (textStyleHashMap.containsKey("fixedFont")) {
            textStyle.setFixedFont((boolean) textStyleHashMap.get("fixedFont"));
        }
        if (textStyleHashMap.containsKey("customFontPath")) {
            textStyle.setCustomFontPath((String) textStyleHashMap.get("customFontPath"));
        }
        if (textStyleHashMap.containsKey("offset")) {
            textStyle.setOffset((int) textStyleHashMap.get("offset"));
        }
        if (textStyleHashMap.containsKey("lineSpace")) {
            textStyle.setLineSpace((int) textStyleHashMap.get("lineSpace"));
        }
        if (textStyleHashMap.containsKey("underLine")) {
            textStyle.setUnderLine((boolean) textStyleHashMap.get("underLine"));
        }
        if (textStyleHashMap.containsKey("wide")) {
            textStyle.setWide((boolean) textStyleHashMap.get("wide"));
        }
        if (textStyleHashMap.containsKey("tall")) {
            textStyle.setTall((boolean) textStyleHashMap.get("tall"));
        }
        if (textStyleHashMap.containsKey("textSize")) {
            textStyle.setTextSize((int) textStyleHashMap.get("textSize"));
        }
        return textStyle;
    }

    public void setTextAlign(TextAlign textAlign) {
        this.textAlign = textAlign;
    }

    public TextAlign getTextAlign() {
        return textAlign;
    }

    public void setTextColor(TextColor textColor) {
        this.textColor = textColor;
    }

    public TextColor getTextColor() {
        return textColor;
    }

    public void setTextFont(TextFont textFont) {
        this.textFont = textFont;
    }

    public TextFont getTextFont() {
        return textFont;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setUnderLine(boolean underLine) {
        this.underLine = underLine;
    }

    public boolean isUnderLine() {
        return underLine;
    }

    public void setFixedFont(boolean fixedFont) {
        this.fixedFont = fixedFont;
    }

    public boolean isFixedFont() {
        return fixedFont;
    }

    public void setWide(boolean wide) {
        this.wide = wide;
    }

    public boolean isWide() {
        return wide;
    }

    public void setTall(boolean tall) {
        this.tall = tall;
    }

    public boolean isTall() {
        return tall;
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setCustomFontPath(String customFontPath) {
        this.customFontPath = customFontPath;
    }

    public String getCustomFontPath() {
        return customFontPath;
    }

    /**
     * These names are what the "textFont" map value must spell exactly.
     */
    public enum TextFont {
        NORMAL,
        BOLD,
        ITALIC,
        BOLD_ITALIC,
        FROM_ASSETS,
        FROM_FILE_PATH,
    }

    /**
     * The constructor picks LEFT; the "textAlign" map value must match one of these names.
     */
    public enum TextAlign {
        CENTER,
        LEFT,
        RIGHT
    }

    public enum TextColor {
        WHITE, BLACK
    }
}
