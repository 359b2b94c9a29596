/*
 * Client-side engine contract: reports its phase and processes a payload without game actions.
 */
package com.brisalix.minecraft.common.engine;

import com.brisalix.minecraft.common.payload.BrisalixPayload;

/// Engine for client-side processing.
public interface ClientBrisalixEngine {
    EnginePhase getPhase();
    void processClient(BrisalixPayload payload);
}
