package com.brisalix.minecraft.common.network;

/**
 * The health of the Minecraft bridge chain as shown to players, evaluated from
 * whether the bridge runs, a browser source is connected and the server bridge
 * is available.
 */
public enum BridgeIndicatorStatus {
    CONNECTED(Level.OK, "Brisalix connected",
            "Brisalix is connected. Viewer actions will play in this world."),
    NOT_CONNECTED(Level.ERROR, "Brisalix not connected",
            "Brisalix isn't connected. Make sure the Minecraft feature is enabled in Brisalix and your browser source is open in OBS. If it still doesn't connect, try refreshing the browser source."),
    BRIDGE_OFFLINE(Level.ERROR, "Brisalix bridge offline",
            "The Brisalix bridge isn't running, so viewer actions can't reach the game. Run /blerpbridge auto to restart it."),
    /**
     * The only WARNING status: the local chain works, but this server can't play actions.
     */
    SERVER_MISSING_MOD(Level.WARNING, "Brisalix: server missing mod",
            "This server doesn't have the Brisalix mod installed, so viewer actions can't play here.");

    public enum Level { OK, WARNING, ERROR }

    private final Level level;
    private final String label;
    private final String announcement;

    BridgeIndicatorStatus(Level level, String label, String announcement) {
        this.level = level;
        this.label = label;
        this.announcement = announcement;
    }

    public Level level() { return level; }

    /** Short label for a status surface. */
    public String label() { return label; }

    /** The sentence shown when this status is announced in chat. */
    public String announcement() { return announcement; }

    /**
     * Checks follow the chain outward from the game, so the first broken link wins. With the
     * bridge down, BRIDGE_OFFLINE is reported even if the browser source is also disconnected.
     */
    public static BridgeIndicatorStatus evaluate(
            boolean bridgeRunning, boolean browserSourceConnected, boolean serverBridgeAvailable) {
        if (!bridgeRunning) return BRIDGE_OFFLINE;
        if (!browserSourceConnected) return NOT_CONNECTED;
        if (!serverBridgeAvailable) return SERVER_MISSING_MOD;
        return CONNECTED;
    }
}
