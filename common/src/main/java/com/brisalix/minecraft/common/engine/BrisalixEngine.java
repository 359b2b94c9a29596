package com.brisalix.minecraft.common.engine;

import com.brisalix.minecraft.common.bridge.IGameActions;
import com.brisalix.minecraft.common.payload.BrisalixPayload;

/// A pluggable engine that processes incoming Brisalix payloads.
/// Engines are sorted by phase and executed in order on every received payload.
public interface BrisalixEngine {
    EnginePhase getPhase();
    /**
     * Every engine in the pipeline receives the same payload instance.
     */
    void process(BrisalixPayload payload, IGameActions gameActions);
}
