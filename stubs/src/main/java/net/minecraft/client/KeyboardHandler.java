// Stand-in for Minecraft: not the real game.
package net.minecraft.client;

public class KeyboardHandler {
    public String clipboard = "";

    public void setClipboard(String text) {
        // Kept in a field here; the game writes to the system clipboard.
        clipboard = text;
    }
}
