package com.brisalix.minecraft.fabric.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;

/**
 * Client-side set of entity IDs that the server reports as flipped.
 */
@Environment(EnvType.CLIENT)
public final class BrisalixFlippedEntityTracker {
    /**
     * The set is concurrent because it is written on the client thread and may be read from
     * rendering code.
     */
    private static final Set<Integer> FLIPPED_ENTITY_IDS = ConcurrentHashMap.newKeySet();

    private BrisalixFlippedEntityTracker() {}

    /**
     * The payload is a comma-separated list of IDs, such as "12, 40,x" giving {12, 40}. Each
     * update replaces the whole set, and a null or blank payload empties it.
     */
    public static void update(String entityIds) {
        FLIPPED_ENTITY_IDS.clear();
        if (entityIds == null || entityIds.isBlank()) {
            return;
        }

        for (String rawEntityId : entityIds.split(",")) {
            try {
                FLIPPED_ENTITY_IDS.add(Integer.parseInt(rawEntityId.trim()));
            } catch (NumberFormatException ignored) {
                // A malformed entry is skipped; the rest of the payload is still applied.
            }
        }
    }

    public static void clear() {
        FLIPPED_ENTITY_IDS.clear();
    }

    public static boolean isFlipped(Entity entity) {
        return entity != null && FLIPPED_ENTITY_IDS.contains(entity.getId());
    }
}
