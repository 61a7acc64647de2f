/*
 * Tests JSON parsing of CustomModelBone through Gson with the bone and image deserializers
 * registered. Textures are Base64 PNG or JXL files built by AnimationImageTest. The tests cover
 * full bones, defaults for absent parts, copying of the elements tree, and inputs that must fail
 * as JsonParseException.
 */
package com.zigythebird.playeranimcore.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class CustomModelBoneTest {

    /**
     * The image adapter lets the texture field decode through AnimationImage.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(CustomModelBone.class, new CustomModelBone.Deserializer())
            .registerTypeAdapter(AnimationImage.class, new CustomModelBone.ImageDeserializer())
            .create();

    private static final String ELEMENTS = "[{\"from\":[0,0,0],\"to\":[1,2,3]}]";

    private static CustomModelBone bone(String json) {
        return GSON.fromJson(json, CustomModelBone.class);
    }

    @Test
    void readsBonesWithPngAndJxlTextures() {
        for (byte[] file : new byte[][] {AnimationImageTest.png(20, 12), AnimationImageTest.jxl(20, 12)}) {
            String json = "{\"pivot\":[1,2.5,-3],\"texture\":\"" + Base64.getEncoder().encodeToString(file)
                    + "\",\"elements\":" + ELEMENTS + ",\"parent\":\"ns:block/stone\"}";
            CustomModelBone bone = bone(json);
            assertEquals(new Vec3f(1, 2.5f, -3), bone.pivot());
            assertEquals(AnimationImage.decode(file), bone.texture());
            // texturePixels is the texture's width times height, 20 × 12 = 240.
            assertEquals(240, bone.texturePixels());
            assertEquals(JsonParser.parseString(ELEMENTS), bone.elements());
            assertEquals("ns:block/stone", bone.parent());
            assertTrue(bone.hasModelData());
        }
    }

    @Test
    void defaultsAndAbsentParts() {
        // An empty parent and an empty elements array both read as absent, so this bone reports no
        // model data.
        CustomModelBone bone = bone("{\"parent\":\"\",\"elements\":[]}");
        assertEquals(Vec3f.ZERO, bone.pivot());
        assertNull(bone.parent());
        assertNull(bone.elements());
        assertNull(bone.texture());
        assertEquals(0, bone.texturePixels());
        assertFalse(bone.hasModelData());
        assertTrue(bone("{\"parent\":\"block/stone\"}").hasModelData());
        // An explicit zero pivot equals the default one.
        assertEquals(bone, bone("{\"pivot\":[0,0,0]}"));
    }

    @Test
    void elementsAreCopiedFromTheParsedTree() {
        JsonObject object = JsonParser.parseString("{\"elements\":" + ELEMENTS + "}").getAsJsonObject();
        CustomModelBone bone = GSON.fromJson(object, CustomModelBone.class);
        // The elements are a deep copy, so the later edit to the parsed tree leaves the bone's
        // copy unchanged.
        assertNotSame(object.get("elements"), bone.elements());
        object.getAsJsonArray("elements").get(0).getAsJsonObject().addProperty("from", 9);
        assertEquals(JsonParser.parseString(ELEMENTS), bone.elements());
    }

    @Test
    void refusesInvalidInput() {
        String png = Base64.getEncoder().encodeToString(AnimationImageTest.png(4, 4));
        // Covers a bad id, text that is not Base64, Base64 that is not an image, a truncated
        // image, a pivot with two numbers or as an object, elements as an object, and a numeric
        // parent.
        for (String json : new String[] {
                "{\"parent\":\"Not A Valid Id\"}",
                "{\"texture\":\"***not base64***\"}",
                "{\"texture\":\"" + Base64.getEncoder().encodeToString("plain text, no image".getBytes()) + "\"}",
                "{\"texture\":\"" + png.substring(0, png.length() / 2) + "\"}",
                "{\"pivot\":[1,2]}",
                "{\"pivot\":{\"x\":1}}",
                "{\"elements\":{}}",
                "{\"parent\":5}",
        }) {
            assertThrows(JsonParseException.class, () -> bone(json), json);
        }
        assertTrue(CustomModelBone.isValidResourceLocation("minecraft:item/stick"));
        assertFalse(CustomModelBone.isValidResourceLocation("UPPER:case"));
        // A null location is refused rather than throwing.
        assertFalse(CustomModelBone.isValidResourceLocation(null));
    }
}
