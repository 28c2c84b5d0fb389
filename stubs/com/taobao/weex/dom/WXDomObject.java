/*
 * Stand-in for the Weex SDK (0.18.0 API): one element of a page, read from the bundle's JSON
 * element tree {"type": .., "attr": {..}, "style": {..}, "children": [..]}.
 */
package com.taobao.weex.dom;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * parseFromJson also builds the "children" array recursively, unlike Weex, whose parseFromJson
 * skips children and leaves them to the static WXDomObject.parse.
 */
public class WXDomObject implements ImmutableDomObject {
    private String type = "";
    private final Map<String, Object> attrs = new HashMap<>();
    private final WXStyle styles = new WXStyle();
    private final List<WXDomObject> children = new ArrayList<>();

    public void parseFromJson(JSONObject map) {
        type = map.getString("type") == null ? "" : map.getString("type");
        if (map.getJSONObject("attr") != null) {
            attrs.putAll(map.getJSONObject("attr"));
        }
        if (map.getJSONObject("style") != null) {
            styles.putAll(map.getJSONObject("style"));
        }
        JSONArray list = map.getJSONArray("children");
        for (int i = 0; list != null && i < list.size(); i++) {
            WXDomObject child = new WXDomObject();
            child.parseFromJson(list.getJSONObject(i));
            children.add(child);
        }
    }

    public String getType() {
        return type;
    }

    @Override
    public WXStyle getStyles() {
        return styles;
    }

    @Override
    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public int getChildCount() {
        return children.size();
    }

    public WXDomObject getChild(int index) {
        return children.get(index);
    }
}
