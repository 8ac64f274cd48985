/*
 * Size, offset and rotation settings shared by style subclasses, defaulting to 200 by 200 with
 * zero offset and rotation.
 */
package br.com.lordeno.destaxasdk.resources.utils.printer;

import java.util.HashMap;

public class CommonStyle {
    private int width;
    private int height;
    // Store bar code, image and qr code offset
    private int offset;
    private int rotation;

    public CommonStyle() {
        this.width = 200;
        this.height = 200;
        this.offset = 0;
        this.rotation = 0;
    }


    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Takes the instance to fill so subclasses reuse it on their own type; it is changed in place
     * and returned. Only keys present are applied; others keep their current values. Each value
     * must be an Integer: another type throws ClassCastException and a null value throws
     * NullPointerException on unboxing.
     */
    public static CommonStyle fromHashMap(CommonStyle instance, HashMap<String, Object> commonHashMap) {
        if (commonHashMap.containsKey("offset")) {
            instance.setOffset((int) commonHashMap.get("offset"));
        }
        if (commonHashMap.containsKey("height")) {
            instance.setHeight((int) commonHashMap.get("height"));
        }
        if (commonHashMap.containsKey("width")) {
            instance.setWidth((int) commonHashMap.get("width"));
        }
        if (commonHashMap.containsKey("rotation")) {
            instance.setRotation((int) commonHashMap.get("rotation"));
        }
        return instance;
    }
}
