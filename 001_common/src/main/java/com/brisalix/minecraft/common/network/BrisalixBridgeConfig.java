/*
 * Holds the bridge's port preference, a flag for a fixed port plus the port number, and stores it
 * as a small JSON file inside a given directory. load never throws. A null directory or a missing
 * or blank file gives defaults, and any read or parse error is logged and also gives defaults.
 * save writes both fields back and reports success as a boolean instead of throwing.
 */
package com.brisalix.minecraft.common.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrisalixBridgeConfig {
    public static final String CONFIG_FILE_NAME = "brisalix-minecraft.json";

    private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");

    private boolean useCustomPort;
    private int customPort;

    /**
     * Defaults mean automatic selection, with the custom port preset to the selector's default so
     * the setting has a usable value if it is switched on later.
     */
    public BrisalixBridgeConfig() {
        this(false, BrisalixPortSelector.DEFAULT_PORT);
    }

    /**
     * Neither this constructor nor the setters validate the port; only load filters out-of-range
     * values.
     */
    public BrisalixBridgeConfig(boolean useCustomPort, int customPort) {
        this.useCustomPort = useCustomPort;
        this.customPort = customPort;
    }

    public boolean useCustomPort() {
        return useCustomPort;
    }

    public int customPort() {
        return customPort;
    }

    public void setUseCustomPort(boolean useCustomPort) {
        this.useCustomPort = useCustomPort;
    }

    public void setCustomPort(int customPort) {
        this.customPort = customPort;
    }

    public static BrisalixBridgeConfig load(Path configDir) {
        BrisalixBridgeConfig config = new BrisalixBridgeConfig();
        if (configDir == null) {
            return config;
        }

        Path file = configDir.resolve(CONFIG_FILE_NAME);
        if (!Files.isRegularFile(file)) {
            return config;
        }

        try {
            String raw = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) {
                return config;
            }

            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            // A field with a non-primitive value, such as an object or array, is skipped and keeps
            // its default.
            if (json.has("useCustomPort") && json.get("useCustomPort").isJsonPrimitive()) {
                config.useCustomPort = json.get("useCustomPort").getAsBoolean();
            }
            if (json.has("customPort") && json.get("customPort").isJsonPrimitive()) {
                int port = json.get("customPort").getAsInt();
                // A stored port of 70000 fails the 1–65535 check and is dropped, so customPort
                // stays 9123 while useCustomPort may still be read as true.
                if (BrisalixPortSelector.isValidPort(port)) {
                    config.customPort = port;
                }
            }
            return config;
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Ignoring malformed Brisalix bridge config at {}; using automatic port selection.", file, exception);
            return new BrisalixBridgeConfig();
        }
    }

    public boolean save(Path configDir) {
        if (configDir == null) {
            return false;
        }

        JsonObject json = new JsonObject();
        json.addProperty("useCustomPort", useCustomPort);
        json.addProperty("customPort", customPort);

        try {
            // Creating the directory first lets the first save work before any config folder
            // exists.
            Files.createDirectories(configDir);
            Files.writeString(configDir.resolve(CONFIG_FILE_NAME), json.toString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException exception) {
            LOGGER.error("Failed to save Brisalix bridge config to {}: {}", configDir, exception.getMessage(), exception);
            return false;
        }
    }
}
