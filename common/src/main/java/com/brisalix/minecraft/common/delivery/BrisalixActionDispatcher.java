/*
 * Delivers action steps to a forwarder in arrival order, holding them in a bounded FIFO while the
 * game is not ready. submit validates each action and deduplicates it by correlation id. It
 * forwards at once only when actionable and nothing is waiting; otherwise hold queues the action
 * with an expiry timer. updateReadiness and a one-second retry timer both drive flush, which
 * drains held actions head first, then held timed steps, and stops at the first forward failure.
 * Every outcome goes through report, which remembers recent results per id so a repeated id gets
 * its stored result back marked as duplicate.
 */
package com.brisalix.minecraft.common.delivery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered, fail-soft delivery for Brisalix actions.
 *
 * <p>Actions that cannot be forwarded yet are held until Minecraft is ready, they expire, or the dispatcher
 * stops. Delivery is strictly in order across new and previously held work: if a command is already held, a newly
 * arriving command waits behind it instead of jumping ahead.</p>
 */
public final class BrisalixActionDispatcher {
	private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");

	/**
	 * Used by clampHoldMs: a non-positive request becomes 60s and anything above the max is
	 * capped, so 300000 becomes 120000.
	 */
	public static final long DEFAULT_HOLD_MS = 60_000;
	public static final long MAX_HOLD_MS = 120_000;
	/**
	 * Checked per step in submit; one oversized step rejects the whole action before any step is
	 * forwarded.
	 */
	public static final int MAX_PAYLOAD_CHARS = 32_767;

	static final long RETRY_DELAY_MS = 1_000;
	static final long MISSING_SERVER_BRIDGE_GRACE_MS = 5_000;
	/**
	 * Once reached, hold reports an error and drops the action instead of queuing it.
	 */
	static final int MAX_HELD_ACTIONS = 200;
	static final int REMEMBERED_OUTCOMES = 512;
	static final String NO_WORLD_MESSAGE = "No Minecraft world is loaded yet.";
	static final String NO_COMMANDS_MESSAGE = "Minecraft action produced no executable commands.";
	static final String TOO_LARGE_MESSAGE = "This Minecraft action is too large to send to the game.";
	static final String TOO_MANY_HELD_MESSAGE =
		"Too many Minecraft actions are already waiting for the game.";
	static final String SERVER_BRIDGE_MISSING_MESSAGE =
		"The connected Minecraft server does not have the Brisalix mod installed.";
	static final String BRIDGE_STOPPED_MESSAGE =
		"The Brisalix Minecraft bridge restarted before this action could be delivered.";

	private final Scheduler scheduler;
	private final Forwarder forwarder;
	private final Listener listener;
	/**
	 * Head is delivered first; flush never passes a head whose delivery failed, which keeps
	 * arrival order.
	 */
	private final Deque<HeldAction> heldActions = new ArrayDeque<>();
	/**
	 * Timed steps whose timer fired while delivery was blocked; flush only forwards them after
	 * every held action is gone.
	 */
	private final List<HeldStep> heldSteps = new ArrayList<>();
	/**
	 * Insertion-ordered and evicting the oldest entry past 512, so an id whose entry has been
	 * evicted by 512 newer reports is treated as new again.
	 */
	private final Map<String, DispatchResult> outcomes = new LinkedHashMap<>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, DispatchResult> eldest) {
			return size() > REMEMBERED_OUTCOMES;
		}
	};

	private boolean worldLoaded;
	private boolean serverBridgeAvailable;
	/**
	 * -1 while not missing, otherwise the time a world loaded without the server bridge.
	 */
	private long serverBridgeMissingSinceMs = -1;
	/**
	 * Non-null while a retry is pending; scheduleRetry checks it so timers never stack.
	 */
	private Cancellable retryTimer;
	/**
	 * Set by stop; nothing in this class clears it.
	 */
	private boolean stopped;

	public BrisalixActionDispatcher(Scheduler scheduler, Forwarder forwarder, Listener listener) {
		this.scheduler = scheduler;
		this.forwarder = forwarder;
		this.listener = listener;
	}

	public boolean worldLoaded() {
		return worldLoaded;
	}

	public boolean serverBridgeAvailable() {
		return serverBridgeAvailable;
	}

	public boolean isActionable() {
		return worldLoaded && serverBridgeAvailable && !stopped;
	}

	public int heldActionCount() {
		return heldActions.size();
	}

	/** The player-facing reason while Minecraft is not actionable, or null when it is. */
	public String unavailableReason() {
		if (!worldLoaded) {
			return NO_WORLD_MESSAGE;
		}
		if (!serverBridgeAvailable) {
			return SERVER_BRIDGE_MISSING_MESSAGE;
		}
		return null;
	}

	/**
	 * Checks run in a fixed order: duplicate id, stopped, empty steps, payload size, bridge
	 * missing past grace. Because the duplicate check comes first, a repeated id still gets its
	 * recorded result after stop.
	 */
	public void submit(
		String correlationId,
		String capability,
		List<DispatchStep> steps,
		long requestedHoldMs
	) {
		// Trimmed, so " a " and "a" are the same id; an empty id skips deduplication and is never
		// recorded.
		String id = correlationId == null ? "" : correlationId.trim();
		if (!id.isEmpty()) {
			DispatchResult known = outcomes.get(id);
			if (known != null) {
				LOGGER.info("Ignoring duplicate Brisalix action. correlationId={}, status={}", id, known.status());
				listener.onResult(known.asDuplicate());
				return;
			}
		}
		if (stopped) {
			report(id, capability, DispatchResult.ERROR, BRIDGE_STOPPED_MESSAGE);
			return;
		}
		if (steps == null || steps.isEmpty()) {
			report(id, capability, DispatchResult.ERROR, NO_COMMANDS_MESSAGE);
			return;
		}
		for (DispatchStep step : steps) {
			if (step.payloadJson().length() > MAX_PAYLOAD_CHARS) {
				report(id, capability, DispatchResult.ERROR, TOO_LARGE_MESSAGE);
				return;
			}
		}
		// Within the grace period the action is held instead of rejected.
		if (serverBridgeMissingPastGrace()) {
			report(id, capability, DispatchResult.ERROR, SERVER_BRIDGE_MISSING_MESSAGE);
			return;
		}

		// For example, now 10000 with requested 0 gives a deadline of 70000.
		HeldAction action = new HeldAction(
			id,
			capability,
			steps,
			scheduler.nowMs() + clampHoldMs(requestedHoldMs)
		);
		// The fast path requires an empty queue so a new action cannot overtake held ones. If
		// forwarding fails part way, the action is held with only its unforwarded immediate steps
		// left.
		if (isActionable() && heldActions.isEmpty()) {
			if (deliver(action)) {
				return;
			}
		}
		hold(action);
	}

	/** Report a malformed/rejected delivery through the same idempotent result path as real work. */
	public void reject(String correlationId, String capability, String message) {
		// Same duplicate handling as submit, but reports even after stop.
		String id = correlationId == null ? "" : correlationId.trim();
		DispatchResult known = id.isEmpty() ? null : outcomes.get(id);
		if (known != null) {
			listener.onResult(known.asDuplicate());
			return;
		}
		report(id, capability, DispatchResult.ERROR, message);
	}

	/**
	 * A bridge only counts when a world is loaded, so (false, true) stores serverBridgeAvailable
	 * as false. An unchanged pair returns early, which keeps the missing-since time and grace
	 * timer from restarting.
	 */
	public void updateReadiness(boolean worldLoaded, boolean serverBridgeAvailable) {
		boolean bridgeAvailable = worldLoaded && serverBridgeAvailable;
		if (this.worldLoaded == worldLoaded && this.serverBridgeAvailable == bridgeAvailable) {
			return;
		}
		this.worldLoaded = worldLoaded;
		this.serverBridgeAvailable = bridgeAvailable;
		LOGGER.info(
			"Brisalix bridge readiness changed. worldLoaded={}, serverBridgeAvailable={}, heldActions={}",
			worldLoaded,
			bridgeAvailable,
			heldActions.size()
		);
		// A world without the server bridge gets a grace period before held actions are failed.
		if (worldLoaded && !bridgeAvailable) {
			serverBridgeMissingSinceMs = scheduler.nowMs();
			// This timer is never cancelled; the callback re-checks the missing-since time, so a
			// stale timer does nothing once the bridge returns or goes missing again later.
			scheduler.schedule(this::failHeldIfServerBridgeMissing, MISSING_SERVER_BRIDGE_GRACE_MS);
		} else {
			serverBridgeMissingSinceMs = -1;
		}
		listener.onReadinessChanged();
		flush();
	}

	/** Fail everything still waiting and stop accepting new work. */
	public void stop() {
		// Set first so scheduleRetry and already scheduled timed steps do nothing afterwards.
		stopped = true;
		cancelRetry();
		while (!heldActions.isEmpty()) {
			HeldAction action = heldActions.removeFirst();
			action.cancelExpiry();
			// These ids are recorded, so resubmitting one returns this error as a duplicate.
			report(action.correlationId, action.capability, DispatchResult.ERROR, BRIDGE_STOPPED_MESSAGE);
		}
		for (HeldStep held : heldSteps) {
			// Held timed steps are discarded without an onDelayedStepDropped notice.
			held.cancelExpiry();
		}
		heldSteps.clear();
	}

	/**
	 * Forwards immediate steps in order and removes each only after it succeeds, so a later retry
	 * resumes at the failed step. Delayed steps are scheduled only after all immediate ones went
	 * through, each timed from this moment: delays 500 and 2000 fire at +500 and +2000. For a held
	 * action this reports ACCEPTED after its earlier QUEUED.
	 */
	private boolean deliver(HeldAction action) {
		while (!action.immediateSteps.isEmpty()) {
			if (!tryForward(action.immediateSteps.peekFirst(), action.correlationId)) {
				return false;
			}
			action.immediateSteps.removeFirst();
		}

		int scheduledSteps = action.delayedSteps.size();
		for (DispatchStep step : action.delayedSteps) {
			scheduler.schedule(() -> runDelayedStep(step), step.delayMs());
		}
		action.delayedSteps.clear();

		String message = scheduledSteps == 0
			? "Delivered to Minecraft."
			: "Delivered to Minecraft; " + scheduledSteps + " timed step(s) will follow.";
		report(action.correlationId, action.capability, DispatchResult.ACCEPTED, message);
		return true;
	}

	/**
	 * Any RuntimeException from the forwarder counts as not ready yet; the step stays where it was
	 * for a retry.
	 */
	private boolean tryForward(DispatchStep step, String correlationId) {
		try {
			forwarder.forward(step.payloadJson());
			return true;
		} catch (RuntimeException exception) {
			LOGGER.warn(
				"Could not forward Brisalix action to the Minecraft server yet; will retry. " +
					"correlationId={}, messageType={}, reason={}",
				correlationId,
				step.messageType(),
				exception.toString()
			);
			return false;
		}
	}

	/**
	 * Reports QUEUED with the current reason. If the game is already actionable, the hold came
	 * from a failed forward, so a retry is scheduled; otherwise a readiness change will flush.
	 */
	private void hold(HeldAction action) {
		if (heldActions.size() >= MAX_HELD_ACTIONS) {
			report(action.correlationId, action.capability, DispatchResult.ERROR, TOO_MANY_HELD_MESSAGE);
			return;
		}
		heldActions.addLast(action);
		// A deadline already past gives delay 0, so the action expires at once.
		action.expiry = scheduler.schedule(
			() -> expire(action),
			Math.max(0, action.deadlineMs - scheduler.nowMs())
		);

		String reason = unavailableReason();
		LOGGER.info(
			"Holding Brisalix action until Minecraft is ready. correlationId={}, messageType={}, heldActions={}, reason={}",
			action.correlationId,
			action.capability,
			heldActions.size(),
			reason
		);
		report(action.correlationId, action.capability, DispatchResult.QUEUED, reason == null
			? "Waiting for Minecraft to accept the action."
			: "Waiting for Minecraft: " + reason);
		if (isActionable()) {
			scheduleRetry();
		}
	}

	private void expire(HeldAction action) {
		// False when the action was already delivered or failed, making a late expiry a no-op.
		if (!heldActions.remove(action)) {
			return;
		}
		String reason = unavailableReason();
		// Rounded and at least 1: 60000 ms gives 60, 400 ms gives 1.
		long waitedSeconds = Math.max(
			1,
			Math.round((scheduler.nowMs() - action.receivedAtMs) / 1000.0)
		);
		report(action.correlationId, action.capability, DispatchResult.ERROR, "Minecraft wasn't ready within " +
			waitedSeconds + "s. " + (reason == null
			? "The game kept refusing the action."
			: reason));
	}

	/**
	 * Cancels any pending retry first, then reschedules only on failure. A delivered head is
	 * removed and its expiry cancelled; a failed one stays at the head.
	 */
	private void flush() {
		cancelRetry();
		if (!isActionable()) {
			return;
		}
		while (!heldActions.isEmpty()) {
			HeldAction action = heldActions.peekFirst();
			if (!deliver(action)) {
				scheduleRetry();
				return;
			}
			heldActions.removeFirst();
			action.cancelExpiry();
		}
		Iterator<HeldStep> iterator = heldSteps.iterator();
		while (iterator.hasNext()) {
			HeldStep held = iterator.next();
			if (!tryForward(held.step, "")) {
				scheduleRetry();
				return;
			}
			held.cancelExpiry();
			iterator.remove();
		}
	}

	/**
	 * Runs when a timed step's delay elapses. It forwards directly only when nothing else is
	 * waiting; otherwise the step is parked at the end of heldSteps for a fixed 60s, not the
	 * action's hold time.
	 */
	private void runDelayedStep(DispatchStep step) {
		if (stopped) {
			return;
		}
		// Do not let a later timed step jump ahead of work already waiting for the bridge.
		if (isActionable() && heldActions.isEmpty() && heldSteps.isEmpty()) {
			if (tryForward(step, "")) {
				return;
			}
		}
		HeldStep held = new HeldStep(step);
		heldSteps.add(held);
		held.expiry = scheduler.schedule(() -> {
			// False when flush already forwarded the step, so no drop is reported.
			if (heldSteps.remove(held)) {
				listener.onDelayedStepDropped(
					step.messageType(),
					"A timed Minecraft step (" + step.messageType() + ") was dropped because no world was ready."
				);
			}
		}, DEFAULT_HOLD_MS);
		if (isActionable()) {
			scheduleRetry();
		}
	}

	/**
	 * Only held actions are failed here; held timed steps keep their own expiry.
	 */
	private void failHeldIfServerBridgeMissing() {
		if (!serverBridgeMissingPastGrace()) {
			return;
		}
		while (!heldActions.isEmpty()) {
			HeldAction action = heldActions.removeFirst();
			action.cancelExpiry();
			report(action.correlationId, action.capability, DispatchResult.ERROR, SERVER_BRIDGE_MISSING_MESSAGE);
		}
	}

	private boolean serverBridgeMissingPastGrace() {
		// For example, missing since 1000 and now 6000 gives 5000, which reaches the grace and
		// returns true.
		return serverBridgeMissingSinceMs >= 0
			&& scheduler.nowMs() - serverBridgeMissingSinceMs >= MISSING_SERVER_BRIDGE_GRACE_MS;
	}

	private void scheduleRetry() {
		if (retryTimer != null || stopped) {
			return;
		}
		retryTimer = scheduler.schedule(() -> {
			// Cleared before flush so flush can schedule the next retry; retries repeat every
			// second while forwarding keeps failing.
			retryTimer = null;
			flush();
		}, RETRY_DELAY_MS);
	}

	private void cancelRetry() {
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
	}

	/**
	 * A later report for the same id overwrites the stored one, for example QUEUED then ACCEPTED,
	 * without changing its eviction position.
	 */
	private void report(String correlationId, String capability, String status, String message) {
		DispatchResult result = new DispatchResult(correlationId, status, message, capability, false);
		if (!correlationId.isEmpty()) {
			outcomes.put(correlationId, result);
		}
		listener.onResult(result);
	}

	private static long clampHoldMs(long requestedHoldMs) {
		if (requestedHoldMs <= 0) {
			return DEFAULT_HOLD_MS;
		}
		return Math.min(requestedHoldMs, MAX_HOLD_MS);
	}

	/**
	 * Not static because the constructor reads the dispatcher's scheduler. Steps with delay 0 or
	 * less are immediate; the rest are delayed, each group keeping input order.
	 */
	private final class HeldAction {
		private final String correlationId;
		private final String capability;
		private final long receivedAtMs;
		private final long deadlineMs;
		private final Deque<DispatchStep> immediateSteps = new ArrayDeque<>();
		private final List<DispatchStep> delayedSteps = new ArrayList<>();
		/**
		 * Set only by hold; stays null for actions delivered on the fast path.
		 */
		private Cancellable expiry;

		private HeldAction(
			String correlationId,
			String capability,
			List<DispatchStep> steps,
			long deadlineMs
		) {
			this.correlationId = correlationId;
			this.capability = capability;
			this.receivedAtMs = scheduler.nowMs();
			this.deadlineMs = deadlineMs;
			for (DispatchStep step : steps) {
				if (step.delayMs() > 0) {
					delayedSteps.add(step);
				} else {
					immediateSteps.add(step);
				}
			}
		}

		private void cancelExpiry() {
			if (expiry != null) {
				expiry.cancel();
				expiry = null;
			}
		}
	}

	private static final class HeldStep {
		private final DispatchStep step;
		private Cancellable expiry;

		private HeldStep(DispatchStep step) {
			this.step = step;
		}

		private void cancelExpiry() {
			if (expiry != null) {
				expiry.cancel();
				expiry = null;
			}
		}
	}

	/** Clock and timer used by the dispatcher. */
	public interface Scheduler {
		long nowMs();
		Cancellable schedule(Runnable task, long delayMs);
	}

	public interface Cancellable {
		void cancel();
	}

	/**
	 * Throwing a RuntimeException means not ready; the dispatcher keeps the step and retries.
	 */
	public interface Forwarder {
		void forward(String payloadJson);
	}

	public interface Listener {
		/**
		 * Can be called more than once per id, for example QUEUED followed by a final status.
		 */
		void onResult(DispatchResult result);
		void onReadinessChanged();
		void onDelayedStepDropped(String messageType, String message);
	}
}
