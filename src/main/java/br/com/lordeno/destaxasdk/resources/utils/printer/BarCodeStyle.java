/*
 * Bar code style: the shared size, offset and rotation plus a type name defaulting to "CODE_128".
 * fromHashMap fills the shared keys first; the cast holds because CommonStyle.fromHashMap returns
 * the instance it is given.
 */
package br.com.lordeno.destaxasdk.resources.utils.printer;

import java.util.HashMap;

public class BarCodeStyle extends CommonStyle {

    private String barCodeType = "CODE_128";

    public void setBarCodeType(String barCodeType) {
        this.barCodeType = barCodeType;
    }

    public String getBarCodeType() {
        return barCodeType;
    }

    public static BarCodeStyle fromHashMap(HashMap<String, Object> barCodeStyleHashMap) {
        BarCodeStyle barCodeStyle = (BarCodeStyle) CommonStyle.fromHashMap(new BarCodeStyle(), barCodeStyleHashMap);
        if (barCodeStyleHashMap.containsKey("barCodeType")) {
            barCodeStyle.setBarCodeType((String) barCodeStyleHashMap.get("barCodeType"));
        }
        return barCodeStyle;
    }
}
