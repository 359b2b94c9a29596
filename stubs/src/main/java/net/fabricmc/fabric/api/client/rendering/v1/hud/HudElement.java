// Stand-in for Fabric API: not the real thing.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudElement {
    /** {@code deltaTracker} is unused by the mod and may be null. */
    void extractRenderState(GuiGraphicsExtractor graphics, Object deltaTracker);
}
