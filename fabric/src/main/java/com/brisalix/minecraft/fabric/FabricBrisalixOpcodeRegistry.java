/*
 * Holds the fixed set of opcodes this side handles, built once and exposed read-only.
 */
package com.brisalix.minecraft.fabric;

import com.brisalix.minecraft.common.protocol.BrisalixOpcode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Opcodes the Fabric mod handles.
 */
public final class FabricBrisalixOpcodeRegistry {
    /**
     * 37 entries, and each ENABLE_ opcode appears with its matching DISABLE_ opcode. Iteration
     * follows the enum's declaration order, not the order listed here, and a repeated entry would
     * collapse without error.
     */
    private static final Set<BrisalixOpcode> HANDLED_OPCODES = Collections.unmodifiableSet(EnumSet.of(
            BrisalixOpcode.SNIPER_TOWER,
            BrisalixOpcode.BEE_DISASTER,
            BrisalixOpcode.REPAIR_ALL_GEAR,
            BrisalixOpcode.REMOVE_ALL_CURSES,
            BrisalixOpcode.REMOVE_ALL_ENCHANTMENTS,
            BrisalixOpcode.SWAP_MAINHAND_WATER_BUCKET,
            BrisalixOpcode.CLEAR_SPAWNPOINT,
            BrisalixOpcode.SET_SPAWNPOINT_HERE,
            BrisalixOpcode.REPLACE_NEARBY_WATER_WITH_LAVA,
            BrisalixOpcode.TEMPORARY_CAGE,
            BrisalixOpcode.TEMPORARY_FILL,
            BrisalixOpcode.SPAWN_VIEWER_MINION,
            BrisalixOpcode.CLEAR_VIEWER_MINIONS,
            BrisalixOpcode.PLACE_CHERRY_TREE,
            BrisalixOpcode.PLACE_DUNGEON,
            BrisalixOpcode.PLACE_STRUCTURE,
            BrisalixOpcode.TELEPORT_BIOME,
            BrisalixOpcode.CLEAR_TOOL_CATEGORY,
            BrisalixOpcode.CLEAR_TRANSPORT_ITEMS,
            BrisalixOpcode.DROP_RANDOM_INVENTORY_ITEM,
            BrisalixOpcode.DROP_HELD_ITEM,
            BrisalixOpcode.DROP_HOTBAR_ITEMS,
            BrisalixOpcode.STRIP_ARMOR,
            BrisalixOpcode.DUMP_INVENTORY_FAR,
            BrisalixOpcode.SET_FOOD,
            BrisalixOpcode.SET_HEALTH,
            BrisalixOpcode.ENABLE_YEET_MOBS,
            BrisalixOpcode.DISABLE_YEET_MOBS,
            BrisalixOpcode.ENABLE_ONE_PUNCH_MAN,
            BrisalixOpcode.DISABLE_ONE_PUNCH_MAN,
            BrisalixOpcode.ENABLE_ONE_SHOOT_TREES,
            BrisalixOpcode.DISABLE_ONE_SHOOT_TREES,
            BrisalixOpcode.SET_EXPLOSIVE_PROJECTILES,
            BrisalixOpcode.DISABLE_EXPLOSIVE_PROJECTILES,
            BrisalixOpcode.ENABLE_POKEBALL,
            BrisalixOpcode.DISABLE_POKEBALL,
            BrisalixOpcode.PLACE_AMETHYST_GEODE
    ));

    private FabricBrisalixOpcodeRegistry() {
    }

    /**
     * Every call returns the same unmodifiable set, so add or remove throws
     * UnsupportedOperationException. Callers only read it.
     */
    public static Set<BrisalixOpcode> handledOpcodes() {
        return HANDLED_OPCODES;
    }
}
