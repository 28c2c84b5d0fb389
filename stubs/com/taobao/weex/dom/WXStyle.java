/*
 * Stand-in for the Weex SDK (0.18.0 API): an element's style map. Sizes are numbers or "<n>px"
 * strings; an absent or unreadable size is 0.
 */
package com.taobao.weex.dom;

import java.util.HashMap;

public class WXStyle extends HashMap<String, Object> {

    public float getWidth() {
        return size("width");
    }

    public float getDefaultHeight() {
        return size("height");
    }

    public float getBorderRadius() {
        return size("borderRadius");
    }

    private float size(String key) {
        Object value = get(key);
        if (value == null) {
            return 0;
        }
        try {
            return Float.parseFloat(value.toString().trim().replace("px", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
