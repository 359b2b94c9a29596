/*
 * Tests that BrisalixBridgeConfig saves its port choice and two display toggles as a JSON file
 * named CONFIG_FILE_NAME in a given directory. When the file cannot be read, it falls back to
 * defaults: custom port off, DEFAULT_PORT, and both toggles on. A value of the wrong type discards
 * the whole file. An out-of-range port resets only that field.
 */
package com.brisalix.minecraft.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrisalixBridgeConfigTest {
	/**
	 * JUnit supplies a fresh temporary directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes raw text as the config file, so tests can feed malformed or partial JSON to load.
	 */
	private BrisalixBridgeConfig loadFrom(String json) throws IOException {
		Files.writeString(dir.resolve(BrisalixBridgeConfig.CONFIG_FILE_NAME), json);
		return BrisalixBridgeConfig.load(dir);
	}

	private static void assertDefaults(BrisalixBridgeConfig config) {
		assertFalse(config.useCustomPort());
		assertEquals(BrisalixPortSelector.DEFAULT_PORT, config.customPort());
		assertTrue(config.showIndicator());
		assertTrue(config.announceStatus());
	}

	@Test
	void saveThenLoadRoundTrips() {
		BrisalixBridgeConfig config = new BrisalixBridgeConfig(true, 4567);
		config.setShowIndicator(false);
		config.setAnnounceStatus(false);
		// The nested directory does not exist yet, yet save returns true and load then reads the
		// values back, so save creates the directory.
		assertTrue(config.save(dir.resolve("nested")));

		BrisalixBridgeConfig loaded = BrisalixBridgeConfig.load(dir.resolve("nested"));
		assertTrue(loaded.useCustomPort());
		assertEquals(4567, loaded.customPort());
		assertFalse(loaded.showIndicator());
		assertFalse(loaded.announceStatus());
	}

	@Test
	void malformedFileGivesDefaults() throws IOException {
		assertDefaults(loadFrom("{not json"));
		// A bad value discards the whole file, including the fields read before it.
		assertDefaults(loadFrom("{\"useCustomPort\":true,\"showIndicator\":false,\"customPort\":\"abc\"}"));
	}

	@Test
	void outOfRangeCustomPortIsIgnored() throws IOException {
		// Port 70000 is outside the range, so only customPort reverts to its default.
		// useCustomPort from the same file is kept, unlike the type error above, which discards
		// everything.
		BrisalixBridgeConfig config = loadFrom("{\"useCustomPort\":true,\"customPort\":70000}");
		assertTrue(config.useCustomPort());
		assertEquals(BrisalixPortSelector.DEFAULT_PORT, config.customPort());
	}
}
