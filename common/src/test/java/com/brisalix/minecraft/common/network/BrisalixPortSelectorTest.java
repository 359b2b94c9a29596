/*
 * Tests BrisalixPortSelector.selectPort, which picks a port from a config and a freeness
 * predicate. With a custom port enabled, it returns that port only if the port is valid and free,
 * and NO_PORT otherwise. With custom off or no config, it scans from RANGE_START to RANGE_END in
 * order and returns the first free port.
 */
package com.brisalix.minecraft.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class BrisalixPortSelectorTest {

    @Test
    void customPortIsUsedOnlyWhenValidAndFree() {
        BrisalixBridgeConfig config = new BrisalixBridgeConfig(true, 5000);
        assertEquals(5000, BrisalixPortSelector.selectPort(config, port -> true));
        // Busy custom port does not fall back to the automatic range.
        assertEquals(BrisalixPortSelector.NO_PORT, BrisalixPortSelector.selectPort(config, port -> port != 5000));
        // Ports 0 and 65536 are each rejected with NO_PORT even though the predicate calls
        // everything free.
        for (int invalid : new int[] {0, 65536}) {
            assertEquals(BrisalixPortSelector.NO_PORT,
                    BrisalixPortSelector.selectPort(new BrisalixBridgeConfig(true, invalid), port -> true));
        }
    }

    @Test
    void automaticRangePicksFirstFreePort() {
        int start = BrisalixPortSelector.RANGE_START;
        int end = BrisalixPortSelector.RANGE_END;
        BrisalixBridgeConfig auto = new BrisalixBridgeConfig(false, 5000);
        assertEquals(start + 2, BrisalixPortSelector.selectPort(auto, port -> port >= start + 2));
        // A null config is treated as automatic mode.
        assertEquals(end, BrisalixPortSelector.selectPort(null, port -> port == end));

        List<Integer> tried = new ArrayList<>();
        // tried.add returns true for each new port, so the negated predicate reports every port
        // busy while recording the order tried. The list must then hold every port from start to
        // end exactly once, ascending.
        assertEquals(BrisalixPortSelector.NO_PORT, BrisalixPortSelector.selectPort(auto, port -> !tried.add(port)));
        assertEquals(IntStream.rangeClosed(start, end).boxed().toList(), tried);
    }
}
