package com.brisalix.minecraft.common.network;

import com.brisalix.minecraft.common.bridge.IClientBridge;
import com.brisalix.minecraft.common.bridge.RuntimeBridgeInfo;
import com.brisalix.minecraft.common.protocol.MinecraftCapabilities;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrisalixWebSocketServerTest {
    private final BlockingQueue<String> forwarded = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

    @Test
    void executeIsCompiledForwardedAndAnswered() throws Exception {
        IClientBridge bridge = new IClientBridge() {
            @Override public boolean hasActiveWorld() { return true; }
            @Override public boolean canForwardCommands() { return true; }
            @Override public void forwardCommands(String payloadJson) { forwarded.add(payloadJson); }
            @Override public void runOnClientThread(Runnable task) { task.run(); }
        };
        RuntimeBridgeInfo info = new RuntimeBridgeInfo(
                "bridge-1", "test", "1.21", "1.0.0", "local", MinecraftCapabilities.BASELINE);
        BrisalixWebSocketServer server = new BrisalixWebSocketServer(
                new InetSocketAddress("127.0.0.1", 0), bridge, info, stopped -> { });
        server.start();
        WebSocketClient client = null;
        try {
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
            next("hello");
            next("state");

            server.updateReadiness(true, true);
            String execute = "{\"type\":\"execute\",\"correlationId\":\"c1\","
                    + "\"messageType\":\"minecraft.player.vitals\",\"data\":{\"food\":5}}";
            client.send(execute);
            assertEquals("{\"commands\":[\"brisalix:set-food [\\\"5\\\"]\"]}", forwarded.poll(5, TimeUnit.SECONDS));
            JsonObject accepted = next("result");
            assertEquals("c1", accepted.get("correlationId").getAsString());
            assertEquals("accepted", accepted.get("status").getAsString());

            client.send(execute);
            JsonObject duplicate = next("result");
            assertEquals("accepted", duplicate.get("status").getAsString());
            assertTrue(duplicate.get("duplicate").getAsBoolean());

            client.send("{\"type\":\"execute\",\"correlationId\":\"c2\","
                    + "\"messageType\":\"minecraft.nope\",\"data\":{}}");
            JsonObject error = next("result");
            assertEquals("c2", error.get("correlationId").getAsString());
            assertEquals("error", error.get("status").getAsString());
            assertTrue(forwarded.isEmpty());
        } finally {
            if (client != null) {
                client.closeBlocking();
            }
            server.shutdown(1_000);
        }
    }

    /** The next message of the given type, skipping others such as state broadcasts. */
    private JsonObject next(String type) throws InterruptedException {
        while (true) {
            JsonObject message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no " + type + " message arrived");
            if (type.equals(message.get("type").getAsString())) {
                return message;
            }
        }
    }
}
