// Stand-in for Fabric API: not the real thing.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    /** Registered key mappings by name. */
    public static final Map<String, KeyMapping> KEYS = new LinkedHashMap<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        // A repeated name silently replaces the earlier key here; Fabric API throws instead.
        KEYS.put(key.getName(), key);
        return key;
    }
}
