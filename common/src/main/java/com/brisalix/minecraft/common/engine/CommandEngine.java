package com.brisalix.minecraft.common.engine;

import com.brisalix.minecraft.common.bridge.IGameActions;
import com.brisalix.minecraft.common.payload.BrisalixPayload;

/**
 * Executes the server commands carried by the payload. A failing command does not stop the rest;
 * the first failure is rethrown afterwards with later ones attached as suppressed.
 */
public final class CommandEngine implements BrisalixEngine {
	@Override
	public EnginePhase getPhase() {
		return EnginePhase.PROCESS;
	}

	@Override
	public void process(BrisalixPayload payload, IGameActions gameActions) {
		String[] commands = payload.getCommands();
		if (commands == null || commands.length == 0) {
			return;
		}
		RuntimeException firstFailure = null;
		for (String command : commands) {
			// Null or blank entries are skipped without running anything, and they never count as
			// a failure.
			if (command == null || command.isBlank()) {
				continue;
			}
			try {
				gameActions.executeCommand(command);
			} catch (RuntimeException exception) {
				if (firstFailure == null) {
					firstFailure = exception;
				} else {
					firstFailure.addSuppressed(exception);
				}
			}
		}
		// This is reached only after every command has been tried, so one failing command cannot
		// keep later ones from running.
		if (firstFailure != null) {
			throw firstFailure;
		}
	}
}
