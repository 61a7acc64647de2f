/*
 * Describes one bone of a custom player model: its pivot, an optional texture, optional element
 * data and an optional parent model id. The nested Deserializer builds a bone from JSON. It
 * defaults the pivot to zero and treats an empty parent as absent, but rejects a malformed one. It
 * passes elements through NetworkUtils and decodes the texture through the deserializer registered
 * for AnimationImage. ImageDeserializer is one such decoder: it reads a Base64 string as a PNG or
 * JPEG XL image.
 */
package com.zigythebird.playeranimcore.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zigythebird.playeranimcore.math.Vec3f;
import com.zigythebird.playeranimcore.network.NetworkUtils;
import com.zigythebird.playeranimcore.util.JsonUtil;

import java.lang.reflect.Type;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.drasaria.smalt.MediaException;

/**
 * Describes the contents of a single bone in custom player model.
 *
 * @param pivot Position of the bone
 * @param texture The texture of the model, may be {@code null}
 * @param elements Array containing model elements, may be {@code null}
 * @param parent Resource location of another model
 */
public record CustomModelBone(Vec3f pivot, @Nullable AnimationImage texture, @Nullable JsonArray elements, @Nullable String parent) {
    /**
     * An optional lowercase namespace ending in a colon, then a path; for example,
     * "example:models/arm" matches, while "Arm" fails because of the capital letter.
     */
    private static final Pattern RESOURCE_LOCATION = Pattern.compile("^([a-z0-9_.-]+:)?[a-z0-9/._-]+$");

    public CustomModelBone(Vec3f pivot, @Nullable AnimationImage texture, @Nullable JsonArray elements) {
        this(pivot, texture, elements, null);
    }

    public boolean hasModelData() {
        // && binds tighter than ||, so a parent alone is enough even when there are no elements.
        return this.parent != null || this.elements != null && !this.elements.isEmpty();
    }

    public long texturePixels() {
        // The product is taken in long to avoid int overflow; a bone with no texture counts as
        // zero pixels.
        return this.texture == null ? 0 : (long) this.texture.width() * this.texture.height();
    }

    public static boolean isValidResourceLocation(String id) {
        return id != null && RESOURCE_LOCATION.matcher(id).matches();
    }

    @Override
    public int hashCode() {
        int h = Objects.hashCode(this.parent);
        h = 31 * h + Objects.hashCode(this.texture);
        h = 31 * h + Objects.hashCode(this.elements);
        return 31 * h + this.pivot.hashCode();
    }

    public static class Deserializer implements JsonDeserializer<CustomModelBone> {

        @Override
        public CustomModelBone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            Vec3f pivot = object.has("pivot")
                    ? context.deserialize(JsonUtil.getAsJsonArray(object, "pivot"), Vec3f.class)
                    : Vec3f.ZERO;
            JsonArray elements = JsonUtil.getAsJsonArray(object, "elements", null);
            String parent = JsonUtil.getAsString(object, "parent", null);
            // An empty parent string is treated as absent, and any other string must match
            // RESOURCE_LOCATION.
            if (parent != null) {
                if (parent.isEmpty()) parent = null;
                else if (!isValidResourceLocation(parent)) throw new JsonParseException("Invalid parent model id: " + parent);
            }

            return new CustomModelBone(
                    pivot,
                    object.has("texture") ? context.deserialize(object.get("texture"), AnimationImage.class) : null,
                    elements == null || elements.isEmpty() ? null : NetworkUtils.toNetworkElements(elements),
                    parent);
        }

    }

    public static class ImageDeserializer implements JsonDeserializer<AnimationImage> {

        @Override
        public AnimationImage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // Bad Base64 throws IllegalArgumentException, as does an unknown header; both, and
                // any decode limit failure, surface as JsonParseException.
                return AnimationImage.decode(Base64.getDecoder().decode(json.getAsString()));
            } catch (MediaException | IllegalArgumentException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
