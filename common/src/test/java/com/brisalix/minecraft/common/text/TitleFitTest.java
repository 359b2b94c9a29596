/*
 * Tests TitleFit.scale, which picks a drawing scale so that a line of a given unscaled width fits
 * the screen less MARGIN on each side. A line that fits keeps its scale. One that overflows but
 * would fit at scale 1 snaps down in half steps. One that overflows even at 1 shrinks to fit, but
 * never below 0.25. A zero width, or a screen with no usable room, keeps the scale as given.
 */
package com.brisalix.minecraft.common.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TitleFitTest {
    // 336 - 2 * MARGIN leaves 320 usable pixels.
    private static final int SCREEN = 320 + 2 * TitleFit.MARGIN;

    @Test
    void fittingLineKeepsItsScale() {
        // At scale 2, widths 100 and 160 draw at 200 and 320 pixels, and the latter exactly fills
        // the usable width.
        assertEquals(2f, TitleFit.scale(2f, 100, SCREEN));
        assertEquals(2f, TitleFit.scale(2f, 160, SCREEN));
    }

    @Test
    void overflowThatFitsAtOneSnapsDownToHalfSteps() {
        // 200 at scale 2 draws at 400, which is too wide; at 1.5 it draws at 300, so 1.5 is the
        // largest half step that fits.
        assertEquals(1.5f, TitleFit.scale(2f, 200, SCREEN));
    }

    @Test
    void overflowAtOneShrinksToFitWithFloor() {
        // 400 is too wide even at 1, so the scale becomes 320/400 = 0.8. 2000 would need 0.16 and
        // is held at 0.25.
        assertEquals(0.8f, TitleFit.scale(2f, 400, SCREEN));
        assertEquals(0.25f, TitleFit.scale(1f, 2000, SCREEN));
    }

    @Test
    void unmeasurableLineKeepsItsScale() {
        assertEquals(2f, TitleFit.scale(2f, 0, SCREEN));
        // A screen made only of the two margins leaves no usable width.
        assertEquals(2f, TitleFit.scale(2f, 500, 2 * TitleFit.MARGIN));
    }
}
