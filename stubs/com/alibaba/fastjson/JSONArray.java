/*
 * Unlike fastjson's JSONArray, which is a List, this stub only reads by index.
 */
package com.alibaba.fastjson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for fastjson's JSONArray: a parsed JSON array, read by index.
 */
public class JSONArray extends JSON {
    private final JsonArray json;

    JSONArray(JsonArray json) {
        this.json = json;
    }

    public int size() {
        return json.size();
    }

    public JSONObject getJSONObject(int index) {
        return (JSONObject) toJava(json.get(index));
    }

    public <T> T[] toArray(T[] array) {
        List<Object> values = new ArrayList<>();
        for (JsonElement element : json) {
            values.add(toJava(element));
        }
        return values.toArray(array);
    }
}
