/*
 * Helpers for fixed-width text: a hex dump of bytes, splitting text into exactly four lines of
 * exactly 16 characters, and padding or truncating one string to a width.
 */
package br.com.lordeno.destaxasdk.resources.utils;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static String hexDigits(byte[] input){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            // The 0xFF mask keeps negative bytes positive, so -1 gives "ff" and not "ffffffff";
            // digits are not zero-padded, so 0x0A gives just "a".
            String hexString = Integer.toHexString(input[i] & 0xFF);
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Example: 20 characters give a full first line, then the last 4 padded with 12 spaces, then
     * two all-space lines; anything past 64 characters is dropped.
     */
    public static List<String> splitLines16(String sTxt1) {
        List<String> lines = new ArrayList<String>();
        String strAux = sTxt1.replaceAll("\r", "");

        while (strAux.length() > 0) {
            String strLine = strAux.substring(0, Math.min(16, strAux.length()));
            lines.add(makeLength16(strLine));
            strAux = strAux.substring(strLine.length());
        }
        while (lines.size() < 4) {
            lines.add(makeLength16(""));
        }

        while (lines.size() > 4) {
            lines.remove(lines.size() - 1);
        }

        return lines;
    }

    /**
     * Each carriage-return segment is fixed to 16 characters before re-splitting, so every segment
     * lands on its own line, e.g. AB, a carriage return, then CD gives two lines.
     */
    public static List<String> splitLinesCR(String sTxt1) {
        String[] split = sTxt1.split("\r");
        String strAux = "";
        for (int i = 0; i < split.length; i++) {
            strAux += makeLength16(split[i]);
        }
        return splitLines16(strAux);
    }

    public static String makeLength(String sTxt1, int size) {
        String strResult = "";

        // Zero selects the 16-character default.
        if (size == 0) {
            size = 16;
        }

        if (sTxt1.length() >= size) {
            strResult = sTxt1.substring(0, size);
        } else {
            strResult = sTxt1;
            int msgSize = size - sTxt1.length();
            for (int i = 0; i < msgSize; i++) {
                strResult += " ";
            }
        }
        return strResult;
    }

    public static String makeLength16(String sTxt1) {
        String strResult = "";

        if (sTxt1.length() >= 16) {
            strResult = sTxt1.substring(0, 16);
        } else {
            strResult = sTxt1.concat("                ");
            strResult = strResult.substring(0, 16);
        }
        return strResult;
    }
}
