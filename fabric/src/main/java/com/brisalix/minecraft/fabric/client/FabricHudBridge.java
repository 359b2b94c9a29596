package com.brisalix.minecraft.fabric.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Fabric hooks for the bridge indicator, the toggle keybind, the pause-menu button, screen and
 * folder opening, and action-bar and chat messages.
 */
@Environment(EnvType.CLIENT)
public final class FabricHudBridge {
    private FabricHudBridge() {
    }

    /** Adds the connection-indicator HUD element; it draws nothing while the HUD is hidden. */
    public static void registerIndicator() {
        // Added last so the light draws over the other HUD elements.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("brisalix-minecraft", "bridge_indicator"),
                (graphics, deltaTracker) -> {
                    Minecraft client = Minecraft.getInstance();
                    // Respects the hide-HUD toggle so the light disappears with the rest of the
                    // HUD.
                    if (client.gui.hud.isHidden()) {
                        return;
                    }
                    BrisalixStatusIndicator.render(new Canvas(graphics, client.font));
                });
    }

    /** Registers the keybind, unbound by default, that toggles the connection light. */
    public static KeyMapping registerToggleIndicatorKey() {
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("brisalix-minecraft", "main"));
        // UNKNOWN as the default key leaves it unbound until the player assigns one.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.brisalix-minecraft.toggle_indicator",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                category));
    }

    /** Adds a "Brisalix" button to the pause screen whenever it shows its menu. */
    public static void registerPauseMenuButton() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // The pause screen can show without its menu, and then has no button row to join.
            if (screen instanceof PauseScreen pauseScreen && pauseScreen.showsPauseMenu()) {
                // Adds to the screen's live widget list after init, so the icon row already has
                // its final positions.
                BrisalixMenuScreen.addToPauseMenu(screen, Screens.getWidgets(screen));
            }
        });
    }

    /** Opens {@code screen}. */
    public static void openScreen(Screen screen) {
        Minecraft.getInstance().setScreenAndShow(screen);
    }

    /** Opens {@code folder} in the OS file browser. */
    public static void openFolder(Path folder) {
        Util.getPlatform().openFile(folder.toFile());
    }

    /**
     * Shows {@code message} in the action bar above the hotbar. A silent no-op while no player is
     * in the world.
     */
    public static void showActionBarMessage(Component message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.gui.hud.setOverlayMessage(message, false);
        }
    }

    /**
     * Adds a chat line visible to this client only. A silent no-op while no player is in the
     * world.
     */
    public static void showChatMessage(Component message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.gui.hud.getChat().addClientSystemMessage(message);
        }
    }

    /** {@link BrisalixStatusIndicator.Canvas} on the game's GUI graphics. */
    @Environment(EnvType.CLIENT)
    private record Canvas(GuiGraphicsExtractor graphics, Font font) implements BrisalixStatusIndicator.Canvas {
        @Override
        public int textWidth(String text) {
            return this.font.width(text);
        }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            this.graphics.fill(x1, y1, x2, y2, argb);
        }

        @Override
        public void text(String text, int x, int y, int argb) {
            this.graphics.text(this.font, text, x, y, argb, true);
        }

        @Override
        public void pushScale(float scale) {
            this.graphics.pose().pushMatrix();
            this.graphics.pose().scale(scale, scale);
        }

        @Override
        public void popScale() {
            this.graphics.pose().popMatrix();
        }
    }
}
