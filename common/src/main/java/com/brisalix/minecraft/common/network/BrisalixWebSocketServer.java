/*
 * Runs the local WebSocket endpoint that browser sources connect to, and turns their JSON messages
 * into work for a BrisalixActionDispatcher. Library callbacks parse each message and then queue it
 * on one daemon dispatch thread, where handleMessage answers hellos and pings and compiles execute
 * requests into DispatchSteps for the dispatcher. Every call this class makes into the dispatcher
 * goes through that thread, and the same executor also runs the dispatcher's delayed steps. The
 * dispatcher reports results and readiness changes through DispatchListener, which broadcasts them
 * to all clients. The started future and the stopRequested flag are shared with stop, which tells
 * a deliberate shutdown apart from an unexpected one.
 */
package com.brisalix.minecraft.common.network;

import com.brisalix.minecraft.common.bridge.IClientBridge;
import com.brisalix.minecraft.common.bridge.RuntimeBridgeInfo;
import com.brisalix.minecraft.common.delivery.BrisalixActionDispatcher;
import com.brisalix.minecraft.common.delivery.DispatchResult;
import com.brisalix.minecraft.common.delivery.DispatchStep;
import com.brisalix.minecraft.common.payload.BrisalixPayload;
import com.brisalix.minecraft.common.protocol.BrisalixExecuteCompiler;
import com.brisalix.minecraft.common.protocol.MinecraftBridgeProtocol;
import com.brisalix.minecraft.common.transport.TransportEventSink;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrisalixWebSocketServer extends WebSocketServer implements TransportEventSink {
    private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");
    /**
     * A browser source counts as connected only once it has been registered for at least this many
     * milliseconds.
     */
    private static final long BROWSER_SOURCE_SETTLE_MS = 1_000L;

    private final RuntimeBridgeInfo runtimeInfo;
    private final Consumer<BrisalixWebSocketServer> onUnexpectedStop;
    /**
     * This single-thread executor runs every dispatcher call in order and also holds the delayed
     * steps scheduled through DispatchScheduler.
     */
    private final ScheduledThreadPoolExecutor dispatchExecutor = createDispatchExecutor();
    private final BrisalixActionDispatcher dispatcher;
    /**
     * onStart completes this with true, and a server-level error or an unexpected stop completes
     * it with false; whichever completion comes first is the one that sticks.
     */
    private final CompletableFuture<Boolean> started = new CompletableFuture<>();
    /**
     * Maps each connection that sent browser_source_hello to the System.nanoTime value of its
     * first hello.
     */
    private final Map<WebSocket, Long> browserSources = new ConcurrentHashMap<>();
    /**
     * shutdown sets this before stopping, so stop's compareAndSet fails and the stop is not
     * treated as unexpected.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean();

    public BrisalixWebSocketServer(
            InetSocketAddress address,
            IClientBridge clientBridge,
            RuntimeBridgeInfo runtimeInfo,
            Consumer<BrisalixWebSocketServer> onUnexpectedStop
    ) {
        super(address);
        this.runtimeInfo = runtimeInfo;
        this.onUnexpectedStop = onUnexpectedStop;
        // The dispatcher receives a scheduler backed by dispatchExecutor, the client bridge's
        // command forwarder, and a listener that broadcasts to every client.
        this.dispatcher = new BrisalixActionDispatcher(
                new DispatchScheduler(),
                clientBridge::forwardCommands,
                new DispatchListener()
        );
    }

    public void updateReadiness(boolean worldLoaded, boolean serverBridgeAvailable) {
        // Readiness updates are queued on the dispatch thread, so they are ordered with the
        // execute requests already waiting there.
        runOnDispatchThread(() -> dispatcher.updateReadiness(worldLoaded, serverBridgeAvailable));
    }

    public boolean hasBrowserSource() {
        // Any entry registered at or before the cutoff has settled; for example, one registered
        // 0.4 s ago is not counted yet, while one registered 1.2 s ago is.
        long cutoff = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(BROWSER_SOURCE_SETTLE_MS);
        boolean connected = false;
        for (Map.Entry<WebSocket, Long> entry : browserSources.entrySet()) {
            if (!entry.getKey().isOpen()) {
                // Closed connections are pruned while iterating, which ConcurrentHashMap's weakly
                // consistent iterators allow without error.
                browserSources.remove(entry.getKey());
                continue;
            }
            if (entry.getValue() <= cutoff) {
                connected = true;
            }
        }
        return connected;
    }

    public boolean awaitStarted(long timeoutMs) {
        try {
            // Returns false on timeout or exceptional completion; on interrupt it also restores
            // the thread's interrupt flag before returning false.
            return started.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException ignored) {
            return false;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void shutdown(int timeoutMs) throws InterruptedException {
        // The flag must be set before stop runs, otherwise the unexpected-stop callback would fire
        // for a requested shutdown.
        stopRequested.set(true);
        stop(timeoutMs);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        LOGGER.info("Brisalix client connected from {}", conn.getRemoteSocketAddress());
        // A new connection gets a hello and a state message at once, but it only enters
        // browserSources after it sends browser_source_hello.
        runOnDispatchThread(() -> {
            sendHello(conn);
            send(conn, stateMessage(null));
        });
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Removing the entry here means hasBrowserSource stops counting the connection
        // immediately, without waiting for its own pruning.
        browserSources.remove(conn);
        LOGGER.info("Brisalix client disconnected. code={}, reason='{}', remote={}", code, reason, remote);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        LOGGER.debug("Received Brisalix payload: {}", redactBridgeMessageForLog(message));

        final JsonObject envelope;
        try {
            // Parsing happens on the library's thread. Valid JSON that is not an object, such as
            // an array, throws here too and is handled as malformed.
            envelope = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException ignored) {
            LOGGER.warn("Ignoring malformed bridge message.");
            // Malformed input is answered directly to the sender with an empty correlationId,
            // bypassing the dispatcher.
            send(conn, resultMessage(new DispatchResult(
                    "", "error", "Malformed payload received by Minecraft mod.", "", false
            )));
            return;
        }

        runOnDispatchThread(() -> handleMessage(conn, envelope));
    }

    @Override
    public void onError(WebSocket conn, Exception exception) {
        LOGGER.error("WebSocket error: {}", exception.getMessage(), exception);
        // A null connection marks a server-level failure such as a failed bind, so awaitStarted
        // returns false instead of waiting out its timeout.
        if (conn == null) {
            started.complete(false);
        }
    }

    @Override
    public void onStart() {
        LOGGER.info("Brisalix WebSocket server listening on port {}", getPort());
        started.complete(true);
    }

    /** Sends a server log event to all connected Brisalix clients. */
    @Override
    public void broadcastEvent(String level, String message) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "server_log");
        payload.addProperty("level", level);
        payload.addProperty("message", message);
        broadcast(payload.toString());
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        // compareAndSet succeeds only when shutdown has not already set the flag, so this is the
        // check that decides whether the stop was unexpected.
        boolean unexpected = stopRequested.compareAndSet(false, true);
        // dispatcher.stop is queued before executor shutdown, so it still runs. Pending delayed
        // steps are discarded because of the executor's shutdown policy.
        runOnDispatchThread(dispatcher::stop);
        dispatchExecutor.shutdown();
        try {
            // The wait is at least 250 ms; for example, a timeout of 0 waits 250 ms before forcing
            // the executor down.
            if (!dispatchExecutor.awaitTermination(Math.max(timeout, 250), TimeUnit.MILLISECONDS)) {
                dispatchExecutor.shutdownNow();
            }
        } catch (InterruptedException ignored) {
            dispatchExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // Connections are closed only after the dispatch thread has drained or been forced down.
        super.stop(timeout, closeMessage);
        if (unexpected) {
            LOGGER.error("Brisalix WebSocket server stopped unexpectedly: {}", closeMessage);
            started.complete(false);
            // The callback runs on the common pool, so stop returns without waiting for it.
            CompletableFuture.runAsync(() -> onUnexpectedStop.accept(this));
        }
    }

    private void handleMessage(WebSocket conn, JsonObject envelope) {
        String type = getOptionalString(envelope, "type");
        LOGGER.info(
                "Received Brisalix message. type={}, messageType={}, correlationId={}, commandCount={}",
                type,
                getOptionalString(envelope, "messageType"),
                getOptionalString(envelope, "correlationId"),
                countCommands(envelope)
        );

        // getOptionalString never returns null, so this String switch cannot throw on a missing
        // type; a missing type is "" and falls to default.
        switch (type) {
            case "browser_source_hello" -> {
                // Remember when this browser source first identified itself;
                // hasBrowserSource() only counts it once the settle period has passed.
                browserSources.putIfAbsent(conn, System.nanoTime());
                sendHello(conn);
                send(conn, stateMessage(null));
            }
            // The nonce is echoed back only when non-empty, which lets the client match this state
            // reply to its ping.
            case "ping" -> send(conn, stateMessage(getOptionalString(envelope, "nonce")));
            case "execute" -> handleExecute(envelope);
            default -> {
                LOGGER.warn("Rejecting unsupported Brisalix bridge message type '{}'.", type);
                send(conn, resultMessage(new DispatchResult(
                        getOptionalString(envelope, "correlationId"),
                        "error",
                        "Unsupported bridge message type '" + type + "'.",
                        getOptionalString(envelope, "messageType"),
                        false
                )));
            }
        }
    }

    private void handleExecute(JsonObject envelope) {
        String correlationId = getOptionalString(envelope, "correlationId");
        String messageType = getOptionalString(envelope, "messageType");
        // A missing or non-object data field becomes an empty object, so compilation always
        // receives an object.
        JsonObject data = envelope.has("data") && envelope.get("data").isJsonObject()
                ? envelope.getAsJsonObject("data") : new JsonObject();
        // A missing, negative or non-numeric holdMs becomes null and then 0 when submitted.
        Long holdMs = getNonNegativeLong(envelope, "holdMs");
        LOGGER.info(
                "Handling Brisalix execute request. correlationId={}, messageType={}, dataKeys={}, commandCount={}",
                correlationId,
                messageType,
                data.keySet(),
                countCommands(envelope)
        );

        List<DispatchStep> steps = compileSteps(messageType, data);
        // A null result means the request is invalid; an empty list still goes to the dispatcher
        // as a submission with no commands.
        if (steps == null) {
            LOGGER.warn("Brisalix execute request was invalid. correlationId={}, messageType={}", correlationId, messageType);
            dispatcher.reject(correlationId, messageType, "Unsupported or invalid Minecraft action.");
            return;
        }
        dispatcher.submit(correlationId, messageType, steps, holdMs == null ? 0 : holdMs);
    }

    /**
     * Compiles an execute request into dispatch steps. Returns null when the request is invalid
     * and an empty list when it compiles to no commands.
     */
    private List<DispatchStep> compileSteps(String messageType, JsonObject data) {
        List<DispatchStep> scheduled = compileScheduledComposite(messageType, data);
        // An empty list from the composite path marks an invalid operation and is turned into
        // null, so the request is rejected rather than submitted.
        if (scheduled != null) return scheduled.isEmpty() ? null : scheduled;
        // A request that is not a delayed sequence is compiled as a whole into one payload.
        JsonObject payload = BrisalixExecuteCompiler.compile(messageType, data, runtimeInfo.minecraftCapabilities());
        if (payload == null) {
            return null;
        }
        BrisalixPayload parsed = BrisalixPayload.fromJson(payload.toString());
        // A compiled payload with no commands yields an empty list; otherwise it yields one step
        // with zero delay.
        return parsed == null || parsed.getCommands() == null || parsed.getCommands().length == 0
                ? List.of()
                : List.of(new DispatchStep(0, messageType, payload.toString()));
    }

    /**
     * Returns non-null only when a sequence composite has at least one positive delay, including
     * an unfreeze operation's seconds. An empty list marks an invalid operation.
     */
    private List<DispatchStep> compileScheduledComposite(String messageType, JsonObject data) {
        // Only sequence composites with an operations array are considered; null sends the caller
        // to whole-request compilation.
        if (!"minecraft.composite.sequence".equals(messageType)
                || !data.has("operations") || !data.get("operations").isJsonArray()) return null;
        boolean hasDelay = false;
        boolean invalid = false;
        List<DispatchStep> steps = new ArrayList<>();
        for (JsonElement opElement : data.getAsJsonArray("operations")) {
            // An invalid operation does not stop the loop, so hasDelay is still computed; with no
            // delay anywhere the composite falls back to whole-request compilation.
            if (!opElement.isJsonObject()) { invalid = true; continue; }
            JsonObject op = opElement.getAsJsonObject();
            String opMessageType = getOptionalString(op, "messageType");
            // Operations inherit the composite's fields that they don't set themselves.
            JsonObject opData = op.has("data") && op.get("data").isJsonObject()
                    ? op.getAsJsonObject("data").deepCopy() : new JsonObject();
            for (String key : data.keySet()) {
                if (!"operations".equals(key) && !opData.has(key)) {
                    opData.add(key, data.get(key));
                }
            }
            Long delayMs = getCompositeOperationDelayMs(op, opData, data);
            JsonObject childPayload = BrisalixExecuteCompiler.compile(
                    opMessageType, opData, runtimeInfo.minecraftCapabilities());
            // A bad delay or an operation the compiler rejects marks the whole sequence invalid.
            if (delayMs == null || childPayload == null) { invalid = true; continue; }
            if (delayMs > 0) hasDelay = true;
            steps.add(new DispatchStep(delayMs, opMessageType, childPayload.toString()));
        }
        // A positive delay with any invalid operation gives an empty list; a positive delay
        // otherwise gives the steps; no positive delay gives null.
        return hasDelay ? (invalid ? List.of() : steps) : null;
    }

    private void sendHello(WebSocket conn) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "hello");
        payload.addProperty("service", "brisalix-minecraft");
        payload.addProperty("protocolVersion", MinecraftBridgeProtocol.PROTOCOL_VERSION);
        // Identity and version fields come from runtimeInfo, and capabilities come from the
        // protocol class.
        payload.addProperty("bridgeId", runtimeInfo.bridgeId());
        payload.addProperty("bridgeKind", runtimeInfo.bridgeKind());
        payload.addProperty("minecraftVersion", runtimeInfo.minecraftVersion());
        payload.addProperty("runtimeVersion", runtimeInfo.runtimeVersion());
        payload.addProperty("serverName", runtimeInfo.serverName());
        payload.add("capabilities", MinecraftBridgeProtocol.capabilities());
        LOGGER.info("Sending Brisalix bridge hello. bridgeId={}, bridgeKind={}", runtimeInfo.bridgeId(), runtimeInfo.bridgeKind());
        send(conn, payload.toString());
    }

    private String stateMessage(String nonce) {
        String unavailableReason = dispatcher.unavailableReason();

        JsonObject payload = new JsonObject();
        payload.addProperty("type", "state");
        payload.addProperty("bridgeId", runtimeInfo.bridgeId());
        // connected is always true, since a reply can only reach a client that is connected;
        // actionable and the readiness fields come from the dispatcher.
        payload.addProperty("connected", true);
        payload.addProperty("actionable", dispatcher.isActionable());
        payload.addProperty("worldLoaded", dispatcher.worldLoaded());
        payload.addProperty("serverBridgeAvailable", dispatcher.serverBridgeAvailable());
        payload.addProperty("heldActions", dispatcher.heldActionCount());
        payload.addProperty("bridgeKind", runtimeInfo.bridgeKind());
        payload.addProperty("minecraftVersion", runtimeInfo.minecraftVersion());
        payload.addProperty("runtimeVersion", runtimeInfo.runtimeVersion());
        payload.addProperty("protocolVersion", MinecraftBridgeProtocol.PROTOCOL_VERSION);
        // lastError is added only when the dispatcher reports a reason for being unavailable.
        if (unavailableReason != null) payload.addProperty("lastError", unavailableReason);
        if (nonce != null && !nonce.isEmpty()) {
            payload.addProperty("nonce", nonce);
        }
        payload.add("capabilities", MinecraftBridgeProtocol.capabilities());
        return payload.toString();
    }

    private String resultMessage(DispatchResult result) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "result");
        payload.addProperty("correlationId", result.correlationId());
        payload.addProperty("status", result.status());
        payload.addProperty("bridgeId", runtimeInfo.bridgeId());
        payload.addProperty("message", result.message());
        // duplicate is written only when true, so clients must treat its absence as false.
        if (result.duplicate()) payload.addProperty("duplicate", true);

        JsonObject details = new JsonObject();
        details.addProperty("capability", result.capability());
        payload.add("details", details);
        return payload.toString();
    }

    private void send(WebSocket conn, String message) {
        try {
            // Send failures, for example on a connection that has just closed, are logged at debug
            // level, so one bad client does not abort the task that is sending.
            conn.send(message);
        } catch (RuntimeException exception) {
            LOGGER.debug("Could not send to Brisalix client {}: {}", conn.getRemoteSocketAddress(), exception.toString());
        }
    }

    private void runOnDispatchThread(Runnable task) {
        try {
            // Every task is wrapped in runGuarded, so its exceptions are logged instead of being
            // lost by the executor.
            dispatchExecutor.execute(() -> runGuarded(task));
        } catch (RejectedExecutionException ignored) {
            LOGGER.debug("Brisalix bridge is stopping; dropping dispatch task.");
        }
    }

    private static ScheduledThreadPoolExecutor createDispatchExecutor() {
        // A single daemon thread named brisalix-dispatch runs the work, and being a daemon it does
        // not keep the JVM alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "brisalix-dispatch");
            thread.setDaemon(true);
            return thread;
        });
        // Pending delayed steps are discarded at shutdown, and cancelled steps are removed from
        // the queue at once.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static void runGuarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            LOGGER.error("Brisalix bridge task failed: {}", exception.getMessage(), exception);
        }
    }

    private final class DispatchScheduler implements BrisalixActionDispatcher.Scheduler {
            /**
             * Time comes from the monotonic nanoTime clock converted to milliseconds, so
             * wall-clock changes do not shift the delays.
             */
            @Override public long nowMs() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }
            @Override
            public BrisalixActionDispatcher.Cancellable schedule(Runnable task, long delayMs) {
                try {
                    ScheduledFuture<?> future = dispatchExecutor.schedule(() -> runGuarded(task), delayMs, TimeUnit.MILLISECONDS);
                    // cancel(false) leaves a step that is already running uninterrupted and only
                    // prevents one that has not started.
                    return () -> future.cancel(false);
                } catch (RejectedExecutionException ignored) {
                    // Shutdown raced with submission; this scheduled step is dropped.
                    return () -> {};
                }
            }
        }

    private final class DispatchListener implements BrisalixActionDispatcher.Listener {
            @Override
            public void onResult(DispatchResult result) {
                LOGGER.info(
                        "Sending Brisalix bridge result. correlationId={}, status={}, capability={}, duplicate={}",
                        result.correlationId(), result.status(), result.capability(), result.duplicate()
                );
                // Results are broadcast to every connected client, not only to the one that sent
                // the request.
                broadcast(resultMessage(result));
            }

            @Override
            public void onReadinessChanged() { broadcast(stateMessage(null)); }

            @Override
            public void onDelayedStepDropped(String messageType, String message) {
                // A dropped delayed step is logged and also pushed to clients as a warn server_log
                // event.
                LOGGER.warn(message);
                broadcastEvent("warn", message);
            }
        }

    /**
     * An explicit delayMs must be a non-negative number or the operation is invalid. If the delay
     * is 0, an unfreeze operation uses its own seconds value, or the parent's, as the delay; for
     * example, seconds 3 gives 3000 ms.
     */
    private static Long getCompositeOperationDelayMs(JsonObject op, JsonObject opData, JsonObject parentData) {
        long delayMs = 0;
        if (op.has("delayMs")) {
            Long explicitDelayMs = getNonNegativeLong(op, "delayMs");
            if (explicitDelayMs == null) return null;
            delayMs = explicitDelayMs;
        }
        if (delayMs == 0 && "unfreeze".equals(getOptionalString(opData, "operation"))) {
            Long seconds = null;
            if (opData.has("seconds")) {
                seconds = getNonNegativeLong(opData, "seconds");
            } else if (parentData.has("seconds")) {
                seconds = getNonNegativeLong(parentData, "seconds");
            }
            // A seconds field that is present but invalid makes the operation invalid; the
            // operation's own field hides the parent's, even when only the parent's value is
            // valid.
            if ((opData.has("seconds") || parentData.has("seconds")) && seconds == null) return null;
            if (seconds != null) {
                // Values above Long.MAX_VALUE / 1000 would overflow when converted to
                // milliseconds, so they are rejected.
                if (seconds > Long.MAX_VALUE / 1000L) return null;
                delayMs = seconds * 1000L;
            }
        }
        return delayMs;
    }

    private static Long getNonNegativeLong(JsonObject object, String key) {
        // Missing keys, nested objects, arrays and JSON null all give null.
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) return null;
        try {
            // Gson's conversion throws for text it cannot read as a number, such as "abc", and
            // that case also gives null.
            long value = object.get(key).getAsLong();
            return value >= 0 ? value : null;
        } catch (RuntimeException ignored) { return null; }
    }

    private static String getOptionalString(JsonObject object, String key) {
        // Returns "" rather than null for missing or non-primitive values and trims whitespace, so
        // callers can compare and switch without null checks.
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) return "";
        return object.get(key).getAsString().trim();
    }

    private static int countCommands(JsonObject envelope) {
        // Used only for logging: this counts top-level commands first, then data.commands, then
        // data.operations, and 0 otherwise.
        if (envelope.has("commands") && envelope.get("commands").isJsonArray()) {
            return envelope.getAsJsonArray("commands").size();
        }

        if (!envelope.has("data") || !envelope.get("data").isJsonObject()) {
            return 0;
        }

        JsonObject data = envelope.getAsJsonObject("data");
        if (data.has("commands") && data.get("commands").isJsonArray()) {
            return data.getAsJsonArray("commands").size();
        }
        if (data.has("operations") && data.get("operations").isJsonArray()) {
            return data.getAsJsonArray("operations").size();
        }
        return 0;
    }

    /**
     * Parses a bridge-protocol message and returns it with the pairing token reference
     * redacted for debug logging; malformed payloads return a placeholder.
     */
    private static String redactBridgeMessageForLog(String message) {
        try {
            // Only a top-level pairingTokenId is replaced; input that cannot be parsed yields the
            // fixed placeholder instead of the raw text.
            JsonObject envelope = JsonParser.parseString(message).getAsJsonObject();
            if (envelope.has("pairingTokenId")) {
                envelope.addProperty("pairingTokenId", "[REDACTED]");
            }
            return envelope.toString();
        } catch (RuntimeException ignored) {
            return "[malformed bridge message]";
        }
    }
}
