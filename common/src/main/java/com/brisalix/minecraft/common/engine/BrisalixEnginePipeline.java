/*
 * Holds registered engines and runs each one against a payload, grouped by phase in enum
 * declaration order.
 */
package com.brisalix.minecraft.common.engine;

import com.brisalix.minecraft.common.bridge.IGameActions;
import com.brisalix.minecraft.common.payload.BrisalixPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/// The engine execution pipeline.
/// Executes all registered engines in phase order (PRE_PROCESS → PROCESS → POST_PROCESS).
public final class BrisalixEnginePipeline {

    private final List<BrisalixEngine> engines = new ArrayList<>();

    public void register(BrisalixEngine engine) {
        if (engine != null) {
            engines.add(engine);
            // Re-sorts after every add; List.sort is stable, so engines in the same phase keep
            // their registration order.
            engines.sort(Comparator.comparing(BrisalixEngine::getPhase));
        }
    }

    public void process(BrisalixPayload payload, IGameActions gameActions) {
        // The outer loop over phases keeps phase order even apart from the sort; within a phase,
        // engines run in list order.
        for (EnginePhase phase : EnginePhase.values()) {
            for (BrisalixEngine engine : engines) {
                if (engine.getPhase() == phase) {
                    engine.process(payload, gameActions);
                }
            }
        }
    }

    public int size() {
        return engines.size();
    }
}
