/*
 * Lists the command opcodes and gives each a wire name, built by prefixing brisalix: to the
 * constant name lower-cased with hyphens. At class load, two static tables are built from
 * values(): a map from wire name back to constant, and the set of opcodes that may be sent.
 * PLACE_AMETHYST_GEODE is the one constant created as not emittable. It can still be looked up by
 * wire name, but BrisalixCommand.encode refuses it.
 */
package com.brisalix.minecraft.common.protocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum BrisalixOpcode {
    SNIPER_TOWER,
    BEE_DISASTER,
    REPAIR_ALL_GEAR,
    REMOVE_ALL_CURSES,
    REMOVE_ALL_ENCHANTMENTS,
    SWAP_MAINHAND_WATER_BUCKET,
    CLEAR_SPAWNPOINT,
    SET_SPAWNPOINT_HERE,
    REPLACE_NEARBY_WATER_WITH_LAVA,
    TEMPORARY_CAGE,
    TEMPORARY_FILL,
    SPAWN_VIEWER_MINION,
    CLEAR_VIEWER_MINIONS,
    PLACE_CHERRY_TREE,
    PLACE_DUNGEON,
    PLACE_STRUCTURE,
    TELEPORT_BIOME,
    CLEAR_TOOL_CATEGORY,
    CLEAR_TRANSPORT_ITEMS,
    DROP_RANDOM_INVENTORY_ITEM,
    DROP_HELD_ITEM,
    DROP_HOTBAR_ITEMS,
    STRIP_ARMOR,
    DUMP_INVENTORY_FAR,
    SET_FOOD,
    SET_HEALTH,
    ENABLE_YEET_MOBS,
    DISABLE_YEET_MOBS,
    ENABLE_ONE_PUNCH_MAN,
    DISABLE_ONE_PUNCH_MAN,
    ENABLE_ONE_SHOOT_TREES,
    DISABLE_ONE_SHOOT_TREES,
    SET_EXPLOSIVE_PROJECTILES,
    DISABLE_EXPLOSIVE_PROJECTILES,
    ENABLE_POKEBALL,
    DISABLE_POKEBALL,
    PLACE_AMETHYST_GEODE(false);

    private static final String PREFIX = "brisalix:";
    /**
     * toUnmodifiableMap throws on duplicate keys, so two constants that produced the same wire
     * name would make class initialisation fail.
     */
    private static final Map<String, BrisalixOpcode> BY_WIRE_NAME = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(BrisalixOpcode::wireName, Function.identity()));
    /**
     * The EnumSet iterates in declaration order, and the unmodifiable wrapper keeps callers from
     * changing this shared set.
     */
    private static final Set<BrisalixOpcode> EMITTABLE = Collections.unmodifiableSet(Arrays.stream(values())
            .filter(BrisalixOpcode::isEmittable)
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(BrisalixOpcode.class))));

    private final boolean emittable;

    /**
     * Constants declared without arguments are emittable.
     */
    BrisalixOpcode() {
        this(true);
    }

    BrisalixOpcode(boolean emittable) {
        this.emittable = emittable;
    }

    public String wireName() {
        // For example SWAP_MAINHAND_WATER_BUCKET becomes "brisalix:swap-mainhand-water-bucket". ROOT
        // locale keeps lower-casing independent of the default locale.
        return PREFIX + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public boolean isEmittable() {
        return emittable;
    }

    public static Set<BrisalixOpcode> emittableOpcodes() {
        return EMITTABLE;
    }

    /**
     * The match is exact and case-sensitive, so brisalix:Set-Food finds nothing and yields empty.
     */
    public static Optional<BrisalixOpcode> fromWireName(String wireName) {
        return Optional.ofNullable(BY_WIRE_NAME.get(wireName));
    }
}
