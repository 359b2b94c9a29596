// Stand-in for Minecraft: not the real game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** With its menu: a centred row of three 20 px icon buttons; only "Back to Game" does anything. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) {
            return;
        }
        String[] labels = {"Back to Game", "Options", "Statistics"};
        for (int i = 0; i < labels.length; i++) {
            Button.OnPress onPress = i == 0 ? button -> onClose() : button -> {};
            addRenderableWidget(Button.builder(Component.literal(labels[i]), onPress)
                    .bounds(width / 2 - 34 + 24 * i, height / 4 + 8, 20, 20).build());
        }
    }
}
