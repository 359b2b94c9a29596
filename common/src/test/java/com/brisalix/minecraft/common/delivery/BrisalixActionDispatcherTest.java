/*
 * Tests BrisalixActionDispatcher against a manual clock, a forwarder that records payloads and can
 * fail a chosen payload once, and a listener that records every result and every dropped timed
 * step. Each test changes readiness and advances the clock, then checks what was forwarded, in
 * what order, and which result each correlation id received. The tests cover holding until ready,
 * hold expiry, repeated ids, size and count limits, the missing server bridge grace period, timed
 * steps, and retries after forwarder failure.
 */
package com.brisalix.minecraft.common.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BrisalixActionDispatcherTest {
	private final FakeScheduler scheduler = new FakeScheduler();
	private final List<String> forwarded = new ArrayList<>();
	private final Set<String> failOnce = new HashSet<>();
	private final List<DispatchResult> results = new ArrayList<>();
	private final List<String> dropped = new ArrayList<>();
	private final BrisalixActionDispatcher dispatcher = new BrisalixActionDispatcher(
		scheduler,
		payload -> {
			// A payload in failOnce throws on its first attempt only, because remove empties the
			// entry; the next attempt forwards it.
			if (failOnce.remove(payload)) {
				throw new IllegalStateException("not yet");
			}
			forwarded.add(payload);
		},
		new BrisalixActionDispatcher.Listener() {
			@Override
			public void onResult(DispatchResult result) {
				results.add(result);
			}

			@Override
			public void onReadinessChanged() {
			}

			@Override
			public void onDelayedStepDropped(String messageType, String message) {
				dropped.add(messageType + ": " + message);
			}
		}
	);

	/**
	 * The message type is "t-" plus the payload, which is how dropped-step messages name the step.
	 */
	private static DispatchStep step(long delayMs, String payload) {
		return new DispatchStep(delayMs, "t-" + payload, payload);
	}

	/**
	 * A hold of 0 gets the default hold, as the expiry test shows.
	 */
	private void submit(String id, DispatchStep... steps) {
		dispatcher.submit(id, "cap", List.of(steps), 0);
	}

	private DispatchResult last() {
		return results.get(results.size() - 1);
	}

	/**
	 * Before readiness both actions are queued and nothing is forwarded; results 0 and 1 are those
	 * QUEUED results, so the ACCEPTED ones land at indices 2 and 3 after the flush.
	 */
	@Test
	void holdsUntilReadyThenFlushesInArrivalOrder() {
		submit("a", step(0, "p1"), step(0, "p2"));
		submit("b", step(0, "p3"));
		assertEquals(List.of(), forwarded);
		assertEquals(DispatchResult.QUEUED, last().status());
		assertEquals("Waiting for Minecraft: " + BrisalixActionDispatcher.NO_WORLD_MESSAGE, last().message());

		dispatcher.updateReadiness(true, true);
		assertEquals(List.of("p1", "p2", "p3"), forwarded);
		assertEquals(List.of("a", "b"), results.subList(2, 4).stream().map(DispatchResult::correlationId).toList());
		assertTrue(results.subList(2, 4).stream().allMatch(r -> r.status().equals(DispatchResult.ACCEPTED)));
		assertEquals(0, dispatcher.heldActionCount());
	}

	/**
	 * Holds of 3 s, 0 (default) and ten times the maximum expire at 3,000 ms, DEFAULT_HOLD_MS and
	 * MAX_HOLD_MS. The messages show the default as 60 s and the over-long hold clamped to 120 s.
	 */
	@Test
	void heldActionExpiresAfterItsClampedHold() {
		dispatcher.submit("short", "cap", List.of(step(0, "p1")), 3_000);
		dispatcher.submit("default", "cap", List.of(step(0, "p2")), 0);
		dispatcher.submit("capped", "cap", List.of(step(0, "p3")), 10 * BrisalixActionDispatcher.MAX_HOLD_MS);
		scheduler.advance(2_999);
		// One millisecond before the short hold ends, only the three QUEUED results exist.
		assertEquals(3, results.size());
		scheduler.advance(1);
		assertEquals("Minecraft wasn't ready within 3s. " + BrisalixActionDispatcher.NO_WORLD_MESSAGE, last().message());
		assertEquals(DispatchResult.ERROR, last().status());
		scheduler.advance(BrisalixActionDispatcher.DEFAULT_HOLD_MS - 3_000);
		assertEquals("default", last().correlationId());
		assertTrue(last().message().startsWith("Minecraft wasn't ready within 60s."));
		scheduler.advance(BrisalixActionDispatcher.MAX_HOLD_MS - BrisalixActionDispatcher.DEFAULT_HOLD_MS);
		assertEquals("capped", last().correlationId());
		assertTrue(last().message().startsWith("Minecraft wasn't ready within 120s."));
		assertEquals(List.of(), forwarded);
	}

	@Test
	void repeatedCorrelationIdReplaysRememberedResult() {
		dispatcher.updateReadiness(true, true);
		submit("a", step(0, "p1"));
		// " a " matches "a" after trimming, so the second submit replays the first result marked
		// as a duplicate instead of forwarding again.
		submit(" a ", step(0, "p1"));
		assertEquals(List.of("p1"), forwarded);
		assertEquals(2, results.size());
		assertEquals(results.get(0).asDuplicate(), results.get(1));
		assertTrue(results.get(1).duplicate());

		// Blank ids are never remembered, so both are delivered.
		submit("", step(0, "p2"));
		submit(null, step(0, "p2"));
		assertEquals(List.of("p1", "p2", "p2"), forwarded);
	}

	@Test
	void rejectsOversizedPayloadAndTooManyHeld() {
		dispatcher.updateReadiness(true, true);
		submit("big", step(0, "x".repeat(BrisalixActionDispatcher.MAX_PAYLOAD_CHARS + 1)));
		assertEquals(BrisalixActionDispatcher.TOO_LARGE_MESSAGE, last().message());
		submit("max", step(0, "x".repeat(BrisalixActionDispatcher.MAX_PAYLOAD_CHARS)));
		assertEquals(DispatchResult.ACCEPTED, last().status());

		dispatcher.updateReadiness(false, false);
		for (int i = 0; i < BrisalixActionDispatcher.MAX_HELD_ACTIONS; i++) {
			submit("h" + i, step(0, "p" + i));
			assertEquals(DispatchResult.QUEUED, last().status());
		}
		submit("one-more", step(0, "extra"));
		assertEquals(DispatchResult.ERROR, last().status());
		assertEquals(BrisalixActionDispatcher.TOO_MANY_HELD_MESSAGE, last().message());
		assertEquals(BrisalixActionDispatcher.MAX_HELD_ACTIONS, dispatcher.heldActionCount());
	}

	@Test
	void missingServerBridgeFailsHeldWorkAfterGrace() {
		submit("a", step(0, "p1"));
		// The world is ready but the server bridge is not: held work fails only after the full
		// grace period, and later submits fail at once.
		dispatcher.updateReadiness(true, false);
		scheduler.advance(BrisalixActionDispatcher.MISSING_SERVER_BRIDGE_GRACE_MS - 1);
		assertEquals(1, dispatcher.heldActionCount());
		scheduler.advance(1);
		assertEquals(0, dispatcher.heldActionCount());
		assertEquals("a", last().correlationId());
		assertEquals(BrisalixActionDispatcher.SERVER_BRIDGE_MISSING_MESSAGE, last().message());

		submit("b", step(0, "p2"));
		assertEquals(DispatchResult.ERROR, last().status());
		assertEquals(BrisalixActionDispatcher.SERVER_BRIDGE_MISSING_MESSAGE, last().message());
		assertEquals(0, dispatcher.heldActionCount());

		// The grace timer rechecks: a world left during the grace period keeps its work held.
		dispatcher.updateReadiness(false, false);
		submit("c", step(0, "p3"));
		dispatcher.updateReadiness(true, false);
		scheduler.advance(1_000);
		// The world leaves 1,000 ms into the grace period; when the timer fires it finds no world
		// and keeps c held until both are ready.
		dispatcher.updateReadiness(false, false);
		scheduler.advance(BrisalixActionDispatcher.MISSING_SERVER_BRIDGE_GRACE_MS);
		assertEquals(1, dispatcher.heldActionCount());
		dispatcher.updateReadiness(true, true);
		assertEquals(List.of("p3"), forwarded);
		assertEquals(DispatchResult.ACCEPTED, last().status());
	}

	@Test
	void timedStepsFollowDeliveryAreHeldAndDropped() {
		// Step delays count from delivery: this action is delivered at 400 ms, so "later" is
		// forwarded at 900 ms rather than 500 ms.
		submit("a", step(0, "now"), step(500, "later"));
		scheduler.advance(400);
		dispatcher.updateReadiness(true, true);
		assertEquals("Delivered to Minecraft; 1 timed step(s) will follow.", last().message());
		scheduler.advance(499);
		assertEquals(List.of("now"), forwarded);
		scheduler.advance(1);
		assertEquals(List.of("now", "later"), forwarded);

		// b1 comes due while no world is ready, so it is held and forwarded as soon as readiness
		// returns.
		submit("b", step(0, "b0"), step(1_000, "b1"));
		dispatcher.updateReadiness(false, false);
		scheduler.advance(1_000);
		assertEquals(List.of("now", "later", "b0"), forwarded);
		dispatcher.updateReadiness(true, true);
		assertEquals(List.of("now", "later", "b0", "b1"), forwarded);

		// c1 is still held DEFAULT_HOLD_MS after its due time, so it is dropped, reported through
		// onDelayedStepDropped, and never forwarded.
		submit("c", step(0, "c0"), step(100, "c1"));
		dispatcher.updateReadiness(false, false);
		scheduler.advance(100 + BrisalixActionDispatcher.DEFAULT_HOLD_MS);
		assertEquals(List.of("t-c1: A timed Minecraft step (t-c1) was dropped because no world was ready."), dropped);
		dispatcher.updateReadiness(true, true);
		assertEquals(List.of("now", "later", "b0", "b1", "c0"), forwarded);
	}

	@Test
	void forwarderFailureQueuesAndRetriesWithoutResending() {
		dispatcher.updateReadiness(true, true);
		failOnce.add("a2");
		// a2 fails, so action a is queued with a1 already sent, and b queues behind it instead of
		// overtaking.
		submit("a", step(0, "a1"), step(0, "a2"));
		assertEquals(DispatchResult.QUEUED, last().status());
		assertEquals("Waiting for Minecraft to accept the action.", last().message());
		submit("b", step(0, "b1"));
		assertEquals(DispatchResult.QUEUED, last().status());
		assertEquals(List.of("a1"), forwarded);

		// The retry sends only a2 and then b1, and both actions are then accepted.
		scheduler.advance(BrisalixActionDispatcher.RETRY_DELAY_MS);
		assertEquals(List.of("a1", "a2", "b1"), forwarded);
		assertEquals(List.of("a", "b"), results.subList(2, 4).stream().map(DispatchResult::correlationId).toList());
		assertTrue(results.subList(2, 4).stream().allMatch(r -> r.status().equals(DispatchResult.ACCEPTED)));
	}

	/** Manual clock; advance runs due tasks in time order. */
	private static final class FakeScheduler implements BrisalixActionDispatcher.Scheduler {
		private final List<Task> tasks = new ArrayList<>();
		private long now;

		@Override
		public long nowMs() {
			return now;
		}

		@Override
		public BrisalixActionDispatcher.Cancellable schedule(Runnable task, long delayMs) {
			Task scheduled = new Task(now + delayMs, task);
			tasks.add(scheduled);
			// Cancelling removes this exact task from the pending list; a task that has already
			// run is no longer there.
			return () -> tasks.remove(scheduled);
		}

		/**
		 * Runs due tasks one at a time, earliest first and in insertion order on ties. now is set
		 * to each task's time, so tasks scheduled while running get correct due times and can
		 * still run within this advance; finally now moves to the target.
		 */
		void advance(long ms) {
			long target = now + ms;
			while (true) {
				Task next = null;
				for (Task task : tasks) {
					if (task.at <= target && (next == null || task.at < next.at)) {
						next = task;
					}
				}
				if (next == null) {
					break;
				}
				tasks.remove(next);
				now = next.at;
				next.run.run();
			}
			now = target;
		}

		/** Identity equality, so cancelling removes exactly this task. */
		private static final class Task {
			private final long at;
			private final Runnable run;

			private Task(long at, Runnable run) {
				this.at = at;
				this.run = run;
			}
		}
	}
}
