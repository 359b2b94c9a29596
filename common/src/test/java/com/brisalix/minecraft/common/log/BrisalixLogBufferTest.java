/*
 * Tests BrisalixLogBuffer, a bounded log whose entries are read back through snapshot and
 * formatAll. When the buffer is full, the oldest entry is dropped. Messages have line breaks and
 * tabs turned into spaces and are cut to MAX_MESSAGE_LENGTH with an ellipsis. wrap splits text
 * using a width measure the caller supplies. formatAll prefixes each line with a local clock time
 * and names the level only for WARN and ERROR.
 */
package com.brisalix.minecraft.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

class BrisalixLogBufferTest {
	/**
	 * Keeps only the message text, in snapshot order, so assertions compare plain strings.
	 */
	private static List<String> messages(BrisalixLogBuffer buffer) {
		return buffer.snapshot().stream().map(BrisalixLogBuffer.Entry::message).toList();
	}

	@Test
	void fullBufferDropsOldestLine() {
		BrisalixLogBuffer buffer = new BrisalixLogBuffer(3);
		// With capacity 3 and four adds, m1 is evicted and the rest stay oldest first.
		for (int i = 1; i <= 4; i++) {
			buffer.add(i, BrisalixLogBuffer.Level.INFO, "m" + i);
		}
		assertEquals(List.of("m2", "m3", "m4"), messages(buffer));
	}

	@Test
	void messagesAreFlattenedAndCapped() {
		BrisalixLogBuffer buffer = new BrisalixLogBuffer(10);
		int max = BrisalixLogBuffer.MAX_MESSAGE_LENGTH;
		// The \r\n pair becomes one space while a lone \n, \r or \t each become one space, giving
		// "a b c d e". Null is stored as empty text. Exactly max characters are kept whole, and
		// max+1 is cut to max with "..." added.
		buffer.add(0, BrisalixLogBuffer.Level.WARN, "a\r\nb\nc\rd\te");
		buffer.add(0, BrisalixLogBuffer.Level.WARN, null);
		buffer.add(0, BrisalixLogBuffer.Level.WARN, "x".repeat(max));
		buffer.add(0, BrisalixLogBuffer.Level.WARN, "y".repeat(max + 1));
		assertEquals(List.of("a b c d e", "", "x".repeat(max), "y".repeat(max) + "..."), messages(buffer));
	}

	@Test
	void wrapPacksWordsAndHardBreaksLongOnes() {
		// At width 5 with a length measure, "aa bb" measures 5 and fits, but adding " cc" would
		// make 8, so cc starts a new line. In the next case, abcdefghij is longer than 4, so it is
		// hard-broken into abcd, efgh and ij, and "ij z" then fits at exactly 4.
		assertEquals(List.of("aa bb", "cc"), BrisalixLogBuffer.wrap("aa bb cc", 5, String::length));
		assertEquals(List.of("xy", "abcd", "efgh", "ij z"), BrisalixLogBuffer.wrap("xy abcdefghij z", 4, String::length));
		// A width that never fits still ends, one character per line.
		assertEquals(List.of("a", "b", "c"), BrisalixLogBuffer.wrap("abc", 1, text -> 100));
	}

	@Test
	void formatShowsLevelOnlyForWarningsAndErrors() {
		// The timestamp is converted through the system zone, so formatAll prints 13:05:09 on any
		// machine.
		long time = LocalDateTime.of(2024, 1, 2, 13, 5, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		BrisalixLogBuffer buffer = new BrisalixLogBuffer(10);
		buffer.add(time, BrisalixLogBuffer.Level.INFO, "started");
		buffer.add(time, BrisalixLogBuffer.Level.WARN, "careful");
		buffer.add(time, BrisalixLogBuffer.Level.ERROR, "broke");
		assertEquals("13:05:09 started\n13:05:09 WARN careful\n13:05:09 ERROR broke\n", buffer.formatAll());
	}
}
