/*
 * Runs in the PROCESS phase and hands each non-null, non-blank command string of a payload to the
 * game actions, in array order; a null or empty command array does nothing.
 */
package com.brisalix.minecraft.common.engine;

import com.brisalix.minecraft.common.bridge.IGameActions;
import com.brisalix.minecraft.common.payload.BrisalixPayload;

public final class CommandEngine implements BrisalixEngine {
    @Override
    public EnginePhase getPhase() {
        return EnginePhase.PROCESS;
    }

    @Override
    public void process(BrisalixPayload payload, IGameActions gameActions) {
        String[] commands = payload.getCommands();
        if (commands == null || commands.length == 0) return;
        for (String command : commands) {
            if (command != null && !command.isBlank()) {
                gameActions.executeCommand(command);
            }
        }
    }
}
