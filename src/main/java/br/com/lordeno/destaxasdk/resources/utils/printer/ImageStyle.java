/*
 * Image style that adds an alignment name, default "CENTER", and shrinks the default size to 120
 * by 120. fromHashMap starts from these defaults, so an empty map yields 120 by 120, centred, with
 * offset 0.
 */
package br.com.lordeno.destaxasdk.resources.utils.printer;

import java.util.HashMap;

public class ImageStyle extends CommonStyle {
    // Store align
    private String align;

    public ImageStyle() {
        super();
        this.align = "CENTER";

        // Default width and height
        this.setWidth(120);
        this.setHeight(120);
        this.setOffset(0);
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getAlign() {
        return align;
    }

    public static ImageStyle fromHashMap(HashMap<String, Object> imageStyleHashMap) {
        ImageStyle imageStyle = (ImageStyle) CommonStyle.fromHashMap(new ImageStyle(), imageStyleHashMap);
        if (imageStyleHashMap.containsKey("align")) {
            imageStyle.setAlign((String) imageStyleHashMap.get("align"));
        }
        return imageStyle;
    }
}
