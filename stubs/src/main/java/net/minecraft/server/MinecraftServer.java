// Stand-in for Minecraft: not the real game.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/** The integrated server: one flat overworld, its players, and a task queue drained each tick. */
public class MinecraftServer {
    private final Path worldDir;
    private final GameProfile singleplayerProfile;
    private final ServerLevel overworld = new ServerLevel(this, new ResourceKey<>(Identifier.withDefaultNamespace("overworld")));
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDir, GameProfile singleplayerProfile) {
        this.worldDir = worldDir;
        this.singleplayerProfile = singleplayerProfile;
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return overworld; }

    /**
     * Only the overworld is listed; Minecraft also lists the nether and the end.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, null, LevelBasedPermissionSet.OWNER, false, null);
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** One game tick: runs the queued tasks, advances level time, then fires END_SERVER_TICK. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
