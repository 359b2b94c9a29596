/*
 * Tests BridgeStatusAnnouncer, a debouncer fed one BridgeIndicatorStatus per tick. It returns a
 * status only once that status has held long enough, and returns null otherwise. The first status
 * after joining waits JOIN_SETTLE_TICKS and later changes wait CHANGE_SETTLE_TICKS. Short flaps,
 * and a return to the status already announced, produce nothing. A null tick resets it, so a
 * rejoin is announced again. evaluate is also checked to name the first failing link.
 */
package com.brisalix.minecraft.common.network;

import static com.brisalix.minecraft.common.network.BridgeIndicatorStatus.BRIDGE_OFFLINE;
import static com.brisalix.minecraft.common.network.BridgeIndicatorStatus.CONNECTED;
import static com.brisalix.minecraft.common.network.BridgeIndicatorStatus.NOT_CONNECTED;
import static com.brisalix.minecraft.common.network.BridgeIndicatorStatus.SERVER_MISSING_MOD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BridgeStatusAnnouncerTest {
    /**
     * JUnit Jupiter builds a new test instance per test method by default, so each test starts
     * with a fresh announcer.
     */
    private final BridgeStatusAnnouncer announcer = new BridgeStatusAnnouncer();

    /** Feeds status until it is announced; returns the number of ticks fed (the settle time). */
    private int ticksUntilAnnounced(BridgeIndicatorStatus status) {
        // The 1000-tick cap turns a status that never settles into a failure instead of an endless
        // loop.
        for (int ticks = 1; ticks <= 1_000; ticks++) {
            BridgeIndicatorStatus announced = announcer.tick(status);
            if (announced != null) {
                // An announcement must echo the status being fed, not an older one.
                assertEquals(status, announced);
                return ticks;
            }
        }
        throw new AssertionError(status + " was never announced");
    }

    private void feedSilently(BridgeIndicatorStatus status, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Every tick must return null, and any announcement fails the test.
            assertNull(announcer.tick(status));
        }
    }

    /** Settle time within one tick of the threshold, however the first tick is counted. */
    private static void assertSettle(int threshold, int ticks) {
        // Either count is accepted, so the check holds whether the tick that starts the wait
        // counts as the first or not.
        assertTrue(ticks == threshold || ticks == threshold + 1, "settled after " + ticks + " ticks");
    }

    @Test
    void firstAnnouncementThenChangeAfterTheirSettleTimes() {
        assertSettle(BridgeStatusAnnouncer.JOIN_SETTLE_TICKS, ticksUntilAnnounced(NOT_CONNECTED));
        // Another 200 ticks of the status already announced stay silent before the change is fed.
        feedSilently(NOT_CONNECTED, 200);
        assertSettle(BridgeStatusAnnouncer.CHANGE_SETTLE_TICKS, ticksUntilAnnounced(CONNECTED));
    }

    @Test
    void flapsAnnounceNothing() {
        for (int i = 0; i < 10; i++) {
            // Each run of NOT_CONNECTED stops 5 ticks short of settling, and one
            // SERVER_MISSING_MOD tick breaks it. Ten rounds prove the wait restarts on every
            // change instead of adding up.
            feedSilently(NOT_CONNECTED, BridgeStatusAnnouncer.JOIN_SETTLE_TICKS - 5);
            feedSilently(SERVER_MISSING_MOD, 1);
        }
        // Once the join settles, the same flap pattern is repeated against CHANGE_SETTLE_TICKS.
        ticksUntilAnnounced(CONNECTED);
        for (int i = 0; i < 10; i++) {
            feedSilently(NOT_CONNECTED, BridgeStatusAnnouncer.CHANGE_SETTLE_TICKS - 5);
            feedSilently(CONNECTED, 1);
        }
        // Returning to the announced status is not news.
        feedSilently(CONNECTED, 500);
    }

    @Test
    void leavingTheWorldResetsSoRejoinReannounces() {
        ticksUntilAnnounced(CONNECTED);
        // A null tick stands for having no world and announces nothing itself.
        assertNull(announcer.tick(null));
        assertSettle(BridgeStatusAnnouncer.JOIN_SETTLE_TICKS, ticksUntilAnnounced(CONNECTED));
    }

    @Test
    void evaluateReportsTheFirstBrokenLink() {
        // The three flags are checked in order and the first false one decides. A false first flag
        // gives BRIDGE_OFFLINE whatever follows. A false second flag gives NOT_CONNECTED even when
        // the third is also false. All true gives CONNECTED.
        assertEquals(BRIDGE_OFFLINE, BridgeIndicatorStatus.evaluate(false, true, true));
        assertEquals(NOT_CONNECTED, BridgeIndicatorStatus.evaluate(true, false, false));
        assertEquals(SERVER_MISSING_MOD, BridgeIndicatorStatus.evaluate(true, true, false));
        assertEquals(CONNECTED, BridgeIndicatorStatus.evaluate(true, true, true));
    }
}
