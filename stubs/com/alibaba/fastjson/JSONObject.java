package com.alibaba.fastjson;

import com.google.gson.JsonObject;

/**
 * Stand-in for fastjson's JSONObject: a parsed JSON object, read by key.
 */
public class JSONObject extends JSON {
    private final JsonObject json;

    JSONObject(JsonObject json) {
        this.json = json;
    }

    public boolean containsKey(String key) {
        return json.has(key);
    }

    public Object get(String key) {
        return toJava(json.get(key));
    }

    /**
     * A key holding a JSON object or array makes Gson throw here, whereas fastjson returns the
     * value's JSON text.
     */
    public String getString(String key) {
        return GSON.fromJson(json.get(key), String.class);
    }

    public Integer getInteger(String key) {
        return GSON.fromJson(json.get(key), Integer.class);
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) get(key);
    }
}
