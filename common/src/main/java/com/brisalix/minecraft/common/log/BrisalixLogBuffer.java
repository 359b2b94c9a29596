package com.brisalix.minecraft.common.log;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Bounded, thread-safe ring buffer of recent Brisalix mod log lines, rendered in the
 * {@code HH:mm:ss LEVEL message} format.
 */
public final class BrisalixLogBuffer {
	/** Default bound on retained lines (the oldest are dropped first). */
	public static final int DEFAULT_CAPACITY = 500;

	/** Per-message cap so a runaway log line cannot balloon memory. */
	static final int MAX_MESSAGE_LENGTH = 1000;

	private static final BrisalixLogBuffer GLOBAL = new BrisalixLogBuffer(DEFAULT_CAPACITY);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	/** Log level of a buffered line. */
	public enum Level {
		INFO,
		WARN,
		ERROR
	}

	private final int capacity;
	private final ArrayDeque<Entry> entries;

	/** Bumped on every append/clear so readers can cheaply detect a stale snapshot. */
	private long version;

	/**
	 * One bounded log line.
	 *
	 * @param timeMillis epoch milliseconds when the line was recorded
	 * @param level the line's {@link Level}
	 * @param message the (cleaned, length-capped) message text
	 */
	public record Entry(long timeMillis, Level level, String message) {
		/** The {@code HH:mm:ss} rendering of {@link #timeMillis} used in the display format. */
		public String time() {
			return LocalTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.systemDefault())
					.format(TIME);
		}

		/**
		 * Renders the line as {@code HH:mm:ss LEVEL message} for warnings/errors and
		 * {@code HH:mm:ss message} for plain info lines.
		 */
		public String format() {
			return level == Level.INFO ? time() + " " + message : time() + " " + level + " " + message;
		}
	}

	/**
	 * Creates an empty buffer with the given bound.
	 *
	 * @param capacity maximum retained lines; once reached the oldest line is dropped per append
	 * @throws IllegalArgumentException if {@code capacity} is less than 1
	 */
	public BrisalixLogBuffer(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("capacity must be positive");
		}
		this.capacity = capacity;
		this.entries = new ArrayDeque<>(capacity);
	}

	/** The process-wide buffer. */
	public static BrisalixLogBuffer global() {
		return GLOBAL;
	}

	/**
	 * Appends one line (newlines and tabs flattened to spaces, length capped).
	 *
	 * @param timeMillis epoch milliseconds to record for the line
	 * @param level the line's {@link Level}
	 * @param message the message text (null becomes an empty string)
	 */
	public synchronized void add(long timeMillis, Level level, String message) {
		// Evicting before appending keeps size at or below capacity. With capacity 500, the 501st
		// add drops the oldest line.
		if (entries.size() == capacity) {
			entries.removeFirst();
		}
		entries.addLast(new Entry(timeMillis, level, clean(message)));
		version++;
	}

	/** Oldest-first copy of the retained lines, safe to read off-thread. */
	public synchronized List<Entry> snapshot() {
		return new ArrayList<>(entries);
	}

	/** Monotonic counter bumped on every append and clear; a cheap staleness check for cached views. */
	public synchronized long version() {
		return version;
	}

	/** Drops every retained line. */
	public synchronized void clear() {
		entries.clear();
		version++;
	}

	/** Renders every retained line (oldest first), each followed by a newline. */
	public String formatAll() {
		// Only the snapshot copy is taken under the lock, so formatting runs without holding it.
		StringBuilder text = new StringBuilder();
		for (Entry entry : snapshot()) {
			text.append(entry.format()).append('\n');
		}
		return text.toString();
	}

	/**
	 * Greedy word wrap: words are packed onto a line until the next word would exceed
	 * {@code maxWidth}; a word that fits no line is hard-broken into pieces. Every piece holds at
	 * least one character, so the loop terminates whatever the width callback does.
	 *
	 * @param width maps a candidate line to its rendered width
	 */
	public static List<String> wrap(String text, int maxWidth, ToIntFunction<String> width) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		// The -1 limit keeps empty strings from repeated or trailing spaces. Each one re-adds a
		// space, so runs of spaces survive. Empty text yields one empty line.
		for (String word : text.split(" ", -1)) {
			String candidate = line.isEmpty() ? word : line + " " + word;
			if (width.applyAsInt(candidate) <= maxWidth) {
				line.setLength(0);
				line.append(candidate);
				continue;
			}
			if (!line.isEmpty()) {
				lines.add(line.toString());
				line.setLength(0);
			}
			String rest = word;
			// A single character is accepted even if it is wider than maxWidth. Without this rule
			// an over-wide character would never be placed.
			while (rest.length() > 1 && width.applyAsInt(rest) > maxWidth) {
				int cut = rest.length() - 1;
				// cut stops at 1 so every piece holds at least one character. With a 3-character
				// width, "abcdefg" gives "abc" and "def", and "g" continues on the next line.
				while (cut > 1 && width.applyAsInt(rest.substring(0, cut)) > maxWidth) {
					cut--;
				}
				lines.add(rest.substring(0, cut));
				rest = rest.substring(cut);
			}
			// The unbroken tail starts a fresh line that following words may join.
			line.append(rest);
		}
		// The last line is always added, so the result is never empty.
		lines.add(line.toString());
		return lines;
	}

	private static String clean(String message) {
		// "\r\n" is replaced before the single characters so that a CRLF becomes one space, not
		// two.
		String text = message == null ? "" : message
				.replace("\r\n", " ")
				.replace('\n', ' ')
				.replace('\r', ' ')
				.replace('\t', ' ');
		if (text.length() > MAX_MESSAGE_LENGTH) {
			// A truncated message is 1003 characters long, including the "..." marker.
			return text.substring(0, MAX_MESSAGE_LENGTH) + "...";
		}
		return text;
	}
}
