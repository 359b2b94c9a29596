/*
 * Boots the game once through its launcher in a temporary folder, whose config pins the bridge to
 * a free port, then runs ordered tests against that one running game. Each test therefore starts
 * from the state the previous ones left. Tests drive the game by typing lines into Main.type and
 * reading its text output, and they talk to the bridge through BrowserSource, a WebSocket client
 * that queues every JSON message it receives. await polls a condition every 50 ms, up to 300
 * times, before asserting it.
 */
package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.common.log.BrisalixLogBuffer;
import com.brisalix.minecraft.common.network.BrisalixWebSocketServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.entity.player.Player;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The client jobs, with the game started once by its launcher in a temporary game folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherClientJobsTest {
    /**
     * Static because the game starts once for the whole class and its folder must outlive any
     * single test.
     */
    @TempDir
    static Path game;
    /**
     * The port the bridge was first started on. Test 4 moves the bridge away from it, so test 5
     * reads the active port from the client instead.
     */
    static int port;

    @BeforeAll
    static void startGame() throws Exception {
        port = start(game);
    }

    /** Starts the game by its launcher in this game folder, the bridge on a free custom port, and returns the port. */
    static int start(Path game) throws Exception {
        int port = freePort();
        Files.createDirectories(game.resolve("config"));
        // useCustomPort makes the bridge listen on customPort instead of its usual port.
        Files.writeString(game.resolve("config/brisalix-minecraft.json"), "{\"useCustomPort\":true,\"customPort\":" + port + "}");
        // Set before Main.start so the launcher uses this folder, and with it the config written
        // above.
        System.setProperty("brisalix.gameDir", game.toString());
        Main.start();
        return port;
    }

    @AfterAll
    static void quit() {
        // Typing quit ends the game after every test in the class has run.
        Main.type("quit");
    }

    @Test
    @Order(1)
    void statusLightAndAnnouncement() throws Exception {
        // The hud reads "not connected" until a source says hello. The toggle key hides the light,
        // shown as "(nothing drawn)", and pressing it again restores it.
        awaitLine("hud", "Brisalix not connected");
        Main.type("key key.brisalix-minecraft.toggle_indicator");
        awaitLine("hud", "(nothing drawn)");
        Main.type("key key.brisalix-minecraft.toggle_indicator");
        awaitLine("hud", "Brisalix not connected");

        BrowserSource source = new BrowserSource(port);
        // Once browser_source_hello arrives, the hud switches to "connected" and an announcement
        // appears in chat.
        source.send("{\"type\":\"browser_source_hello\"}");
        awaitLine("hud", "Brisalix connected");
        await(() -> Minecraft.getInstance().gui.hud.getChat().messages.stream()
                .anyMatch(line -> line.getString().equals("[Brisalix] Brisalix is connected. Viewer actions will play in this world.")));
        source.closeBlocking();
    }

    @Test
    @Order(2)
    void executeEndToEndAndHeldWhileAway() throws Exception {
        BrowserSource source = new BrowserSource(port);
        // food-1 runs at once, so its result is "accepted" and food becomes 3. While the player is
        // away, food-2 is "queued" and food stays 3. Rejoining produces a second result for
        // food-2, "accepted", and only then does food reach 5.
        source.execute("food-1", 3);
        assertEquals("accepted", source.status("food-1"));
        await(() -> player().getFoodData().getFoodLevel() == 3);

        Main.type("leave");
        source.execute("food-2", 5);
        assertEquals("queued", source.status("food-2"));
        assertEquals(3, player().getFoodData().getFoodLevel());
        Main.type("join");
        assertEquals("accepted", source.status("food-2"));
        await(() -> player().getFoodData().getFoodLevel() == 5);
        source.closeBlocking();
    }

    @Test
    @Order(3)
    void pauseMenuSettingsAndLogScreens() throws Exception {
        // esc opens the pause menu, which carries the mod's button; the settings screen shows the
        // port marked as custom.
        assertTrue(Main.type("esc").contains("[button] ● Brisalix"));
        String settings = Main.type("click Brisalix");
        assertTrue(settings.contains("[screen] Brisalix\n"), settings);
        assertTrue(settings.contains("Bridge port " + port + " (custom)"), settings);
        // Each click flips showIndicator and writes the change to the config file at once.
        assertTrue(Main.type("click Connection light: On").contains("[button] Connection light: Off"));
        assertTrue(Files.readString(config()).contains("\"showIndicator\":false"));
        Main.type("click Connection light: Off");
        assertTrue(Files.readString(config()).contains("\"showIndicator\":true"));

        String log = Main.type("click View log");
        assertTrue(log.contains("[screen] Brisalix log"), log);
        // The log screen opens at the latest entries. Scrolling up, at most 200 times, reaches the
        // start-up line, after which a Latest button is expected.
        for (int i = 0; i < 200 && !log.contains("Brisalix Minecraft Integration ready."); i++) {
            log = Main.type("scroll up");
        }
        assertTrue(log.contains("Brisalix Minecraft Integration ready."), log);
        assertTrue(log.contains("[button] Latest\n"), log);
        // Copy log places the log text on the clipboard and relabels the button "Copied!".
        assertTrue(Main.type("click Copy log").contains("[button] Copied!"));
        assertTrue(Minecraft.getInstance().keyboardHandler.clipboard.contains("Brisalix Minecraft Integration ready."));
        // esc is typed until no screen is open, so the next test starts in the world.
        while (Minecraft.getInstance().screen != null) {
            Main.type("esc");
        }
    }

    @Test
    @Order(4)
    void portCommandMovesTheBridge() throws Exception {
        int newPort = freePort();
        // The command rebinds the bridge at once, which connecting on the new port confirms, and
        // saves the port to the config.
        assertTrue(Main.type("/blerpbridge port " + newPort).contains("now on custom port " + newPort));
        new BrowserSource(newPort).closeBlocking();
        assertTrue(Files.readString(config()).contains("\"customPort\":" + newPort));

        // The out-of-range port 70000 leaves both the active port and the saved port unchanged.
        Main.type("/blerpbridge port 70000");
        assertEquals(newPort, BrisalixFabricClient.getInstance().getActivePort());
        assertTrue(Files.readString(config()).contains("\"customPort\":" + newPort));
    }

    @Test
    @Order(5)
    void transportRestartsAfterAnUnexpectedStop() throws Exception {
        int activePort = BrisalixFabricClient.getInstance().getActivePort();
        // webSocketServer is a private field, so reflection reaches the running server.
        Field running = BrisalixFabricClient.class.getDeclaredField("webSocketServer");
        running.setAccessible(true);
        // The WebSocket library stops the server this way on a fatal error.
        ((BrisalixWebSocketServer) running.get(BrisalixFabricClient.getInstance()))
                .stop(0, "Got error on server side: java.io.IOException");
        // The client notices the stop, writes the crash message to the global log buffer and
        // restarts on the same port. A new connection then receives a hello message within 5
        // seconds.
        await(() -> BrisalixLogBuffer.global().snapshot().stream()
                .anyMatch(entry -> entry.message().equals("Brisalix WebSocket transport crashed; restarting it.")));
        await(() -> BrisalixFabricClient.getInstance().getActivePort() == activePort);
        BrowserSource source = new BrowserSource(activePort);
        assertEquals("hello", source.received.poll(5, TimeUnit.SECONDS).get("type").getAsString());
        source.closeBlocking();
    }

    private static Path config() {
        return game.resolve("config/brisalix-minecraft.json");
    }

    private static Player player() {
        // The first player on the integrated server is taken as the one in play.
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed again before the port
        // is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The final assertTrue evaluates the condition once more, so a condition still false after
        // about 15 seconds fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void awaitLine(String line, String expected) throws InterruptedException {
        // The line is typed again on each round, and its output is searched for the expected text.
        await(() -> Main.type(line).contains(expected));
    }

    /** A WebSocket client speaking as the Brisalix browser source does. */
    static final class BrowserSource extends WebSocketClient {
        /**
         * Every incoming message, parsed as a JSON object and kept in arrival order.
         */
        private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

        BrowserSource(int port) throws Exception {
            super(new URI("ws://127.0.0.1:" + port));
            // The connection must open within 5 seconds, or the constructor fails the test.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        void execute(String correlationId, int food) {
            execute(correlationId, "minecraft.player.vitals", "{\"food\":" + food + "}");
        }

        void execute(String correlationId, String messageType, String data) {
            // data is spliced in as raw JSON, so callers pass an object literal; the correlation
            // id is what status() later matches in result messages.
            send("{\"type\":\"execute\",\"correlationId\":\"" + correlationId
                    + "\",\"messageType\":\"" + messageType + "\",\"data\":" + data + "}");
        }

        String status(String correlationId) throws InterruptedException {
            return awaitMessage("result", "correlationId", correlationId).get("status").getAsString();
        }

        /** The next message of this type whose key holds this value; the messages before it are dropped. */
        JsonObject awaitMessage(String type, String key, String value) throws InterruptedException {
            // Each poll waits up to 10 seconds. Non-matching messages are consumed and lost, and
            // 10 seconds with no message ends the loop in failure.
            for (JsonObject message; (message = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (type.equals(message.get("type").getAsString()) && message.has(key)
                        && value.equals(message.get(key).getAsString())) {
                    return message;
                }
            }
            // JUnit's fail always throws; the return statement is there only for its type.
            return fail("No " + type + " with " + key + " " + value);
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { received.add(JsonParser.parseString(message).getAsJsonObject()); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception exception) { }
    }
}
