/*
 * Copies parsed element arrays for sending, so a later edit to either the copy or the parsed tree
 * never reaches the other.
 */
package com.zigythebird.playeranimcore.network;

import com.google.gson.JsonArray;

/**
 * Preparing parsed model data for sending.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The elements as a bone keeps them for sending: a deep copy sharing nothing with the parsed tree. */
    public static JsonArray toNetworkElements(JsonArray elements) {
        return elements.deepCopy();
    }
}
