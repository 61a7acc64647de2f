/*
 * Holds an immutable three-float vector and lets Gson read it from JSON. The JsonAdapter
 * annotation routes every Vec3f value through the nested Deserializer, which accepts only an array
 * of exactly three elements.
 */
package com.zigythebird.playeranimcore.math;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * An immutable vector of three floats, read from JSON as a three-number array such as
 * {@code [1, 2.5, -3]}.
 */
@JsonAdapter(Vec3f.Deserializer.class)
public record Vec3f(float x, float y, float z) {
    public static final Vec3f ZERO = new Vec3f(0, 0, 0);

    public static class Deserializer implements JsonDeserializer<Vec3f> {
        @Override
        public Vec3f deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Non-arrays, such as an object or a bare number, and arrays of any other length are
            // rejected before any element is read.
            if (!json.isJsonArray() || json.getAsJsonArray().size() != 3) {
                throw new JsonParseException("Expected an array of three numbers, got " + json);
            }
            JsonArray array = json.getAsJsonArray();
            try {
                return new Vec3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
            } catch (RuntimeException e) {
                throw new JsonParseException("Expected an array of three numbers, got " + json, e);
            }
        }
    }
}
