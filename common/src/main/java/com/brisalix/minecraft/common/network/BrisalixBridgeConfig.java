/*
 * Holds the bridge's port choice and two display flags in memory, and reads or writes them as one
 * JSON object in the given config directory. load starts from defaults and overwrites each field
 * only when its key holds a JSON primitive, so absent keys keep their defaults; save writes all
 * four keys back. The setters mutate the instance without synchronization, and copy gives callers
 * a separate instance to edit.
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

/**
 * Small user-facing bridge settings persisted as JSON.
 *
 * <p>The config is deliberately tiny: port selection, indicator visibility, and status announcements.
 * Malformed JSON never blocks the mod from starting; it falls back to defaults and warns.</p>
 */
public final class BrisalixBridgeConfig {
	public static final String CONFIG_FILE_NAME = "brisalix-minecraft.json";

	private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");

	private boolean useCustomPort;
	private int customPort;
	private boolean showIndicator = true;
	private boolean announceStatus = true;

	public BrisalixBridgeConfig() {
		// Defaults to automatic port selection with customPort preset to the selector's default
		// port; both display flags keep their field initializers of true.
		this(false, BrisalixPortSelector.DEFAULT_PORT);
	}

	/**
	 * The port is stored as given, with no isValidPort check, unlike load.
	 */
	public BrisalixBridgeConfig(boolean useCustomPort, int customPort) {
		this.useCustomPort = useCustomPort;
		this.customPort = customPort;
	}

	/** Creates an independent copy, so edits to it never touch this config. */
	public BrisalixBridgeConfig copy() {
		BrisalixBridgeConfig copy = new BrisalixBridgeConfig(useCustomPort, customPort);
		copy.showIndicator = showIndicator;
		copy.announceStatus = announceStatus;
		return copy;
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

	public boolean showIndicator() {
		return showIndicator;
	}

	public void setShowIndicator(boolean showIndicator) {
		this.showIndicator = showIndicator;
	}

	public boolean announceStatus() {
		return announceStatus;
	}

	public void setAnnounceStatus(boolean announceStatus) {
		this.announceStatus = announceStatus;
	}

	public static BrisalixBridgeConfig load(Path configDir) {
		BrisalixBridgeConfig config = new BrisalixBridgeConfig();
		if (configDir == null) {
			return config;
		}
		Path file = configDir.resolve(CONFIG_FILE_NAME);
		// A missing file, or a directory with this name, yields defaults without any warning.
		if (!Files.isRegularFile(file)) {
			return config;
		}
		try {
			String raw = Files.readString(file, StandardCharsets.UTF_8).trim();
			if (raw.isEmpty()) {
				return config;
			}
			JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
			if (json.has("useCustomPort") && json.get("useCustomPort").isJsonPrimitive()) {
				// Gson reads a non-boolean primitive by parsing its text, so a value such as the
				// string "yes" becomes false rather than failing.
				config.useCustomPort = json.get("useCustomPort").getAsBoolean();
			}
			if (json.has("customPort") && json.get("customPort").isJsonPrimitive()) {
				// A non-numeric string throws here and resets the whole config via the catch; a
				// number rejected by isValidPort is only skipped, so the default port stays while
				// the other keys still load.
				int port = json.get("customPort").getAsInt();
				if (BrisalixPortSelector.isValidPort(port)) {
					config.customPort = port;
				}
			}
			if (json.has("showIndicator") && json.get("showIndicator").isJsonPrimitive()) {
				config.showIndicator = json.get("showIndicator").getAsBoolean();
			}
			if (json.has("announceStatus") && json.get("announceStatus").isJsonPrimitive()) {
				config.announceStatus = json.get("announceStatus").getAsBoolean();
			}
			return config;
		}
		catch (RuntimeException | IOException exception) {
			LOGGER.warn("Ignoring malformed Brisalix bridge config at {}; using automatic port selection.", file, exception);
			// Fields read before the failure are discarded: with useCustomPort true and customPort
			// "abc", the result has useCustomPort false.
			return new BrisalixBridgeConfig();
		}
	}

	public boolean save(Path configDir) {
		if (configDir == null) {
			return false;
		}
		JsonObject json = new JsonObject();
		json.addProperty("useCustomPort", useCustomPort);
		// customPort is written even when useCustomPort is false, so the chosen port is still
		// there on the next load.
		json.addProperty("customPort", customPort);
		json.addProperty("showIndicator", showIndicator);
		json.addProperty("announceStatus", announceStatus);
		try {
			Files.createDirectories(configDir);
			Files.writeString(configDir.resolve(CONFIG_FILE_NAME), json.toString(), StandardCharsets.UTF_8);
			return true;
		}
		catch (IOException exception) {
			LOGGER.error("Failed to save Brisalix bridge config to {}: {}", configDir, exception.getMessage(), exception);
			return false;
		}
	}
}
