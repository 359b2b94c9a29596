package com.brisalix.minecraft.common.network;

/**
 * Decides when the indicator status should be announced in chat. A status must
 * stay unchanged for 60 ticks before the first announcement in a world, and for
 * 100 ticks before a change of an already announced status is announced, so
 * brief flaps produce no announcement.
 */
public final class BridgeStatusAnnouncer {

    /** Ticks a status must hold before the first announcement in a world. */
    static final int JOIN_SETTLE_TICKS = 60;
    /** Ticks a changed status must hold before it replaces the announced one. */
    static final int CHANGE_SETTLE_TICKS = 100;

    /** The last status players were told about; null until one is announced in the current world. */
    private BridgeIndicatorStatus announced;
    private BridgeIndicatorStatus candidate;
    private int stableTicks;
    private boolean inWorld;

    /**
     * Feed one tick's evaluated status (or null while not in a world). Returns
     * the status that just crossed the announce threshold, or null when there
     * is nothing to announce this tick.
     */
    public BridgeIndicatorStatus tick(BridgeIndicatorStatus status) {
        if (status == null) {
            // Leaving the world: forget everything, so a rejoin re-announces
            // problems instead of assuming the previous session's state.
            inWorld = false;
            announced = null;
            candidate = null;
            stableTicks = 0;
            return null;
        }
        // The join tick itself counts: stableTicks ends it at 1, so a join announces on the 60th
        // identical tick.
        if (!inWorld) {
            inWorld = true;
            candidate = status;
            stableTicks = 0;
        }
        // A changed status starts at 0 and announces on its 101st consecutive tick.
        if (status != candidate) {
            candidate = status;
            stableTicks = 0;
        } else {
            stableTicks++;
        }
        // Until the first announcement, even a changed status needs only 60 ticks.
        int requiredTicks = announced == null ? JOIN_SETTLE_TICKS : CHANGE_SETTLE_TICKS;
        // A flap back to the announced status is never announced again.
        if (candidate != announced && stableTicks >= requiredTicks) {
            announced = candidate;
            return announced;
        }
        return null;
    }
}
