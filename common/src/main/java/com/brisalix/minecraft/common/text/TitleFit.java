package com.brisalix.minecraft.common.text;

/**
 * Scales a title line that's wider than the player's screen so it
 * stays fully visible. Scaling only shrinks, and only kicks in when the text
 * actually overflows — short titles keep their exact authored size.
 *
 * <p>Pure math. The caller measures the line at default size and supplies that here.
 */
public final class TitleFit {

    /** Smallest multiplier ever returned, so a long title never becomes unreadable. */
    private static final float MIN_SCALE = 0.25f;

    /** Clear space kept on each side so the title never touches the screen edge. */
    static final int MARGIN = 8;

    private TitleFit() {
    }

    /**
     * @param baseScale    the requested size multiplier
     * @param textWidth    the line's width at default size, in GUI pixels
     * @param screenWidth  the screen width in the same GUI pixels
     * @return the multiplier to actually render at: {@code baseScale} unchanged when the line fits,
     *         otherwise scaled down (floored at {@link #MIN_SCALE}) to fit within the screen margins
     */
    public static float scale(float baseScale, int textWidth, int screenWidth) {
        // With MARGIN 8, a 336-pixel screen leaves 320 pixels of usable width.
        int available = screenWidth - MARGIN * 2;
        // Can't measure, or empty text: don't touch the size.
        if (textWidth <= 0 || available <= 0) {
            return baseScale;
        }
        // Fits at the requested size: leave it exactly as authored.
        if (textWidth * baseScale <= available) {
            return baseScale;
        }
        // For example, 320 / 200 gives 1.6.
        float fit = (float) available / textWidth;
        // The line already fits at 1x, so don't enlarge it past the requested
        // size — only shrink. Snap down to the nearest half step so lines of
        // similar length round to the same multiplier.
        if (fit >= 1f) {
            // For example, 1.6 * 2 = 3.2, floored to 3, then halved to 1.5. The result is min(2,
            // 1.5) = 1.5. Since fit is at least 1 here, the result is never below 1.
            return Math.min(baseScale, (float) Math.floor(fit * 2f) / 2f);
        }
        // For example, 320 / 640 gives 0.5. For 320 / 2000 the fit is 0.16, which is clamped up to
        // 0.25, so a very long line may still overflow the screen.
        return Math.max(MIN_SCALE, fit);
    }
}
