/*
 * Game operations engines call: run a command, show an effect, flash the screen.
 */
package com.brisalix.minecraft.common.bridge;

public interface IGameActions {
    void executeCommand(String command);
    void playVisualEffect(String effectType, double x, double y, double z);
    void triggerScreenFlash(int color, int durationTicks);
}
