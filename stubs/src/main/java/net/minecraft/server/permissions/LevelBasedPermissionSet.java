// Stand-in for Minecraft: not the real game.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet { ALL, OWNER }
