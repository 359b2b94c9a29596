package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.common.bridge.RuntimeBridgeInfo;
import com.brisalix.minecraft.common.network.BrisalixBridgeConfig;
import com.brisalix.minecraft.common.network.BrisalixPortSelector;
import com.brisalix.minecraft.common.network.BrisalixWebSocketServer;
import com.brisalix.minecraft.common.network.BridgeIndicatorStatus;
import com.brisalix.minecraft.common.network.BridgeStatusAnnouncer;
import com.brisalix.minecraft.fabric.BrisalixFabricMod;
import com.brisalix.minecraft.fabric.FabricVersionShim;
import com.brisalix.minecraft.fabric.network.BrisalixFlippedEntitiesPayload;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;

/**
 * Fabric client entrypoint. Owns the local WebSocket transport lifecycle: it starts the
 * server at client initialization, re-binds it when the port mode changes, restarts it
 * after failures, and reports world/server-bridge readiness and the connection indicator.
 */
@Environment(EnvType.CLIENT)
public final class BrisalixFabricClient implements ClientModInitializer {
    /**
     * This is the longest time startWebSocketServer blocks, while holding the lock, waiting for
     * the bind to finish.
     */
    private static final long STARTUP_TIMEOUT_MS = 3_000L;
    private static final int SHUTDOWN_TIMEOUT_MS = 1_000;
    private static final long RESTART_DELAY_SECONDS = 2L;
    /**
     * After 5 consecutive failures auto-restart stops until a settings change resets the counter,
     * for example /blerpbridge auto.
     */
    private static final int MAX_RESTART_ATTEMPTS = 5;

    private static BrisalixFabricClient instance;

    private final Path configDir = FabricLoader.getInstance().getConfigDir();
    private final FabricClientBridge clientBridge = new FabricClientBridge();
    private final BridgeStatusAnnouncer statusAnnouncer = new BridgeStatusAnnouncer();
    private KeyMapping toggleIndicatorKey;

    /** Guarded by {@code this}. */
    private BrisalixBridgeConfig bridgeConfig = new BrisalixBridgeConfig();
    /** Guarded by {@code this}. */
    private BrisalixWebSocketServer webSocketServer;
    /** Bound port of the running server; -1 while no server is running. Guarded by {@code this}. */
    private int activePort = -1;
    /** Consecutive auto-restart attempts after failures. Guarded by {@code this}. */
    private int restartAttempts;
    /**
     * Once set this is never cleared, so no start or restart happens after shutdown begins.
     */
    private boolean clientStopping;
    /**
     * These cache the last readiness sent to the server, so an update is pushed only when a value
     * changes.
     */
    private boolean lastWorldLoaded;
    private boolean lastServerBridgeAvailable;

    public static BrisalixFabricClient getInstance() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        // The instance must be set before commands are registered, because every command handler
        // reads getInstance().
        instance = this;
        bridgeConfig = BrisalixBridgeConfig.load(configDir);
        startWebSocketServer("client initialization");

        BrisalixClientCommands.register();
        FabricHudBridge.registerIndicator();
        toggleIndicatorKey = FabricHudBridge.registerToggleIndicatorKey();
        FabricHudBridge.registerPauseMenuButton();

        ClientPlayNetworking.registerGlobalReceiver(BrisalixFlippedEntitiesPayload.ID, (payload, context) ->
                context.client().execute(() -> BrisalixFlippedEntityTracker.update(payload.entityIds())));
        ClientTickEvents.END_CLIENT_TICK.register(client -> onClientTick());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> refreshReadiness());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            BrisalixFlippedEntityTracker.clear();
            // On disconnect the server is told there is no world and no server bridge.
            pushReadiness(false, false);
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            BrisalixFlippedEntityTracker.clear();
            stopForShutdown();
        });
        // Fallback for exits that skip CLIENT_STOPPING.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopForShutdown));
    }

    /** The active bridge settings (a defensive copy; mutate only through the methods below). */
    public synchronized BrisalixBridgeConfig getBridgeConfig() {
        return bridgeConfig.copy();
    }

    /** The port the transport is listening on, or -1 when no server is running. */
    public synchronized int getActivePort() {
        return activePort;
    }

    /** Whether the WebSocket transport is currently running. */
    public synchronized boolean isBridgeRunning() {
        return webSocketServer != null;
    }

    /**
     * Persists new bridge settings and re-binds the transport. The returned flag reports
     * whether the transport is running afterwards.
     */
    public synchronized boolean applyBridgeConfig(BrisalixBridgeConfig newConfig) {
        // The config is changed on a copy and then swapped in, so copies handed out earlier by
        // getBridgeConfig are never altered.
        BrisalixBridgeConfig updated = bridgeConfig.copy();
        // Indicator preferences are owned by their own setters; this call changes only
        // the port mode.
        updated.setUseCustomPort(newConfig.useCustomPort());
        updated.setCustomPort(newConfig.customPort());
        bridgeConfig = updated;
        bridgeConfig.save(configDir);
        // A manual change clears the failure count, so auto-restart gets a full set of attempts
        // again.
        restartAttempts = 0;
        // The server must stop before the new start, because startWebSocketServer skips when a
        // server still exists.
        stopWebSocketServer();
        startWebSocketServer("in-game settings change");
        // Returns false when no port was free or the bind failed; in the bind-failure case a retry
        // may already be scheduled.
        return isBridgeRunning();
    }

    /**
     * Updates the connection-overlay preferences and persists them.
     */
    public synchronized boolean setIndicatorOptions(boolean showIndicator, boolean announceStatus) {
        bridgeConfig.setShowIndicator(showIndicator);
        bridgeConfig.setAnnounceStatus(announceStatus);
        return bridgeConfig.save(configDir);
    }

    /** Flips indicator visibility from the key binding and reports it on the action bar. */
    private void toggleIndicator() {
        final boolean shown;
        synchronized (this) {
            shown = !bridgeConfig.showIndicator();
            bridgeConfig.setShowIndicator(shown);
            bridgeConfig.save(configDir);
        }
        FabricHudBridge.showActionBarMessage(BrisalixStatusIndicator.toggleMessage(shown));
    }

    private void onClientTick() {
        while (toggleIndicatorKey != null && toggleIndicatorKey.consumeClick()) {
            toggleIndicator();
        }

        boolean worldLoaded = clientBridge.hasActiveWorld();
        // Commands can be forwarded only while a world is loaded.
        boolean serverBridgeAvailable = worldLoaded && clientBridge.canForwardCommands();
        pushReadiness(worldLoaded, serverBridgeAvailable);

        // With no world loaded the status is null, which hides the indicator and is passed to the
        // announcer as null.
        BridgeIndicatorStatus status = worldLoaded ? evaluateStatus(serverBridgeAvailable) : null;
        final boolean showIndicator;
        final boolean announceStatus;
        synchronized (this) {
            showIndicator = bridgeConfig.showIndicator();
            announceStatus = bridgeConfig.announceStatus();
        }
        BrisalixStatusIndicator.show(showIndicator ? status : null);

        // Independent of the overlay: the chat message can still report status changes
        // while the overlay is hidden.
        BridgeIndicatorStatus announcement = statusAnnouncer.tick(status);
        if (announcement != null && announceStatus) {
            FabricHudBridge.showChatMessage(BrisalixStatusIndicator.chatMessage(announcement));
        }
    }

    public BridgeIndicatorStatus currentStatus() {
        return clientBridge.hasActiveWorld() ? evaluateStatus(clientBridge.canForwardCommands()) : null;
    }

    private synchronized BridgeIndicatorStatus evaluateStatus(boolean serverBridgeAvailable) {
        return BridgeIndicatorStatus.evaluate(
                webSocketServer != null,
                webSocketServer != null && webSocketServer.hasBrowserSource(),
                serverBridgeAvailable);
    }

    /** Re-evaluates and pushes readiness immediately rather than waiting for the next tick. */
    private void refreshReadiness() {
        boolean worldLoaded = clientBridge.hasActiveWorld();
        pushReadiness(worldLoaded, worldLoaded && clientBridge.canForwardCommands());
    }

    private synchronized void pushReadiness(boolean worldLoaded, boolean serverBridgeAvailable) {
        // Without a server there is nothing to update; the cache is reset when a new server
        // starts.
        if (webSocketServer == null
                || (worldLoaded == lastWorldLoaded && serverBridgeAvailable == lastServerBridgeAvailable)) {
            return;
        }
        lastWorldLoaded = worldLoaded;
        lastServerBridgeAvailable = serverBridgeAvailable;
        webSocketServer.updateReadiness(worldLoaded, serverBridgeAvailable);
    }

    private synchronized void startWebSocketServer(String reason) {
        if (webSocketServer != null || clientStopping) {
            BrisalixFabricMod.LOGGER.info(
                    "Brisalix WebSocket transport already exists or client is stopping; skipping start request from {}.",
                    reason);
            return;
        }
        // Returns -1 when the configured mode has no free port; in that case no restart is
        // scheduled.
        int port = BrisalixPortSelector.selectPort(bridgeConfig);
        if (port == BrisalixPortSelector.NO_PORT) {
            // No usable port for the configured mode.
            activePort = -1;
            return;
        }
        BrisalixWebSocketServer server;
        try {
            RuntimeBridgeInfo runtimeInfo = new RuntimeBridgeInfo(
                    "local-fabric-client",
                    "fabric-client-mod",
                    FabricLoader.getInstance().getModContainer("minecraft")
                            .map(container -> container.getMetadata().getVersion().getFriendlyString())
                            .orElse("unknown"),
                    FabricLoader.getInstance().getModContainer("brisalix-minecraft")
                            .map(container -> container.getMetadata().getVersion().getFriendlyString())
                            .orElse("dev"),
                    "Local Fabric Client",
                    FabricVersionShim.INSTANCE.minecraftCapabilities());
            server = new BrisalixWebSocketServer(
                    new InetSocketAddress("127.0.0.1", port),
                    clientBridge,
                    runtimeInfo,
                    this::onUnexpectedStop);
            // Reusing the address allows a quick re-bind to a port that the previous server just
            // released.
            server.setReuseAddr(true);
            server.start();
        } catch (Exception exception) {
            BrisalixFabricMod.LOGGER.error(
                    "Failed to start Brisalix WebSocket transport: {}",
                    exception.getMessage(),
                    exception);
            activePort = -1;
            scheduleRestart("start failure");
            return;
        }
        if (!server.awaitStarted(STARTUP_TIMEOUT_MS)) {
            BrisalixFabricMod.LOGGER.error(
                    "Brisalix WebSocket transport could not listen on {}:{}.",
                    "127.0.0.1",
                    port);
            // The server that failed to bind is shut down so it does not linger before the retry.
            shutdownQuietly(server);
            activePort = -1;
            scheduleRestart("bind failure");
            return;
        }
        webSocketServer = server;
        activePort = port;
        restartAttempts = 0;
        // A fresh server starts with readiness false/false; reset the cache so the next
        // tick pushes the current state to it.
        lastWorldLoaded = false;
        lastServerBridgeAvailable = false;
        // The event sink is registered only after the bind succeeds, so events never go to a
        // server that did not start.
        BrisalixFabricMod.registerTransportEventSink(server);
        BrisalixFabricMod.LOGGER.info("Brisalix Minecraft Integration ready. WebSocket on {}:{}.", "127.0.0.1", port);
    }

    private synchronized void stopWebSocketServer() {
        if (webSocketServer == null) {
            return;
        }
        BrisalixWebSocketServer server = webSocketServer;
        // The reference is cleared before shutdown, so onUnexpectedStop sees a different server
        // and ignores the stop.
        webSocketServer = null;
        activePort = -1;
        BrisalixFabricMod.clearTransportEventSink(server);
        shutdownQuietly(server);
        BrisalixFabricMod.LOGGER.info("Brisalix WebSocket server stopped.");
    }

    /** Deterministic shutdown: called from CLIENT_STOPPING and the JVM shutdown hook. */
    private synchronized void stopForShutdown() {
        // The flag is set first, so any restart that is already pending or scheduled later turns
        // into a no-op.
        clientStopping = true;
        stopWebSocketServer();
    }

    /**
     * Reacts to a server that stopped on its own rather than through an intentional
     * {@link #stopWebSocketServer} call (which detaches the reference first, making this
     * a no-op).
     */
    private synchronized void onUnexpectedStop(BrisalixWebSocketServer server) {
        // Stops from servers that were replaced or stopped on purpose are ignored.
        if (webSocketServer != server) {
            return;
        }
        BrisalixFabricMod.LOGGER.error("Brisalix WebSocket transport crashed; restarting it.");
        BrisalixFabricMod.clearTransportEventSink(server);
        webSocketServer = null;
        activePort = -1;
        scheduleRestart("unexpected stop");
    }

    private synchronized void scheduleRestart(String reason) {
        if (clientStopping) {
            return;
        }
        if (restartAttempts >= MAX_RESTART_ATTEMPTS) {
            BrisalixFabricMod.LOGGER.error(
                    "Brisalix WebSocket transport failed {} times in a row; giving up. Run /blerpbridge auto to try again.",
                    restartAttempts);
            return;
        }
        restartAttempts++;
        // Brief backoff before retrying.
        CompletableFuture.delayedExecutor(RESTART_DELAY_SECONDS, TimeUnit.SECONDS)
                .execute(() -> startWebSocketServer("restart after " + reason));
    }

    private static void shutdownQuietly(BrisalixWebSocketServer server) {
        try {
            server.shutdown(SHUTDOWN_TIMEOUT_MS);
        } catch (InterruptedException exception) {
            BrisalixFabricMod.LOGGER.error("WebSocket shutdown interrupted: {}", exception.getMessage());
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
