// Stand-in for Minecraft: not the real game.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import org.joml.Matrix3x2fStack;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    public boolean hidden;
    /** The action-bar line; a new object on every set. */
    public Component overlayMessage;
    private Component title;
    private Component subtitle;

    public boolean isHidden() {
        return hidden;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored.
        overlayMessage = message;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public void setTitle(Component text) {
        title = text;
    }

    public void setSubtitle(Component text) {
        subtitle = text;
    }

    /** The title, when one is set, centred at four times the text size, and its subtitle below at twice. */
    public void extractTitle(GuiGraphicsExtractor graphics) {
        // No fade or timing: a set title is drawn on every call until it is replaced.
        if (title == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(minecraft.getWindow().getGuiScaledWidth() / 2.0F, minecraft.getWindow().guiScaledHeight / 2.0F);
        pose.pushMatrix();
        pose.scale(4.0F, 4.0F);
        graphics.text(minecraft.font, title.getString(), -minecraft.font.width(title) / 2, -10, 0xFFFFFFFF, true);
        pose.popMatrix();
        if (subtitle != null) {
            pose.pushMatrix();
            pose.scale(2.0F, 2.0F);
            graphics.text(minecraft.font, subtitle.getString(), -minecraft.font.width(subtitle) / 2, 5, 0xFFFFFFFF, true);
            pose.popMatrix();
        }
        pose.popMatrix();
    }
}
