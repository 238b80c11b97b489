package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

/**
 * Stand-in for fastjson's JSON, with only the members this library calls. Parsing and binding are
 * handed on to Gson: text that is not JSON throws, empty text gives null, a missing key gives null.
 */
public abstract class JSON {
    /**
     * Binds fields by name. A String field takes any JSON value, an object or array as its text.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(String.class, (JsonDeserializer<String>) (json, type, context) ->
                    json.isJsonPrimitive() ? json.getAsString() : json.toString())
            .create();

    public static Object parse(String text) {
        return toJava(parseTree(text));
    }

    public static JSONObject parseObject(String text) {
        return (JSONObject) parse(text);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(parseTree(text), clazz);
    }

    public static JSONArray parseArray(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return (JSONArray) parse(text);
    }

    private static JsonElement parseTree(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setStrictness(Strictness.STRICT);
        JsonElement element = JsonParser.parseReader(reader);
        try {
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonSyntaxException("More text after the JSON value: " + text);
            }
        } catch (IOException e) {
            throw new JsonSyntaxException(e);
        }
        return element;
    }

    static Object toJava(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return new JSONObject(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            return new JSONArray(element.getAsJsonArray());
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        return primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
    }
}
