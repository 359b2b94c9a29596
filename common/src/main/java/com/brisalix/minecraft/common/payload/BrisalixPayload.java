/*
 * Turns JSON text into an object holding an array of command strings, using one shared Gson
 * instance. Malformed text is logged as a warning and yields null instead of an exception.
 */
package com.brisalix.minecraft.common.payload;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrisalixPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");
    private static final Gson GSON = new Gson();

    /**
     * Gson fills this by reflection from a commands key. It stays null when that key is absent.
     */
    private String[] commands;

    public String[] getCommands() {
        return commands;
    }

    public static BrisalixPayload fromJson(final String json) {
        try {
            return GSON.fromJson(json, BrisalixPayload.class);
        } catch (final JsonSyntaxException exception) {
            LOGGER.warn("Failed to parse Brisalix payload: {}", exception.getMessage());
            return null;
        }
    }
}
