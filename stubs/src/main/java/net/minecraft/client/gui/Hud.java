// Stand-in for Minecraft: not the real game.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    public boolean hidden;
    /** The action-bar line; a new object on every set. */
    public Component overlayMessage;
    // Shadowed by TitleFitMixin.
    private Component title;
    private Component subtitle;

    public boolean isHidden() {
        return hidden;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    public ChatComponent getChat() {
        return chat;
    }
}
