// Stand-in for Minecraft: not the real game.
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.Entity;

/**
 * Holds no position or rotation, unlike Minecraft's, so a command's position comes from its
 * entity.
 */
public record CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity,
        LevelBasedPermissionSet permission, boolean silent, CommandResultCallback callback) {
    public CommandSourceStack withPermission(LevelBasedPermissionSet p) { return new CommandSourceStack(server, level, entity, p, silent, callback); }

    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(server, level, entity, permission, true, callback); }

    public CommandSourceStack withCallback(CommandResultCallback c) { return new CommandSourceStack(server, level, entity, permission, silent, c); }

    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(server, l, entity, permission, silent, callback); }
}
