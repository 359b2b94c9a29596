package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.common.network.BridgeIndicatorStatus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The small in-game status light: a colored dot next to the status label in a dark box at the
 * top-left corner, drawn scaled down through the {@link Canvas} seam so only the drawing is
 * platform-specific.
 */
@Environment(EnvType.CLIENT)
public final class BrisalixStatusIndicator {
    /**
     * The whole box is drawn at 75% size; all sizes below are in unscaled units.
     */
    private static final float SCALE = 0.75f;
    private static final int MARGIN = 3;
    private static final int PADDING = 2;
    private static final int DOT_SIZE = 5;
    private static final int DOT_GAP = 3;
    private static final int LINE_HEIGHT = 9;

    /**
     * ARGB; the box is a translucent black behind opaque text and dot.
     */
    private static final int BACKGROUND = 0x90000000;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int OK_COLOR = 0xFF3FB950;
    private static final int WARNING_COLOR = 0xFFE3B341;
    private static final int ERROR_COLOR = 0xFFF85149;

    /** Null while hidden; read during rendering. */
    private static volatile BridgeIndicatorStatus shown;

    private BrisalixStatusIndicator() {}

    /** Sets (or with {@code null} hides) the indicator. */
    static void show(BridgeIndicatorStatus status) {
        shown = status;
    }

    /** Draws the label box onto {@code canvas} at the top-left corner, 3 px off each edge. */
    public static void render(Canvas canvas) {
        // Read once into a local so a concurrent hide cannot null it mid-draw.
        BridgeIndicatorStatus status = shown;
        if (status == null) {
            return;
        }
        String label = status.label();
        canvas.pushScale(SCALE);
        // popScale in finally keeps the pose stack balanced if a draw call throws.
        try {
            int labelWidth = DOT_SIZE + DOT_GAP + canvas.textWidth(label);
            int width = PADDING + labelWidth + PADDING;
            int height = PADDING + LINE_HEIGHT + PADDING;
            // The margin is given in screen pixels, so undo the scale.
            int x = Math.round(MARGIN / SCALE);
            int y = Math.round(MARGIN / SCALE);
            canvas.fill(x, y, x + width, y + height, BACKGROUND);
            int dotX = x + PADDING;
            // Centers the 5 px dot in the 9 px line, one pixel above the text middle: (9 - 1 - 5)
            // / 2 = 1.
            int dotY = y + PADDING + (LINE_HEIGHT - 1 - DOT_SIZE) / 2;
            int dotColor = colorOf(status.level());
            // Two overlapping rectangles, one a pixel narrower and one a pixel shorter, clip the
            // corners so the dot looks round.
            canvas.fill(dotX + 1, dotY, dotX + DOT_SIZE - 1, dotY + DOT_SIZE, dotColor);
            canvas.fill(dotX, dotY + 1, dotX + DOT_SIZE, dotY + DOT_SIZE - 1, dotColor);
            canvas.text(label, dotX + DOT_SIZE + DOT_GAP, y + PADDING + (LINE_HEIGHT - 9) / 2 + 1,
                    TEXT_COLOR);
        } finally {
            canvas.popScale();
        }
    }

    /** Confirmation message for the toggle key. */
    static Component toggleMessage(boolean shown) {
        return Component.literal(shown
                ? "Brisalix connection light shown"
                : "Brisalix connection light hidden (press the key again to show it)");
    }

    /** Chat line "[Brisalix] " followed by the status announcement, colored by level. */
    static Component chatMessage(BridgeIndicatorStatus status) {
        ChatFormatting color = switch (status.level()) {
            case OK -> ChatFormatting.GREEN;
            case WARNING -> ChatFormatting.YELLOW;
            case ERROR -> ChatFormatting.RED;
        };
        return Component.literal("[Brisalix] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(status.announcement()).withStyle(color));
    }

    private static int colorOf(BridgeIndicatorStatus.Level level) {
        return switch (level) {
            case OK -> OK_COLOR;
            case WARNING -> WARNING_COLOR;
            case ERROR -> ERROR_COLOR;
        };
    }

    /** Drawing primitives the indicator needs, implemented per platform. */
    @Environment(EnvType.CLIENT)
    public interface Canvas {
        int textWidth(String text);

        void fill(int x1, int y1, int x2, int y2, int argb);

        void text(String text, int x, int y, int argb);

        void pushScale(float scale);

        void popScale();
    }
}
