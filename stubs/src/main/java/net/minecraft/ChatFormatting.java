// Stand-in for Minecraft: not the real game.
package net.minecraft;

/**
 * Only these eight constants; the game's enum has more, each carrying its own code and colour.
 */
public enum ChatFormatting { BOLD, DARK_GRAY, GOLD, GRAY, GREEN, RED, WHITE, YELLOW }
