/*
 * Defines the names used on both ends of the bridge: a protocol revision number, a service id, and
 * string operation ids in a dotted minecraft.area.action form. capabilities() copies a fixed
 * subset of those ids, in declaration order, into a Gson JsonArray. The class is a constant holder
 * with a static builder and no instances, so it keeps no mutable state.
 */
package com.brisalix.minecraft.common.protocol;

import com.google.gson.JsonArray;

public final class MinecraftBridgeProtocol {
    /**
     * A single integer for the protocol revision, published alongside the operation ids rather
     * than inside them.
     */
    public static final int PROTOCOL_VERSION = 2;
    public static final String SERVICE_ID = "brisalix-minecraft";

    /**
     * Each value below is the exact text a peer sees for that operation, so editing a string
     * changes what capabilities() emits and what must match on the other side.
     */
    public static final String COMMAND_DISPATCH = "minecraft.command.dispatch";
    public static final String ENTITY_SPAWN = "minecraft.entity.spawn";
    public static final String ENTITY_MINION = "minecraft.entity.minion";
    public static final String ENTITY_REMOVE = "minecraft.entity.remove";
    public static final String ITEM_GIVE = "minecraft.item.give";
    public static final String ITEM_ENCHANT = "minecraft.item.enchant";
    public static final String PLAYER_EFFECT = "minecraft.player.effect";
    public static final String PLAYER_ATTRIBUTE = "minecraft.player.attribute";
    public static final String PLAYER_EQUIPMENT = "minecraft.player.equipment";
    public static final String CLIENT_SOUND = "minecraft.client.sound";
    public static final String CLIENT_PARTICLE = "minecraft.client.particle";
    public static final String CLIENT_TITLE = "minecraft.client.title";
    public static final String CLIENT_CHAT = "minecraft.client.chat";
    public static final String CLIENT_FIREWORK = "minecraft.client.firework";
    public static final String WORLD_WEATHER = "minecraft.world.weather";
    public static final String WORLD_TIME = "minecraft.world.time";
    public static final String PLAYER_VITALS = "minecraft.player.vitals";
    public static final String PLAYER_MOVEMENT = "minecraft.player.movement";
    public static final String WORLD_RULE = "minecraft.world.rule";
    public static final String PLAYER_INVENTORY = "minecraft.player.inventory";
    /**
     * The constant is called COMPOSITE, but its string ends in composite.sequence, so search by
     * value rather than by name when tracing it.
     */
    public static final String COMPOSITE = "minecraft.composite.sequence";
    public static final String WORLD_BLOCK = "minecraft.world.block";
    public static final String WORLD_STRUCTURE =
            "minecraft.world.structure";
    public static final String WORLD_EXPLOSION =
            "minecraft.world.explosion";
    public static final String CATALOG_SELECTOR =
            "minecraft.catalog.selector";

    /**
     * Private so the class can't be instantiated; every member is static.
     */
    private MinecraftBridgeProtocol() {
    }

    /**
     * Builds a new array on each call, so a caller can change its copy without affecting others.
     * The order of the add calls sets the array order, and 24 ids are added, which is one fewer
     * than the number of operation constants declared above.
     */
    public static JsonArray capabilities() {
        JsonArray capabilities = new JsonArray();
        capabilities.add(COMMAND_DISPATCH);
        capabilities.add(ENTITY_SPAWN);
        capabilities.add(ENTITY_MINION);
        capabilities.add(ENTITY_REMOVE);
        capabilities.add(ITEM_GIVE);
        capabilities.add(ITEM_ENCHANT);
        capabilities.add(PLAYER_EFFECT);
        capabilities.add(PLAYER_ATTRIBUTE);
        capabilities.add(PLAYER_EQUIPMENT);
        capabilities.add(CLIENT_SOUND);
        capabilities.add(CLIENT_PARTICLE);
        capabilities.add(CLIENT_TITLE);
        capabilities.add(CLIENT_CHAT);
        capabilities.add(CLIENT_FIREWORK);
        capabilities.add(WORLD_WEATHER);
        capabilities.add(WORLD_TIME);
        capabilities.add(PLAYER_VITALS);
        capabilities.add(PLAYER_MOVEMENT);
        capabilities.add(WORLD_RULE);
        capabilities.add(PLAYER_INVENTORY);
        capabilities.add(COMPOSITE);
        capabilities.add(WORLD_BLOCK);
        capabilities.add(WORLD_STRUCTURE);
        capabilities.add(WORLD_EXPLOSION);
        return capabilities;
    }
}
