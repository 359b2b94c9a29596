/*
 * Tests GameplayToggles timers: enabling with a value and a tick count, tick counting down and
 * returning the toggles that expired, re-enabling, converting seconds to ticks, and saving and
 * loading through a temporary directory. A count of 0 behaves like UNTIL_DISABLED. Loading
 * replaces the current state even when the file is corrupt or holds unusable entries.
 */
package com.brisalix.minecraft.common.gameplay;

import static com.brisalix.minecraft.common.gameplay.GameplayToggles.Toggle.EXPLOSIVE_PROJECTILES;
import static com.brisalix.minecraft.common.gameplay.GameplayToggles.Toggle.ONE_PUNCH_MAN;
import static com.brisalix.minecraft.common.gameplay.GameplayToggles.Toggle.POKEBALL;
import static com.brisalix.minecraft.common.gameplay.GameplayToggles.Toggle.YEET_MOBS;
import static com.brisalix.minecraft.common.gameplay.GameplayToggles.UNTIL_DISABLED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameplayTogglesTest {
	@TempDir
	Path dir;

	private final GameplayToggles toggles = new GameplayToggles();

	private void assertNoneActive(GameplayToggles state) {
		assertTrue(Arrays.stream(GameplayToggles.Toggle.values()).noneMatch(state::isActive));
	}

	@Test
	void finiteTimersTickDownAndExpireWhileInfiniteOnesStay() {
		// YEET_MOBS with 3 ticks expires on the third tick: two ticks leave 1 remaining, and the
		// third returns it and clears its value to "". ONE_PUNCH_MAN with 0 never expires, as
		// checked below.
		toggles.enable(YEET_MOBS, "steve", 3);
		toggles.enable(POKEBALL, "alex", UNTIL_DISABLED);
		toggles.enable(ONE_PUNCH_MAN, "sam", 0);
		assertEquals(List.of(), toggles.tick());
		assertEquals(List.of(), toggles.tick());
		assertEquals(1, toggles.remainingTicks(YEET_MOBS));
		assertEquals(List.of(YEET_MOBS), toggles.tick());
		assertFalse(toggles.isActive(YEET_MOBS));
		assertEquals("", toggles.value(YEET_MOBS));

		// Only infinite timers remain, so hasTimers is false and a thousand ticks change nothing.
		assertFalse(toggles.hasTimers());
		for (int i = 0; i < 1_000; i++) {
			toggles.tick();
		}
		assertEquals("alex", toggles.value(POKEBALL));
		assertEquals(UNTIL_DISABLED, toggles.remainingTicks(POKEBALL));
		assertEquals(UNTIL_DISABLED, toggles.remainingTicks(ONE_PUNCH_MAN));
	}

	@Test
	void enablingAgainExtendsButNeverShortens() {
		// The value always comes from the latest call, while the remaining time becomes the larger
		// of old and new; once infinite, it stays infinite.
		toggles.enable(YEET_MOBS, "a", 100);
		toggles.enable(YEET_MOBS, "b", 10);
		assertEquals(100, toggles.remainingTicks(YEET_MOBS));
		assertEquals("b", toggles.value(YEET_MOBS));
		toggles.enable(YEET_MOBS, "c", 200);
		assertEquals(200, toggles.remainingTicks(YEET_MOBS));
		toggles.enable(YEET_MOBS, "d", UNTIL_DISABLED);
		toggles.enable(YEET_MOBS, "e", 50);
		assertEquals(UNTIL_DISABLED, toggles.remainingTicks(YEET_MOBS));
	}

	@Test
	void durationTicksFromSeconds() {
		// The text is trimmed and multiplied by the tick rate, so " 3 " gives 60; null,
		// non-numeric, negative and "999999" inputs all become UNTIL_DISABLED.
		assertEquals(60, GameplayToggles.durationTicks(" 3 "));
		assertEquals((GameplayToggles.FOREVER_SECONDS - 1) * GameplayToggles.TICKS_PER_SECOND,
			GameplayToggles.durationTicks(String.valueOf(GameplayToggles.FOREVER_SECONDS - 1)));
		for (String forever : new String[] {null, "abc", "-5", "999999"}) {
			assertEquals(UNTIL_DISABLED, GameplayToggles.durationTicks(forever), String.valueOf(forever));
		}
	}

	@Test
	void saveThenLoadRestoresActiveTimers() {
		// One tick turns 40 into 39 before saving; loading then discards the YEET_MOBS enabled on
		// the fresh instance.
		toggles.enable(ONE_PUNCH_MAN, "alex", 40);
		toggles.enable(POKEBALL, "", UNTIL_DISABLED);
		toggles.tick();
		assertTrue(toggles.save(dir));

		GameplayToggles loaded = new GameplayToggles();
		loaded.enable(YEET_MOBS, "stale", 5);
		loaded.load(dir);
		assertEquals("alex", loaded.value(ONE_PUNCH_MAN));
		assertEquals(39, loaded.remainingTicks(ONE_PUNCH_MAN));
		assertEquals(UNTIL_DISABLED, loaded.remainingTicks(POKEBALL));
		assertFalse(loaded.isActive(YEET_MOBS));
	}

	@Test
	void corruptFileStartsAllOff() throws IOException {
		toggles.enable(YEET_MOBS, "steve", 100);
		// The file is not valid JSON, yet load still clears the toggle enabled before it.
		Files.writeString(dir.resolve(GameplayToggles.FILE_NAME), "{\"toggles\": [oops");
		toggles.load(dir);
		assertNoneActive(toggles);
	}

	@Test
	void expiredOrMalformedEntriesAreNotResurrected() throws IOException {
		// Zero, negative and non-numeric remaining ticks are skipped rather than treated as
		// infinite, so only the entry with 12 ticks loads.
		Files.writeString(dir.resolve(GameplayToggles.FILE_NAME), """
			{"version": 1, "toggles": {
				"yeet_mobs": {"value": "a", "remainingTicks": 0},
				"one_punch_man": {"value": "b", "remainingTicks": -7},
				"pokeball": {"value": "c", "remainingTicks": "soon"},
				"explosive_projectiles": {"value": "d", "remainingTicks": 12}
			}}""");
		toggles.load(dir);
		assertEquals(12, toggles.remainingTicks(EXPLOSIVE_PROJECTILES));
		assertEquals("d", toggles.value(EXPLOSIVE_PROJECTILES));
		assertFalse(toggles.isActive(YEET_MOBS));
		assertFalse(toggles.isActive(ONE_PUNCH_MAN));
		assertFalse(toggles.isActive(POKEBALL));
	}
}
