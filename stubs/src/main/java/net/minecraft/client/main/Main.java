// Stand-in for the game's launcher: not the real Minecraft.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.MixinClassLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the game: the mods named by the fabric.mod.json files on the class path, the integrated
 * server with one level and one player, and one game thread that ticks server and client 20 times
 * a second. Typed lines ({@link #type}) drive it; what the game shows is printed.
 */
public final class Main {
    private static final String HELP = "Type: /<command>, esc, click <label>, scroll up|down, key <name>, hud, leave, join, quit";
    private static final Minecraft MC = Minecraft.getInstance();
    private static final CommandDispatcher<FabricClientCommandSource> CLIENT_COMMANDS = new CommandDispatcher<>();
    private static final ScheduledExecutorService GAME = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Game thread");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean running;
    private static ServerPlayer player;
    /** What the line being handled printed; game thread only. */
    private static StringBuilder echo;
    private static int chatShown;
    private static Component actionBarShown;
    private static String screenShown = "";

    private Main() {}

    /**
     * The args are only handed on to the relaunched main, while Minecraft's Main parses launch
     * options such as the game directory from them.
     */
    public static void main(String[] args) throws Exception {
        if (!(Main.class.getClassLoader() instanceof MixinClassLoader)) {
            // The game runs through the loader that applies the mods' mixins, as Fabric Loader does.
            MixinClassLoader.get().loadClass(Main.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; running && (line = in.readLine()) != null; ) type(line);
        type("quit");
        System.exit(0);
    }

    /** Starts the game on the game thread and returns once the world is joined and ticking. */
    public static synchronized void start() throws Exception {
        if (running) return;
        GAME.submit(() -> {
            FabricLoader loader = FabricLoader.getInstance();
            Files.createDirectories(loader.getConfigDir());
            Files.createDirectories(loader.getGameDir().resolve("logs"));
            for (ModInitializer mod : entrypoints("main", ModInitializer.class)) mod.onInitialize();
            for (ClientModInitializer mod : entrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
            // The second argument, the command build context, is null here, where Fabric API
            // passes a real one.
            ClientCommandRegistrationCallback.EVENT.invoker().register(CLIENT_COMMANDS, null);

            Path worldDir = Files.createDirectories(loader.getGameDir().resolve("saves").resolve("World"));
            MinecraftServer server = new MinecraftServer(worldDir, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
            player = new ServerPlayer(server.overworld(), server.getSingleplayerProfile());
            server.getPlayerList().placeNewPlayer(player);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            MC.singleplayerServer = server;
            print("[game] Stand-in game (not Minecraft) in " + loader.getGameDir() + "; world 'World' started");
            join();
            print(HELP);
            return null;
        }).get();
        running = true;
        GAME.scheduleAtFixedRate(Main::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** Hands a typed line to the game thread and returns what handling it printed. */
    public static String type(String line) {
        if (!running) return "";
        CompletableFuture<String> done = new CompletableFuture<>();
        MC.execute(() -> {
            echo = new StringBuilder();
            try {
                handle(line.trim());
            } catch (RuntimeException e) {
                print("[game] " + e);
            }
            report();
            done.complete(echo.toString());
            echo = null;
        });
        return done.join();
    }

    private static <T> List<T> entrypoints(String key, Class<T> type) throws IOException, ReflectiveOperationException {
        List<T> found = new ArrayList<>();
        for (JsonObject mod : MixinClassLoader.mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                // Each entry is read only as a class name built by its no-arg constructor, while
                // Fabric Loader also accepts method and field references and entries naming a
                // language adapter.
                found.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
            }
        }
        return found;
    }

    private static void tick() {
        try {
            // Server and client tick in turn on this one thread, unlike Minecraft, whose
            // integrated server runs on a thread of its own.
            MC.singleplayerServer.tickServer();
            MC.runTasks();
            if (!running) return;
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
            if (MC.screen != null) MC.screen.tick();
            report();
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }

    private static void handle(String line) {
        String[] words = line.split(" +", 2);
        String arg = words.length > 1 ? words[1] : "";
        Screen screen = MC.screen;
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (line.equals("esc")) {
            if (screen == null) MC.setScreenAndShow(new PauseScreen(true));
            else screen.onClose();
        } else if (words[0].equals("click") && screen != null) {
            Button button = (Button) screen.widgets.stream()
                    .filter(w -> w instanceof Button && w.visible && label(w.getMessage()).equals(label(Component.literal(arg))))
                    .findFirst().orElse(null);
            if (button == null) print("[game] no button '" + arg + "' on this screen");
            else if (!button.active) print("[game] '" + arg + "' is inactive");
            else button.onPress();
        } else if (words[0].equals("scroll") && screen != null) {
            screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, arg.equals("up") ? 1 : -1);
        } else if (words[0].equals("key")) {
            KeyMapping key = KeyMappingHelper.KEYS.get(arg);
            if (key == null) print("[game] no key mapping '" + arg + "'; registered: " + KeyMappingHelper.KEYS.keySet());
            else key.click();
        } else if (line.equals("hud")) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            HudElementRegistry.ELEMENTS.values().forEach(element -> element.extractRenderState(graphics, null));
            MC.gui.hud.extractTitle(graphics);
            if (graphics.drawn.isEmpty()) print("[hud] (nothing drawn)");
            graphics.drawn.forEach(drawn -> print("[hud] " + drawn));
        } else if (line.equals("leave") && MC.player != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, MC);
            MC.player = null;
            print("[game] left the world");
        } else if (line.equals("join") && MC.player == null) {
            join();
        } else if (line.equals("quit")) {
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(MC);
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(MC.singleplayerServer);
            running = false;
            GAME.shutdown();
            print("[game] stopped");
        } else if (!line.isEmpty()) {
            print("[game] can't do '" + line + "' now. " + HELP);
        }
    }

    /** A client command when its first word was registered on the client, else a server command. */
    private static void command(String command) {
        if (CLIENT_COMMANDS.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            MC.singleplayerServer.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            return;
        }
        FabricClientCommandSource source = new FabricClientCommandSource();
        try {
            CLIENT_COMMANDS.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
    }

    private static void join() {
        MC.player = player;
        // The network handler and packet sender are null here, as is the handler passed on
        // DISCONNECT, where Fabric API passes the live connection's.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, MC);
        print("[game] joined world 'World' as " + player.nameAndId().name());
    }

    /** A label without a leading status mark such as "● ". */
    private static String label(Component text) {
        return text.getString().replaceFirst("^[^\\p{L}\\p{N}]+", "");
    }

    /** Prints the chat and action-bar lines not yet printed, and the open screen when it changed. */
    private static void report() {
        List<Component> chat = MC.gui.hud.getChat().messages;
        while (chatShown < chat.size()) print("[chat] " + chat.get(chatShown++).getString());
        if (MC.gui.hud.overlayMessage != actionBarShown) {
            actionBarShown = MC.gui.hud.overlayMessage;
            if (actionBarShown != null) print("[action bar] " + actionBarShown.getString());
        }
        StringBuilder shown = new StringBuilder();
        if (MC.screen == null) {
            shown.append(screenShown.isEmpty() ? "" : "[screen] (closed)");
        } else {
            shown.append("[screen] ").append(MC.screen.title.getString());
            for (AbstractWidget widget : MC.screen.widgets) {
                if (!widget.visible) continue;
                shown.append(widget instanceof Button ? "\n  [button] " : "\n  [text] ").append(widget.getMessage().getString());
                if (widget instanceof Button && !widget.active) shown.append("  (inactive)");
            }
        }
        if (!shown.toString().equals(screenShown)) {
            screenShown = shown.toString();
            if (!screenShown.isEmpty()) print(screenShown);
        }
    }

    private static void print(String text) {
        System.out.println(text);
        if (echo != null) echo.append(text).append('\n');
    }
}
