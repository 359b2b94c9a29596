/*
 * Runs a real BrisalixWebSocketServer on a loopback port with a stub IClientBridge, and talks to
 * it through a java-websocket client to test execute handling end to end. The stub records each
 * forwarded command payload and the time it arrived in queues. The client parses every incoming
 * frame into JSON and places it in a third queue, which next drains by message type. Setup waits
 * for start, connection, and the hello and state messages, then marks the server ready. The tests
 * cover compiling, forwarding, answering, duplicate correlation ids, unknown types and delayed
 * composite steps.
 */
package com.brisalix.minecraft.common.network;

import com.brisalix.minecraft.common.bridge.IClientBridge;
import com.brisalix.minecraft.common.bridge.RuntimeBridgeInfo;
import com.brisalix.minecraft.common.protocol.MinecraftCapabilities;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrisalixWebSocketServerTest {
    /**
     * These queues are filled on server and client threads and read by the test thread, hence
     * blocking queues read with timed polls.
     */
    private final BlockingQueue<String> forwarded = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    /**
     * Paired with forwarded: the nth entry is the arrival time of the nth payload, taken from
     * System.nanoTime so wall-clock changes cannot skew the measured delays.
     */
    private final BlockingQueue<Long> forwardedAtMs = new LinkedBlockingQueue<>();
    private BrisalixWebSocketServer server;
    private WebSocketClient client;

    @BeforeEach
    void startServerAndConnect() throws Exception {
        IClientBridge bridge = new IClientBridge() {
            // Reports an active world and the ability to forward, both unconditionally.
            @Override public boolean hasActiveWorld() { return true; }
            @Override public boolean canForwardCommands() { return true; }
            @Override public void forwardCommands(String payloadJson) {
                forwardedAtMs.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
                forwarded.add(payloadJson);
            }
            // Runs tasks inline instead of handing them to a game thread, so payloads reach the
            // queues on the calling thread.
            @Override public void runOnClientThread(Runnable task) { task.run(); }
        };
        RuntimeBridgeInfo info = new RuntimeBridgeInfo(
                "bridge-1", "test", "1.21", "1.0.0", "local", MinecraftCapabilities.BASELINE);
        // Port 0 lets the OS pick a free port, read back through getPort once started. The final
        // callback is a stop listener that does nothing here.
        server = new BrisalixWebSocketServer(
                new InetSocketAddress("127.0.0.1", 0), bridge, info, stopped -> { });
        server.start();
        // The server starts on its own thread, so connecting before awaitStarted returns could
        // find nothing bound.
        assertTrue(server.awaitStarted(5_000));
        client = new WebSocketClient(new URI("ws://127.0.0.1:" + server.getPort())) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) {
                received.add(JsonParser.parseString(message).getAsJsonObject());
            }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception exception) { }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        // The server greets each client with hello and then state. Consuming both here keeps them
        // from being taken as replies in the tests.
        next("hello");
        next("state");
        // Sets both readiness flags true before any test sends an execute.
        server.updateReadiness(true, true);
    }

    @AfterEach
    void stopServer() throws Exception {
        // The client is closed first, then the server is shut down with a bounded wait.
        client.closeBlocking();
        server.shutdown(1_000);
    }

    @Test
    void executeIsCompiledForwardedAndAnswered() throws Exception {
        String execute = "{\"type\":\"execute\",\"correlationId\":\"c1\","
                + "\"messageType\":\"minecraft.player.vitals\",\"data\":{\"food\":5}}";
        client.send(execute);
        // Food 5 compiles to one set-food command whose argument array is JSON. The payload is
        // itself JSON holding a commands array, so the expected text is escaped twice.
        assertEquals("{\"commands\":[\"brisalix:set-food [\\\"5\\\"]\"]}", forwarded.poll(5, TimeUnit.SECONDS));
        // The result is read only after the forward arrives, and it echoes correlation id c1 with
        // status accepted.
        JsonObject accepted = next("result");
        assertEquals("c1", accepted.get("correlationId").getAsString());
        assertEquals("accepted", accepted.get("status").getAsString());

        // Resending the same correlationId is answered accepted with duplicate true. The isEmpty
        // check at the end shows it was not forwarded again.
        client.send(execute);
        JsonObject duplicate = next("result");
        assertEquals("accepted", duplicate.get("status").getAsString());
        assertTrue(duplicate.get("duplicate").getAsBoolean());

        // An unknown messageType answers error for c2 and forwards nothing.
        client.send("{\"type\":\"execute\",\"correlationId\":\"c2\","
                + "\"messageType\":\"minecraft.nope\",\"data\":{}}");
        JsonObject error = next("result");
        assertEquals("c2", error.get("correlationId").getAsString());
        assertEquals("error", error.get("status").getAsString());
        assertTrue(forwarded.isEmpty());
    }

    @Test
    void timedCompositeStepsFollowTheirDelayAndOneInvalidStepRejectsThemAll() throws Exception {
        String freeze = "{\"messageType\":\"minecraft.player.movement\",\"data\":{\"operation\":\"freeze\"}}";
        String unfreeze = "{\"messageType\":\"minecraft.player.movement\",\"data\":{\"operation\":\"unfreeze\"}}";
        // Puts delayMs 2000 on the second step only, as a per-step alternative to the top-level
        // seconds field.
        String unfreezeIn2000Ms = unfreeze.replace("{\"messageType", "{\"delayMs\":2000,\"messageType");
        // Top-level seconds 2 and per-step delayMs 2000 must behave alike. The first step is
        // forwarded at once, the reply counts one timed step, and the unfreeze arrives 2 to 3
        // seconds after the freeze.
        for (String data : List.of("{\"seconds\":2,\"operations\":[" + freeze + "," + unfreeze + "]}",
                "{\"operations\":[" + freeze + "," + unfreezeIn2000Ms + "]}")) {
            JsonObject result = executeComposite(data);
            assertEquals("Delivered to Minecraft; 1 timed step(s) will follow.", result.get("message").getAsString());
            // Freeze sets movement speed to 0 and unfreeze restores 0.1. Each poll waits up to 5
            // seconds, which is long enough for the delayed step.
            assertTrue(forwarded.poll(5, TimeUnit.SECONDS).contains("movement_speed base set 0\""));
            assertTrue(forwarded.poll(5, TimeUnit.SECONDS).contains("movement_speed base set 0.1\""));
            // Times are taken in arrival order, matching the two payloads just checked.
            long freezeAtMs = forwardedAtMs.take();
            long delayMs = forwardedAtMs.take() - freezeAtMs;
            assertTrue(delayMs >= 2_000 && delayMs < 3_000, "unfreeze after " + delayMs + " ms");
        }

        // A third step with the unknown operation fly fails the whole composite, and neither of
        // the two valid steps before it is forwarded.
        JsonObject rejected = executeComposite("{\"seconds\":2,\"operations\":[" + freeze + "," + unfreeze + ","
                + "{\"messageType\":\"minecraft.player.movement\",\"data\":{\"operation\":\"fly\"}}]}");
        assertEquals("Unsupported or invalid Minecraft action.", rejected.get("message").getAsString());
        assertTrue(forwarded.isEmpty());
    }

    private JsonObject executeComposite(String data) throws InterruptedException {
        // A random correlation id keeps each composite from counting as a duplicate of an earlier
        // one.
        client.send("{\"type\":\"execute\",\"correlationId\":\"" + UUID.randomUUID()
                + "\",\"messageType\":\"minecraft.composite.sequence\",\"data\":" + data + "}");
        return next("result");
    }

    /** The next message of the given type, skipping others such as state broadcasts. */
    private JsonObject next(String type) throws InterruptedException {
        // Skips other message types; each poll waits 5 seconds, and a timeout fails the test,
        // naming the type it was waiting for.
        while (true) {
            JsonObject message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no " + type + " message arrived");
            if (type.equals(message.get("type").getAsString())) {
                return message;
            }
        }
    }
}
