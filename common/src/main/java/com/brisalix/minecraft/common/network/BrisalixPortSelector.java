/*
 * Chooses the local port for the bridge server. A configured custom port is used as is or not at
 * all. Otherwise ports from the default upward are probed and the first that binds on the loopback
 * host wins. NO_PORT signals failure after an error is logged.
 */
package com.brisalix.minecraft.common.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.IntPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrisalixPortSelector {
    public static final String HOST = "127.0.0.1";
    public static final String PATH = "/brisalix";
    public static final int DEFAULT_PORT = 9123;
    public static final int RANGE_START = DEFAULT_PORT;
    /**
     * The range is inclusive, so eleven ports are tried: 9123 through 9133.
     */
    public static final int RANGE_END = DEFAULT_PORT + 10;
    public static final int NO_PORT = -1;

    private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");

    private BrisalixPortSelector() {
    }

    public static boolean isValidPort(int port) {
        return port >= 1 && port <= 65535;
    }

    public static int selectPort(BrisalixBridgeConfig config) {
        return selectPort(config, BrisalixPortSelector::isPortAvailable);
    }

    /**
     * The availability test is passed in, so the decision logic can run without binding real
     * sockets.
     */
    static int selectPort(BrisalixBridgeConfig config, IntPredicate isAvailable) {
        // A custom port never falls back to the automatic range. If it is invalid or busy, the
        // result is NO_PORT.
        if (config != null && config.useCustomPort()) {
            int customPort = config.customPort();
            if (!isValidPort(customPort)) {
                LOGGER.error(
                        "Brisalix bridge custom port {} is invalid. Set a port between 1 and 65535 in the in-game Brisalix settings.",
                        customPort
                );
                return NO_PORT;
            }
            if (isAvailable.test(customPort)) {
                return customPort;
            }
            LOGGER.error(
                    "Brisalix bridge custom port {} is already in use. Close whatever is using it, pick a different custom port in the in-game Brisalix settings, or switch back to automatic — then set the same port in Brisalix.",
                    customPort
            );
            return NO_PORT;
        }

        // The lowest free port wins. If only 9125 is free, 9123 and 9124 are probed first and 9125
        // is returned.
        for (int port = RANGE_START; port <= RANGE_END; port++) {
            if (isAvailable.test(port)) {
                return port;
            }
        }

        LOGGER.error(
                "All Brisalix bridge ports ({}-{}) are in use. Open the in-game Brisalix settings to choose a custom port, then set the same port in Brisalix.",
                RANGE_START,
                RANGE_END
        );
        return NO_PORT;
    }

    /**
     * The probe binds to the same loopback host the server uses, then releases the socket when the
     * try block closes it.
     */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            // SO_REUSEADDR lets the probe succeed on a port whose previous socket is still in
            // TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(HOST, port));
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
