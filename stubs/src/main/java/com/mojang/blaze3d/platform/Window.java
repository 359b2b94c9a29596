// Stand-in for Minecraft: not the real game.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Fixed here; in the game these follow the window size and GUI scale.
     */
    public int guiScaledWidth = 427;
    public int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }
}
