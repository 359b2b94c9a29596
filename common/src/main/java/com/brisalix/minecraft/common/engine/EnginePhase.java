package com.brisalix.minecraft.common.engine;

/// Pipeline execution phase. Engines are sorted by phase order before processing.
public enum EnginePhase {
    /**
     * Declaration order is the run order; values() and the comparator both depend on it.
     */
    PRE_PROCESS,
    PROCESS,
    POST_PROCESS
}
