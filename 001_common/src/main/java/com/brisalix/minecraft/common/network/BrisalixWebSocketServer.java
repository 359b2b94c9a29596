/*
 * Runs a local WebSocket endpoint that takes JSON envelopes from a Brisalix client, turns execute
 * requests into command payloads and hands them to the client bridge, then answers with hello,
 * state and result messages. Each connection gets hello and state on open. execute envelopes are
 * compiled through BrisalixExecuteCompiler. A composite sequence with any delayed step is split
 * into child payloads run later by a single daemon scheduler thread. Every forward passes through
 * forwardPayload on the client thread, which checks for a loaded world and an available server
 * channel before sending and reports failures on the same connection.
 */
package com.brisalix.minecraft.common.network;

import com.brisalix.minecraft.common.bridge.IClientBridge;
import com.brisalix.minecraft.common.bridge.RuntimeBridgeInfo;
import com.brisalix.minecraft.common.payload.BrisalixPayload;
import com.brisalix.minecraft.common.protocol.BrisalixExecuteCompiler;
import com.brisalix.minecraft.common.protocol.MinecraftBridgeProtocol;
import com.brisalix.minecraft.common.transport.TransportEventSink;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrisalixWebSocketServer extends WebSocketServer implements TransportEventSink {
    private static final Logger LOGGER = LoggerFactory.getLogger("brisalix-minecraft");

    private final IClientBridge clientBridge;
    private final RuntimeBridgeInfo runtimeInfo;

    /**
     * A single thread runs delayed composite steps. Steps with equal delays start in submission
     * order, and the daemon flag keeps pending tasks from holding the JVM open. Each task only
     * hands its work to the client thread.
     */
    private final java.util.concurrent.ScheduledExecutorService scheduler =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "brisalix-composite-scheduler");
                t.setDaemon(true);
                return t;
            });

    public BrisalixWebSocketServer(InetSocketAddress address, IClientBridge clientBridge, RuntimeBridgeInfo runtimeInfo) {
        super(address);
        this.clientBridge = clientBridge;
        this.runtimeInfo = runtimeInfo;
    }

    /**
     * A new client gets identity and capabilities first, then the current state without an error,
     * so it can tell at once whether commands can be forwarded.
     */
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        LOGGER.info("Brisalix client connected from {}", conn.getRemoteSocketAddress());
        sendHello(conn);
        sendState(conn, null);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        LOGGER.info("Brisalix client disconnected. code={}, reason='{}', remote={}", code, reason, remote);
    }

    /**
     * A parse failure is answered with an error result carrying an empty correlation id, because
     * no id could be read. Other envelope types fall through to a direct forward of the raw
     * message.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        LOGGER.debug("Received Brisalix payload: {}", redactBridgeMessageForLog(message));
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(message).getAsJsonObject();
        } catch (Exception exception) {
            LOGGER.warn("Ignoring malformed bridge message.");
            sendResult(conn, "", "error", "Malformed payload received by Minecraft mod.", "");
            return;
        }

        String type = envelope.has("type") ? envelope.get("type").getAsString() : "";
        LOGGER.info(
                "Received Brisalix message. type={}, messageType={}, correlationId={}, commandCount={}",
                type,
                getOptionalString(envelope, "messageType"),
                getOptionalString(envelope, "correlationId"),
                countCommands(envelope)
        );
        // A browser-source handshake repeats the same hello and state pair sent on connect.
        if ("browser_source_hello".equals(type)) {
            LOGGER.info("Received browser_source_hello from Brisalix browser-source.");
            sendHello(conn);
            sendState(conn, null);
            return;
        }

        if ("execute".equals(type)) {
            handleExecute(conn, envelope);
            return;
        }

        // Anything that is neither handshake nor execute is treated as an already-built payload
        // and forwarded unchanged, with an empty capability in any error result.
        forwardPayload(conn, getOptionalString(envelope, "correlationId"), message, "");
    }

    @Override
    public void onError(WebSocket conn, Exception exception) {
        LOGGER.error("WebSocket error: {}", exception.getMessage(), exception);
    }

    @Override
    public void onStart() {
        LOGGER.info("Brisalix WebSocket server listening on port {}", this.getPort());
    }

    /**
     * Log events go to every connected client, not only the one that sent a request.
     */
    @Override
    public void broadcastEvent(String level, String message) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "server_log");
        payload.addProperty("level", level);
        payload.addProperty("message", message);
        broadcast(payload.toString());
    }

    /**
     * A composite sequence uses the scheduled path only if at least one step has a delay above
     * zero. Otherwise the whole envelope is compiled as one payload below, even if some steps
     * would have been invalid as separate children.
     */
    private void handleExecute(WebSocket conn, JsonObject envelope) {
        String correlationId = envelope.has("correlationId") ? envelope.get("correlationId").getAsString() : "";
        String messageType = envelope.has("messageType") ? envelope.get("messageType").getAsString() : "";
        JsonObject data = envelope.has("data") && envelope.get("data").isJsonObject()
                ? envelope.getAsJsonObject("data")
                : new JsonObject();
        LOGGER.info(
                "Handling Brisalix execute request. correlationId={}, messageType={}, dataKeys={}, commandCount={}",
                correlationId,
                messageType,
                data.keySet(),
                countCommands(envelope)
        );
        boolean hasDelay = false;
        boolean invalidScheduledComposite = false;
        java.util.List<ScheduledCompositePayload> scheduledPayloads = new java.util.ArrayList<>();
        if ("minecraft.composite.sequence".equals(messageType)
                && data.has("operations")
                && data.get("operations").isJsonArray()) {
            for (JsonElement opElement : data.getAsJsonArray("operations")) {
                if (!opElement.isJsonObject()) {
                    invalidScheduledComposite = true;
                    continue;
                }
                // Step data is deep-copied so the parent fields merged in below do not alter the
                // original envelope.
                JsonObject op = opElement.getAsJsonObject();
                String opMessageType = getOptionalString(op, "messageType");
                JsonObject opData = op.has("data") && op.get("data").isJsonObject()
                        ? op.getAsJsonObject("data").deepCopy()
                        : new JsonObject();
                // Copy parent data fields (except the operations list) into each operation if not already present.
                for (String key : data.keySet()) {
                    if (!"operations".equals(key) && !opData.has(key)) {
                        opData.add(key, data.get(key));
                    }
                }
                // The delay is computed after merging, so a parent-level "seconds" can apply to an
                // "unfreeze" step that has none of its own.
                Long delayMs = getCompositeOperationDelayMs(op, opData, data);
                JsonObject childPayloadObject = BrisalixExecuteCompiler.compile(
                        opMessageType,
                        opData,
                        runtimeInfo.minecraftCapabilities()
                );
                // A bad delay or a step that compiles to nothing marks the whole sequence invalid.
                // It only matters once a delay is present.
                if (delayMs == null || childPayloadObject == null) {
                    invalidScheduledComposite = true;
                    continue;
                }
                if (delayMs > 0) {
                    hasDelay = true;
                }
                scheduledPayloads.add(new ScheduledCompositePayload(delayMs, opMessageType, childPayloadObject.toString()));
            }
        }
        // With a delay, one invalid step rejects the whole sequence before anything is scheduled,
        // so no partial set of steps runs.
        if (hasDelay) {
            if (invalidScheduledComposite || scheduledPayloads.isEmpty()) {
                LOGGER.warn("Brisalix scheduled composite request was invalid. correlationId={}", correlationId);
                sendResult(conn, correlationId, "error", "Unsupported or invalid Minecraft action.", messageType);
                sendState(conn, "Unsupported or invalid Minecraft action.");
                return;
            }
            // "accepted" is sent before any step runs. A step that fails later reports its own
            // error through forwardPayload under the same correlation id.
            sendResult(conn, correlationId, "accepted", "Forwarded composite sequence with scheduled operations.", messageType);
            for (ScheduledCompositePayload scheduledPayload : scheduledPayloads) {
                // Each step is timed from this moment, not from the previous step, so delays of 0,
                // 2000 and 5000 ms run at 0 s, 2 s and 5 s. A zero-delay step still goes through
                // the scheduler.
                scheduler.schedule(() -> {
                    clientBridge.runOnClientThread(() ->
                            forwardPayload(conn, correlationId, scheduledPayload.payloadJson, scheduledPayload.messageType)
                    );
                }, scheduledPayload.delayMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            return;
        }

        JsonObject payloadObject = BrisalixExecuteCompiler.compile(messageType, data, runtimeInfo.minecraftCapabilities());
        if (payloadObject == null) {
            LOGGER.warn("Brisalix execute request produced no payload. correlationId={}, messageType={}", correlationId, messageType);
            sendResult(conn, correlationId, "error", "Unsupported or invalid Minecraft action.", messageType);
            sendState(conn, "Unsupported or invalid Minecraft action.");
            return;
        }

        // The compiled JSON is parsed back to count commands. Zero commands is an error, sent
        // without a state update.
        BrisalixPayload payload = BrisalixPayload.fromJson(payloadObject.toString());
        int commandCount = payload == null || payload.getCommands() == null ? 0 : payload.getCommands().length;
        if (payload == null || commandCount == 0) {
            LOGGER.warn("Brisalix execute request produced no commands. correlationId={}, messageType={}, payload={}", correlationId, messageType, payloadObject);
            sendResult(conn, correlationId, "error", "Minecraft action produced no executable commands.", messageType);
            return;
        }

        // Forwarding and the accepted result both run on the client thread. The accepted result is
        // sent only if forwardPayload succeeded, so it follows the state message sent there.
        clientBridge.runOnClientThread(() -> {
            if (forwardPayload(conn, correlationId, payloadObject.toString(), messageType)) {
                LOGGER.info("Forwarded Brisalix execute request. correlationId={}, commandCount={}", correlationId, commandCount);
                sendResult(conn, correlationId, "accepted", "Forwarded " + commandCount + " command(s) to the Minecraft server bridge.", messageType);
            }
        });
    }

    /**
     * Returns true only after the commands are handed to the bridge. Every false return has
     * already sent a message to the client, so callers need not report the failure again.
     */
    private boolean forwardPayload(WebSocket conn, String correlationId, String payloadJson, String capability) {
        BrisalixPayload payload = BrisalixPayload.fromJson(payloadJson);
        // A parse failure here is reported as an event of type "parse_error", not as a result, so
        // it carries no correlation id.
        if (payload == null) {
            sendEvent(conn, "error", "parse_error", "Malformed payload received by Minecraft mod.");
            return false;
        }

        // The world check comes before the channel check, so with no world loaded the client sees
        // that reason rather than the missing-channel one.
        if (!clientBridge.hasActiveWorld()) {
            LOGGER.warn("Cannot forward Brisalix request because no Minecraft world is loaded.");
            sendResult(conn, correlationId, "error", "No active Minecraft world is loaded yet.", capability);
            sendState(conn, "No active Minecraft world is loaded yet.");
            return false;
        }

        if (!clientBridge.canForwardCommands()) {
            LOGGER.warn("Cannot forward Brisalix request because the server bridge channel is unavailable.");
            sendResult(conn, correlationId, "error", "The connected Minecraft server does not have the Brisalix mod bridge available.", capability);
            sendState(conn, "The connected Minecraft server does not have the Brisalix mod bridge available.");
            return false;
        }

        clientBridge.forwardCommands(payloadJson);
        // A state message without an error follows each successful forward, clearing any lastError
        // the client is showing.
        sendState(conn, null);
        return true;
    }

    private void sendHello(WebSocket conn) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "hello");
        payload.addProperty("service", "brisalix-minecraft");
        payload.addProperty("protocolVersion", MinecraftBridgeProtocol.PROTOCOL_VERSION);
        payload.addProperty("bridgeId", runtimeInfo.bridgeId());
        payload.addProperty("bridgeKind", runtimeInfo.bridgeKind());
        payload.addProperty("minecraftVersion", runtimeInfo.minecraftVersion());
        payload.addProperty("runtimeVersion", runtimeInfo.runtimeVersion());
        payload.addProperty("serverName", runtimeInfo.serverName());
        payload.add("capabilities", MinecraftBridgeProtocol.capabilities());
        LOGGER.info("Sending Brisalix bridge hello. bridgeId={}, bridgeKind={}", runtimeInfo.bridgeId(), runtimeInfo.bridgeKind());
        conn.send(payload.toString());
    }

    /**
     * "connected" is always true because state is only sent over an open connection. "actionable"
     * reflects whether the server channel can take commands at this moment.
     */
    private void sendState(WebSocket conn, String lastError) {
        boolean serverBridgeAvailable = clientBridge.canForwardCommands();
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "state");
        payload.addProperty("bridgeId", runtimeInfo.bridgeId());
        payload.addProperty("connected", true);
        payload.addProperty("actionable", serverBridgeAvailable);
        payload.addProperty("bridgeKind", runtimeInfo.bridgeKind());
        payload.addProperty("minecraftVersion", runtimeInfo.minecraftVersion());
        payload.addProperty("runtimeVersion", runtimeInfo.runtimeVersion());
        payload.addProperty("protocolVersion", MinecraftBridgeProtocol.PROTOCOL_VERSION);
        // Null and blank errors are both left out, so callers pass null to mean no error.
        if (lastError != null && !lastError.isBlank()) {
            payload.addProperty("lastError", lastError);
        }
        payload.add("capabilities", MinecraftBridgeProtocol.capabilities());
        LOGGER.info(
                "Sending Brisalix bridge state. connected=true, serverBridgeAvailable={}, lastError={}",
                serverBridgeAvailable,
                lastError
        );
        conn.send(payload.toString());
    }

    /**
     * The capability goes under details, not at the top level. Callers pass the requested
     * messageType, or an empty string when none applies.
     */
    private void sendResult(WebSocket conn, String correlationId, String status, String message, String capability) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "result");
        payload.addProperty("correlationId", correlationId);
        payload.addProperty("status", status);
        payload.addProperty("bridgeId", runtimeInfo.bridgeId());
        payload.addProperty("message", message);
        JsonObject details = new JsonObject();
        details.addProperty("capability", capability);
        payload.add("details", details);
        LOGGER.info("Sending Brisalix bridge result. correlationId={}, status={}, capability={}", correlationId, status, capability);
        conn.send(payload.toString());
    }

    /**
     * The level and message fields are the same shape broadcastEvent uses, but the type comes from
     * the caller and the message goes to one connection.
     */
    private void sendEvent(WebSocket conn, String level, String type, String message) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("level", level);
        payload.addProperty("message", message);
        conn.send(payload.toString());
    }

    /**
     * Returns null when the step is invalid. An explicit delayMs wins. Only when it is absent or
     * zero does an "unfreeze" step take its delay from "seconds", first from the step and then
     * from the parent. Example: no delayMs, seconds 3 gives 3000.
     */
    private static Long getCompositeOperationDelayMs(JsonObject op, JsonObject opData, JsonObject parentData) {
        long delayMs = 0;
        if (op.has("delayMs")) {
            Long explicitDelayMs = getNonNegativeLong(op, "delayMs");
            if (explicitDelayMs == null) {
                return null;
            }
            delayMs = explicitDelayMs;
        }
        if (delayMs == 0 && "unfreeze".equals(getOptionalString(opData, "operation"))) {
            Long seconds = null;
            if (opData.has("seconds")) {
                seconds = getNonNegativeLong(opData, "seconds");
            } else if (parentData.has("seconds")) {
                seconds = getNonNegativeLong(parentData, "seconds");
            }
            // A "seconds" key that is present but negative or non-numeric makes the step invalid
            // instead of falling back to zero.
            if ((opData.has("seconds") || parentData.has("seconds")) && seconds == null) {
                return null;
            }
            if (seconds != null) {
                // This guards the multiplication, since a value above Long.MAX_VALUE / 1000 would
                // overflow when converted to milliseconds.
                if (seconds > Long.MAX_VALUE / 1000) {
                    return null;
                }
                delayMs = seconds * 1000;
            }
        }
        return delayMs;
    }

    /**
     * Null covers a missing key, a non-primitive value, a negative number such as -5, and a string
     * that fails numeric conversion.
     */
    private static Long getNonNegativeLong(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            long value = object.get(key).getAsLong();
            return value >= 0 ? value : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Missing or non-primitive values become an empty string, and others are trimmed, so "  x " is
     * compared as "x".
     */
    private static String getOptionalString(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return "";
        }
        return object.get(key).getAsString().trim();
    }

    /**
     * Used only for logging. Top-level commands are counted first, then data.commands, then
     * data.operations. For a composite this counts steps, not the commands they compile to.
     */
    private static int countCommands(JsonObject envelope) {
        if (envelope.has("commands") && envelope.get("commands").isJsonArray()) {
            return envelope.getAsJsonArray("commands").size();
        }
        if (envelope.has("data") && envelope.get("data").isJsonObject()) {
            JsonObject data = envelope.getAsJsonObject("data");
            if (data.has("commands") && data.get("commands").isJsonArray()) {
                return data.getAsJsonArray("commands").size();
            }
            if (data.has("operations") && data.get("operations").isJsonArray()) {
                return data.getAsJsonArray("operations").size();
            }
        }
        return 0;
    }

    /**
     * The pairing token value is replaced before the message is logged. Unparsable input is logged
     * as a fixed placeholder.
     */
    private static String redactBridgeMessageForLog(String message) {
        try {
            JsonObject envelope = JsonParser.parseString(message).getAsJsonObject();
            if (envelope.has("pairingTokenId")) {
                envelope.addProperty("pairingTokenId", "[REDACTED]");
            }
            return envelope.toString();
        } catch (RuntimeException exception) {
            return "[malformed bridge message]";
        }
    }
    /**
     * Holds one compiled step until its delay elapses. The payload is kept as a JSON string and
     * parsed again when it is forwarded.
     */
    private static final class ScheduledCompositePayload {
        private final long delayMs;
        private final String messageType;
        private final String payloadJson;

        private ScheduledCompositePayload(long delayMs, String messageType, String payloadJson) {
            this.delayMs = delayMs;
            this.messageType = messageType;
            this.payloadJson = payloadJson;
        }
    }

    /**
     * The scheduler stops before the socket closes. By the executor's default policy, delayed
     * tasks already queued still run after shutdown, so this waits up to the timeout for them.
     * Whatever remains is then cancelled.
     */
    @Override
    public void stop(int timeout) throws InterruptedException {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(timeout, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        super.stop(timeout);
    }
}
