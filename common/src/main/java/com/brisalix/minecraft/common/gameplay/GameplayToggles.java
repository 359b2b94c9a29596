package com.brisalix.minecraft.common.gameplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timed, persisted gameplay toggles set by Brisalix. Each toggle has a value (a subject id) and a remaining
 * lifetime ticked down while the server runs; when it elapses the toggle clears. The active set persists
 * to {@code brisalix-gameplay.json} so timers can resume after a restart.
 *
 * <p>Duration semantics: the broadcast duration is in seconds; on each set the host stores it as ticks
 * (seconds × {@value #TICKS_PER_SECOND}), with <code>-1</code> meaning "until disabled" (never expires).
 */
public final class GameplayToggles {
	public static final String FILE_NAME = "brisalix-gameplay.json";

	/** Server ticks per second (Minecraft runs 20 TPS). Stored timers are kept in ticks. */
	public static final int TICKS_PER_SECOND = 20;

	/** Sentinel stored {@code remainingTicks} for a timer that never expires (infinite duration). */
	public static final long UNTIL_DISABLED = -1L;

	/** A Brisalix duration at or beyond this many seconds counts as "no timer" (runs until disabled). */
	public static final long FOREVER_SECONDS = 999_999L;

	private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");
	/** Version written into the persisted envelope. */
	private static final int FORMAT_VERSION = 1;

	/** The Brisalix-controlled toggles. */
	public enum Toggle {
		YEET_MOBS,
		ONE_PUNCH_MAN,
		ONE_SHOOT_TREES,
		EXPLOSIVE_PROJECTILES,
		POKEBALL;

		/** The stable lower-case JSON key for this toggle (also its file section name). */
		String key() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** One active toggle: its subject id and remaining ticks. */
	private record Entry(String value, long remainingTicks) {}

	private final Map<Toggle, Entry> active = new EnumMap<>(Toggle.class);

	/**
	 * Enables {@code toggle} for {@code value} with {@code durationTicks} remaining ({@link #UNTIL_DISABLED}
	 * for an infinite timer). Enabling again extends rather than shortens: an existing infinite timer stays
	 * infinite, an existing finite one keeps the longer of the two remaining durations.
	 */
	public synchronized void enable(Toggle toggle, String value, long durationTicks) {
		Entry current = active.get(toggle);
		// A zero or negative tick count means "until disabled", not "off". For example, enable(t,
		// v, 0) never expires.
		long remaining = durationTicks > 0 ? durationTicks : UNTIL_DISABLED;
		if (current != null) {
			// An infinite timer on either side wins, so a finite re-enable can never cap an
			// infinite one.
			if (current.remainingTicks() == UNTIL_DISABLED || remaining == UNTIL_DISABLED) {
				remaining = UNTIL_DISABLED;
			} else {
				// For example, 400 ticks left plus a re-enable for 200 keeps 400. The subject
				// value is still replaced by the new one below.
				remaining = Math.max(current.remainingTicks(), remaining);
			}
		}
		// Null is stored as "", so value() never returns null.
		active.put(toggle, new Entry(value == null ? "" : value, remaining));
	}

	public synchronized void disable(Toggle toggle) {
		active.remove(toggle);
	}

	public synchronized boolean isActive(Toggle toggle) {
		return active.containsKey(toggle);
	}

	/** The toggle's subject id, or "" when it is off (so callers can treat it as "no one"). */
	public synchronized String value(Toggle toggle) {
		Entry entry = active.get(toggle);
		return entry == null ? "" : entry.value();
	}

	/** Remaining ticks on the toggle's timer, or 0 when it is off. */
	public synchronized long remainingTicks(Toggle toggle) {
		Entry entry = active.get(toggle);
		return entry == null ? 0L : entry.remainingTicks();
	}

	/** True when any active toggle has a finite timer — lets callers skip the per-tick scan when none do. */
	public synchronized boolean hasTimers() {
		return active.values().stream().anyMatch(entry -> entry.remainingTicks() != UNTIL_DISABLED);
	}

	/**
	 * Advances every finite timer by one tick and returns the toggles that just expired (now cleared).
	 * Infinite timers and off toggles are untouched. Call this once per completed server tick.
	 */
	public synchronized List<Toggle> tick() {
		List<Toggle> expired = new ArrayList<>();
		for (Map.Entry<Toggle, Entry> mapEntry : active.entrySet()) {
			Entry entry = mapEntry.getValue();
			if (entry.remainingTicks() == UNTIL_DISABLED) {
				continue;
			}
			long remaining = entry.remainingTicks() - 1L;
			// A timer holding 1 tick expires on this call. durationTicks("5") gives 100 ticks, so
			// the toggle clears on the 100th tick().
			if (remaining <= 0L) {
				expired.add(mapEntry.getKey());
			} else {
				// Replacing an entry's value is not a structural change, so it can happen
				// mid-iteration. Expired keys are removed only after the loop.
				mapEntry.setValue(new Entry(entry.value(), remaining));
			}
		}
		expired.forEach(active::remove);
		return expired;
	}

	public synchronized void clear() {
		active.clear();
	}

	/**
	 * Converts a Brisalix duration in seconds to stored ticks: {@link #UNTIL_DISABLED} when the toggle should run
	 * until disabled (<code>seconds &lt;= 0</code> or &ge; {@link #FOREVER_SECONDS}), else seconds × ticks/sec.
	 */
	public static long durationTicks(String seconds) {
		if (seconds == null || seconds.isBlank()) {
			return UNTIL_DISABLED;
		}
		long parsed;
		try {
			parsed = Long.parseLong(seconds.trim());
		} catch (NumberFormatException exception) {
			return UNTIL_DISABLED;
		}
		// "30" gives 600 ticks. "0", "-5", "999999" and non-numeric text such as "1.5" all give
		// UNTIL_DISABLED. The upper bound keeps the ×20 far from long overflow.
		if (parsed <= 0L || parsed >= FOREVER_SECONDS) {
			return UNTIL_DISABLED;
		}
		return parsed * TICKS_PER_SECOND;
	}

	public synchronized JsonObject toJson() {
		JsonObject toggles = new JsonObject();
		for (Map.Entry<Toggle, Entry> mapEntry : active.entrySet()) {
			JsonObject entry = new JsonObject();
			entry.addProperty("value", mapEntry.getValue().value());
			entry.addProperty("remainingTicks", mapEntry.getValue().remainingTicks());
			toggles.add(mapEntry.getKey().key(), entry);
		}
		JsonObject json = new JsonObject();
		json.addProperty("version", FORMAT_VERSION);
		json.add("toggles", toggles);
		return json;
	}

	/** Rebuilds state from a persisted envelope. Unknown toggle sections and malformed entries are skipped. */
	public synchronized void loadJson(JsonObject json) {
		// State is cleared first so that a missing or wrong-shaped envelope leaves every toggle
		// off, not stale.
		active.clear();
		if (json == null || !json.has("toggles") || !json.get("toggles").isJsonObject()) {
			return;
		}
		JsonObject toggles = json.getAsJsonObject("toggles");
		// Looping over the enum instead of the JSON keys means unknown sections are simply never
		// read.
		for (Toggle toggle : Toggle.values()) {
			JsonElement element = toggles.get(toggle.key());
			if (element == null || !element.isJsonObject()) {
				continue;
			}
			try {
				JsonObject entry = element.getAsJsonObject();
				// getAsString/getAsLong throw on wrong JSON types. The catch below then skips only
				// this toggle. A missing remainingTicks means an infinite timer.
				String value = entry.has("value") ? entry.get("value").getAsString() : "";
				long remaining = entry.has("remainingTicks")
						? entry.get("remainingTicks").getAsLong()
						: UNTIL_DISABLED;
				// UNTIL_DISABLED (-1) is kept as infinite. Zero and anything below -1 are not
				// valid stored timers.
				if (remaining == 0L || remaining < UNTIL_DISABLED) {
					continue; // already-expired (or corrupt) timer — don't resurrect it
				}
				active.put(toggle, new Entry(value, remaining));
			} catch (RuntimeException exception) {
				LOGGER.warn("Skipping malformed saved Brisalix gameplay toggle {}.", toggle.key(), exception);
			}
		}
	}

	/** Loads persisted active toggles from {@code brisalix-gameplay.json}. A missing or corrupt file starts with all off. */
	public synchronized void load(Path dataDir) {
		active.clear();
		if (dataDir == null) {
			return;
		}
		Path file = dataDir.resolve(FILE_NAME);
		if (!Files.isRegularFile(file)) {
			return;
		}
		try {
			String raw = Files.readString(file, StandardCharsets.UTF_8).trim();
			if (raw.isEmpty()) {
				return;
			}
			loadJson(JsonParser.parseString(raw).getAsJsonObject());
		} catch (RuntimeException | IOException exception) {
			LOGGER.warn("Ignoring malformed Brisalix gameplay state at {}; all toggles start off.", file, exception);
			// State is cleared again so a failure after parsing started still leaves every toggle
			// off.
			active.clear();
		}
	}

	/** Atomically persists the current active toggles. Failures are logged and leave the old file intact. */
	public synchronized boolean save(Path dataDir) {
		if (dataDir == null) {
			return false;
		}
		Path file = dataDir.resolve(FILE_NAME);
		// The temp file sits in the same directory as the target so the move can be a rename.
		// Readers then see either the whole old file or the whole new one.
		Path temp = dataDir.resolve(FILE_NAME + ".tmp");
		try {
			Files.createDirectories(dataDir);
			Files.writeString(temp, toJson().toString(), StandardCharsets.UTF_8);
			try {
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException exception) {
				// If atomic moves are not supported, the fallback still replaces the file, but a
				// reader may catch it mid-replace.
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException | RuntimeException exception) {
			LOGGER.warn("Could not save Brisalix gameplay state to {}.", file, exception);
			return false;
		}
	}
}
