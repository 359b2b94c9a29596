// Stand-in for Minecraft: not the real game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Player {
    private RespawnConfig respawnConfig;

    public ServerPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level().getServer(), level(), this, LevelBasedPermissionSet.ALL, false, null);
    }

    /**
     * sendMessage is ignored; Minecraft tells the player when it is true.
     */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) { respawnConfig = config; }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {}
}
