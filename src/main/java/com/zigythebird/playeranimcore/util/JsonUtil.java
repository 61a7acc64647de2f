/*
 * Reads named members of a Gson JsonObject with type checks. A missing or mistyped member becomes
 * a JsonParseException whose message names the member, and the two array getters share the private
 * type check.
 */
package com.zigythebird.playeranimcore.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.jetbrains.annotations.Nullable;

/**
 * Typed reads of JSON object members that fail with {@link JsonParseException}.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /** The member {@code name}, which must be present and an array. */
    public static JsonArray getAsJsonArray(JsonObject object, String name) {
        if (!object.has(name)) {
            throw new JsonParseException("Missing " + name + ", expected to find a JsonArray");
        }
        // A member that is present but holds JSON null passes the has check and then fails the
        // array check.
        return asJsonArray(object.get(name), name);
    }

    /** The member {@code name} as an array, or {@code fallback} when it is absent. */
    public static @Nullable JsonArray getAsJsonArray(JsonObject object, String name, @Nullable JsonArray fallback) {
        // Only absence selects the fallback; a present member of the wrong type still throws.
        return object.has(name) ? asJsonArray(object.get(name), name) : fallback;
    }

    /** The member {@code name} as a string, or {@code fallback} when it is absent. */
    public static @Nullable String getAsString(JsonObject object, String name, @Nullable String fallback) {
        if (!object.has(name)) {
            return fallback;
        }
        JsonElement element = object.get(name);
        // A number such as 42 is rejected rather than converted, because the primitive must itself
        // be a string.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("Expected " + name + " to be a string, was " + element);
        }
        return element.getAsString();
    }

    private static JsonArray asJsonArray(JsonElement element, String name) {
        if (!element.isJsonArray()) {
            throw new JsonParseException("Expected " + name + " to be a JsonArray, was " + element);
        }
        return element.getAsJsonArray();
    }
}
