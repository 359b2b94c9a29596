// Stand-in for Minecraft: not the real game.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    /** Chat lines, oldest first. */
    public final List<Component> messages = new ArrayList<>();

    /**
     * Unlike Minecraft, which keeps a capped history, lines are never dropped here.
     */
    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }
}
