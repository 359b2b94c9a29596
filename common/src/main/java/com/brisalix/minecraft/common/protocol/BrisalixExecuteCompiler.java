/*
 * Compiles one execute request into Minecraft command strings and wraps them as the commands array
 * of the payload. compile replaces null arguments with defaults, then commands switches on the
 * message type. Each case reads its fields through small validating readers (string, choice, id,
 * name, bool, whole, number), which throw the private Invalid exception on bad input; compile
 * turns that exception into a null result. Opcode cases pick a BrisalixOpcode from the request's
 * operation, and brisalix encodes that opcode's arguments through BrisalixCommand.
 * MinecraftCapabilities choose between version-specific syntaxes for saddles, enchantment
 * components and attribute ids, and composite calls commands again for each child operation.
 */
package com.brisalix.minecraft.common.protocol;

import com.brisalix.minecraft.common.gameplay.GameplayToggles;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import static com.brisalix.minecraft.common.protocol.BrisalixOpcode.*;
import static com.brisalix.minecraft.common.protocol.MinecraftBridgeProtocol.*;

/**
 * Turns one {@code execute} request into the payload forwarded to the server,
 * {@code {"commands":[...]}}. Returns null for an unknown message type or for data that is missing,
 * of the wrong type or unsafe; an empty array means "valid, but nothing to run". The acting player
 * is written {@code @a[limit=1]}, which the server rewrites to {@code @s}.
 */
public final class BrisalixExecuteCompiler {
    /**
     * Turns free text into a quoted, escaped JSON string so it can be passed as a text component
     * in title and tellraw commands.
     */
    private static final Gson GSON = new Gson();
    /**
     * Resource id check: an optional lower-case namespace ending in a colon, then a path of
     * lower-case letters, digits, underscore, dot, hyphen and slash. "zombie" and "mymod:boss/one"
     * pass; "Zombie" and "a:b:c" fail.
     */
    private static final Pattern ID = Pattern.compile("^([a-z0-9_.-]+:)?[a-z0-9_./-]+$");
    /**
     * Used with matches(), so the whole value must be lower-case letters and underscores, with no
     * namespace, digits or dots.
     */
    private static final Pattern NAME = Pattern.compile("[a-z_]+");
    private static final String PLAYER = "@a[limit=1]";
    /**
     * Bare entity paths; remove prefixes each one with minecraft: when the request names
     * "hostile".
     */
    private static final List<String> HOSTILE_ENTITIES = List.of(
            "zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray", "wither_skeleton",
            "creeper", "spider", "cave_spider", "witch", "slime", "magma_cube", "phantom", "blaze",
            "ghast", "silverfish", "endermite", "guardian", "elder_guardian", "shulker", "pillager",
            "vindicator", "evoker", "ravager", "vex", "hoglin", "zoglin", "piglin_brute"
    );
    /**
     * Maps the request's slot word to the slot name that item replace uses; any other slot value
     * is rejected in the PLAYER_EQUIPMENT case.
     */
    private static final Map<String, String> EQUIPMENT_SLOTS = Map.of(
            "head", "armor.head",
            "chest", "armor.chest",
            "legs", "armor.legs",
            "feet", "armor.feet",
            "mainhand", "weapon.mainhand",
            "offhand", "weapon.offhand"
    );

    private BrisalixExecuteCompiler() {
    }

    /**
     * A null message type becomes "", which falls to the default case and yields null. Null data
     * becomes an empty object, so required fields then fail, and null capabilities fall back to
     * BASELINE. An Invalid thrown anywhere, including inside a composite child, discards every
     * command built so far.
     */
    public static JsonObject compile(String messageType, JsonObject data, MinecraftCapabilities capabilities) {
        List<String> commands;
        try {
            commands = commands(
                    messageType == null ? "" : messageType,
                    data == null ? new JsonObject() : data,
                    capabilities == null ? MinecraftCapabilities.BASELINE : capabilities
            );
        } catch (Invalid invalid) {
            return null;
        }
        JsonArray array = new JsonArray();
        commands.forEach(array::add);
        JsonObject payload = new JsonObject();
        payload.add("commands", array);
        return payload;
    }

    /**
     * Each case either returns finished command strings or throws Invalid, and the first bad field
     * aborts the whole request. The order of reads within a case therefore never changes the
     * outcome.
     */
    private static List<String> commands(String messageType, JsonObject data, MinecraftCapabilities capabilities) {
        return switch (messageType) {
            case COMMAND_DISPATCH -> dispatch(data);
            case ENTITY_SPAWN -> spawn(data, capabilities);
            // With no operation, the fallback name spawn-viewer-minion is looked up; any operation
            // given must match SPAWN_VIEWER_MINION or CLEAR_VIEWER_MINIONS.
            case ENTITY_MINION -> List.of(brisalix(
                    opcode(data, "spawn-viewer-minion", SPAWN_VIEWER_MINION, CLEAR_VIEWER_MINIONS), data));
            case ENTITY_REMOVE -> remove(data, capabilities);
            // The optional enchantment component is appended directly to the item id, followed by
            // a count clamped to 1..64 (default 1). Item "diamond_sword" with count 3 gives "give
            // @a[limit=1] minecraft:diamond_sword 3".
            case ITEM_GIVE -> List.of("give " + PLAYER + " " + id(data, "item")
                    + enchantments(data, capabilities) + " " + whole(data, "count", 1L, 1, 64));
            // Without an operation this is a vanilla enchant with a level of 1..255 (default 1).
            // With an operation, it must name one of the two removal opcodes.
            case ITEM_ENCHANT -> List.of(get(data, "operation") == null
                    ? "enchant " + PLAYER + " " + id(data, "enchantment") + " " + whole(data, "level", 1L, 1, 255)
                    : brisalix(opcode(data, null, REMOVE_ALL_CURSES, REMOVE_ALL_ENCHANTMENTS), data));
            // With no operation: seconds 1..1,000,000 (default 30), amplifier 0..255 (default 0),
            // and hideParticles false when absent. The only accepted operation is "clear", which
            // gives "effect clear @a[limit=1]".
            case PLAYER_EFFECT -> List.of(get(data, "operation") == null
                    ? "effect give " + PLAYER + " " + id(data, "effect")
                            + " " + whole(data, "seconds", 30L, 1, 1_000_000)
                            + " " + whole(data, "amplifier", 0L, 0, 255) + " " + bool(data, "hideParticles")
                    : "effect " + choice(data, "operation", null, "clear") + " " + PLAYER);
            // The attribute name must be a flat lower-case name. The value may be any finite
            // number, written through decimal so that 0.1 stays 0.1 and 20.0 becomes 20.
            case PLAYER_ATTRIBUTE -> List.of(attribute(capabilities, name(data, "attribute"),
                    decimal(number(data, "value", null, -Double.MAX_VALUE, Double.MAX_VALUE))));
            case PLAYER_EQUIPMENT -> {
                // A missing slot throws inside string because its fallback is null; a present but
                // unknown slot maps to null and is caught by the check below.
                String slot = EQUIPMENT_SLOTS.get(string(data, "slot", null));
                if (slot == null) {
                    throw new Invalid();
                }
                yield List.of("item replace entity " + PLAYER + " " + slot + " with " + id(data, "item"));
            }
            case PLAYER_VITALS -> vitals(data);
            case PLAYER_MOVEMENT -> movement(data, capabilities);
            case PLAYER_INVENTORY -> List.of(brisalix(opcode(data, null, REPAIR_ALL_GEAR,
                    SWAP_MAINHAND_WATER_BUCKET, CLEAR_TOOL_CATEGORY, CLEAR_TRANSPORT_ITEMS,
                    DROP_RANDOM_INVENTORY_ITEM, DROP_HELD_ITEM, DROP_HOTBAR_ITEMS, STRIP_ARMOR,
                    DUMP_INVENTORY_FAR), data));
            // Volume is clamped to 0..10 and pitch to 0..2, both defaulting to 1.0; the sound
            // plays on the master source at the player's position.
            case CLIENT_SOUND -> List.of("playsound " + id(data, "sound") + " master " + PLAYER + " ~ ~ ~ "
                    + decimal(number(data, "volume", 1.0, 0, 10)) + " " + decimal(number(data, "pitch", 1.0, 0, 2)));
            // Particles appear one block above the player with a fixed 1 1 1 spread and speed
            // 0.05; count is 1..1000, default 50.
            case CLIENT_PARTICLE -> List.of("particle " + id(data, "particle") + " ~ ~1 ~ 1 1 1 0.05 "
                    + whole(data, "count", 50L, 1, 1000) + " force");
            case CLIENT_TITLE -> {
                List<String> title = new ArrayList<>();
                // The subtitle is optional and sent before the title command, so it is already set
                // when the title shows; the title itself is required.
                if (get(data, "subtitle") != null) {
                    title.add("title " + PLAYER + " subtitle " + GSON.toJson(string(data, "subtitle", null)));
                }
                title.add("title " + PLAYER + " title " + GSON.toJson(string(data, "title", null)));
                yield title;
            }
            case CLIENT_CHAT -> List.of("tellraw " + PLAYER + " " + GSON.toJson(string(data, "message", null)));
            // count is clamped to 1..10 before the int cast, so nCopies always gets a small
            // positive size.
            case CLIENT_FIREWORK -> Collections.nCopies((int) whole(data, "count", 1L, 1, 10),
                    "summon minecraft:firework_rocket ~ ~1 ~ {LifeTime:20}");
            case WORLD_WEATHER -> List.of("weather " + choice(data, "weather", null, "clear", "rain", "thunder"));
            case WORLD_TIME -> {
                JsonElement time = get(data, "time");
                // A numeric time is read as whole ticks 0..Integer.MAX_VALUE; any other value must
                // be one of the four named times. For example, 6000 gives "time set 6000" and
                // "noon" gives "time set noon".
                boolean ticks = time != null && time.isJsonPrimitive() && time.getAsJsonPrimitive().isNumber();
                yield List.of("time set " + (ticks
                        ? String.valueOf(whole(time, 0, Integer.MAX_VALUE))
                        : choice(data, "time", null, "day", "noon", "night", "midnight")));
            }
            case WORLD_RULE -> List.of(brisalix(opcode(data, null, ENABLE_YEET_MOBS, DISABLE_YEET_MOBS,
                    ENABLE_ONE_PUNCH_MAN, DISABLE_ONE_PUNCH_MAN, ENABLE_ONE_SHOOT_TREES, DISABLE_ONE_SHOOT_TREES,
                    SET_EXPLOSIVE_PROJECTILES, DISABLE_EXPLOSIVE_PROJECTILES, ENABLE_POKEBALL, DISABLE_POKEBALL),
                    data));
            case COMPOSITE -> composite(data, capabilities);
            case WORLD_BLOCK -> List.of(brisalix(
                    opcode(data, null, TEMPORARY_CAGE, TEMPORARY_FILL, REPLACE_NEARBY_WATER_WITH_LAVA), data));
            case WORLD_STRUCTURE -> List.of(brisalix(opcode(data, "place-structure",
                    PLACE_STRUCTURE, SNIPER_TOWER, BEE_DISASTER, PLACE_CHERRY_TREE, PLACE_DUNGEON), data));
            // Fuse seconds default to 2 and are clamped to 0..10, then multiplied by
            // TICKS_PER_SECOND and rounded to whole ticks.
            case WORLD_EXPLOSION -> List.of("summon minecraft:tnt ~ ~ ~ {fuse:"
                    + Math.round(number(data, "fuseSeconds", 2.0, 0, 10) * GameplayToggles.TICKS_PER_SECOND) + "}");
            // Unknown message types, including the empty string that compile substitutes for null,
            // end in a null result.
            default -> throw new Invalid();
        };
    }

    /**
     * The one place each Brisalix opcode gets its arguments, in the order
     * FabricServerGameActions parses them.
     */
    private static String brisalix(BrisalixOpcode opcode, JsonObject data) {
        // Arguments are read in the order they are passed to BrisalixCommand.encode; opcodes not
        // listed here are encoded with no arguments.
        return switch (opcode) {
            // The name is UTF-8 encoded and written as URL-safe Base64 without padding, so spaces
            // or quotes in it become one token of letters, digits, - and _. An absent name
            // defaults to empty.
            case SPAWN_VIEWER_MINION -> BrisalixCommand.encode(opcode,
                    id(data, "entity"),
                    choice(data, "behavior", "companion", "companion", "guardian"),
                    bool(data, "invincible") ? "invincible" : "mortal",
                    Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(string(data, "name", "").getBytes(StandardCharsets.UTF_8)));
            // A cage needs a block id and a required duration of at least one second.
            case TEMPORARY_CAGE -> BrisalixCommand.encode(opcode,
                    id(data, "block"), String.valueOf(whole(data, "seconds", null, 1, Integer.MAX_VALUE)));
            case TEMPORARY_FILL -> {
                // Produces eight arguments: block, seconds, then the three "from" values and the
                // three "to" values, each set checked by offsets.
                List<String> arguments = new ArrayList<>(List.of(
                        id(data, "block"), String.valueOf(whole(data, "seconds", null, 1, Integer.MAX_VALUE))));
                arguments.addAll(offsets(data, "from"));
                arguments.addAll(offsets(data, "to"));
                yield BrisalixCommand.encode(opcode, arguments.toArray(String[]::new));
            }
            case PLACE_STRUCTURE -> BrisalixCommand.encode(opcode, id(data, "structure"));
            case TELEPORT_BIOME -> BrisalixCommand.encode(opcode, id(data, "biome"));
            case CLEAR_TOOL_CATEGORY -> BrisalixCommand.encode(opcode,
                    name(data, "category"), String.valueOf(whole(data, "maxStacks", 1L, 1, Integer.MAX_VALUE)));
            // Only mainhand or offhand is accepted (default mainhand), sent as weapon.mainhand or
            // weapon.offhand.
            case DROP_HELD_ITEM -> BrisalixCommand.encode(opcode,
                    "weapon." + choice(data, "slot", "mainhand", "mainhand", "offhand"));
            // Food is required and clamped to 0..20; health below is also required but only needs
            // to be finite.
            case SET_FOOD -> BrisalixCommand.encode(opcode, String.valueOf(whole(data, "food", null, 0, 20)));
            case SET_HEALTH -> BrisalixCommand.encode(opcode,
                    decimal(number(data, "health", null, -Double.MAX_VALUE, Double.MAX_VALUE)));
            // Seconds are optional; without them, encode gets no arguments.
            case ENABLE_YEET_MOBS, ENABLE_ONE_PUNCH_MAN, ENABLE_ONE_SHOOT_TREES ->
                    BrisalixCommand.encode(opcode, withSeconds(data));
            // Mode is required and precedes the optional seconds.
            case SET_EXPLOSIVE_PROJECTILES -> BrisalixCommand.encode(opcode,
                    withSeconds(data, choice(data, "mode", null, "snowball", "arrow", "both")));
            case ENABLE_POKEBALL -> BrisalixCommand.encode(opcode, withSeconds(data, id(data, "entity")));
            default -> BrisalixCommand.encode(opcode);
        };
    }

    /**
     * Each element must be a JSON string. It is trimmed and one leading slash is removed, so "
     * /say hi " becomes "say hi". Entries left blank are skipped, so an array of blanks compiles
     * to an empty command list.
     */
    private static List<String> dispatch(JsonObject data) {
        List<String> commands = new ArrayList<>();
        for (JsonElement element : array(data, "commands")) {
            String command = string(element).trim();
            command = command.startsWith("/") ? command.substring(1) : command;
            if (!command.isBlank()) {
                commands.add(command);
            }
        }
        return commands;
    }

    private static List<String> spawn(JsonObject data, MinecraftCapabilities capabilities) {
        String entity = id(data, "entity");
        int count = (int) whole(data, "count", 1L, 1, 20);
        // setEmptyValue keeps braces out when no flag is set: "summon minecraft:pig ~ ~1 ~". With
        // both flags on legacy capabilities, the command ends "
        // {Saddle:1b,Tags:[\"brisalix_flipped\"]}".
        StringJoiner nbt = new StringJoiner(",", " {", "}").setEmptyValue("");
        if (bool(data, "saddled")) {
            // Legacy capabilities use the Saddle entity tag; others put a saddle item into the
            // equipment component.
            nbt.add(capabilities.saddleRepresentation() == MinecraftCapabilities.SaddleRepresentation.LEGACY_ENTITY_NBT
                    ? "Saddle:1b"
                    : "equipment:{saddle:{id:\"minecraft:saddle\",count:1}}");
        }
        if (bool(data, "flipped")) {
            nbt.add("Tags:[\"brisalix_flipped\"]");
        }
        // Produces count (1..20) identical summon commands, each spawning one entity one block
        // above the player.
        return Collections.nCopies(count, "summon " + entity + " ~ ~1 ~" + nbt);
    }

    private static List<String> remove(JsonObject data, MinecraftCapabilities capabilities) {
        String entity = string(data, "entity", null);
        long radius = whole(data, "radius", 32L, 1, 128);
        List<String> types = new ArrayList<>();
        if ("hostile".equals(entity)) {
            HOSTILE_ENTITIES.forEach(type -> types.add("minecraft:" + type));
            // Extras are added exactly as the capability returns them, without the id check or a
            // namespace prefix.
            types.addAll(capabilities.additionalHostileEntities());
        } else {
            types.add(id(entity));
        }
        List<String> commands = new ArrayList<>();
        types.forEach(type -> commands.add("kill @e[type=" + type + ",distance=.." + radius + "]"));
        return commands;
    }

    /**
     * Returns "" when enchantments is absent or an empty object, so nothing is appended to the
     * item id. Each key goes through id, and each level must be whole and is clamped to 1..255.
     * {"sharpness":5} becomes "minecraft:sharpness":5, wrapped in levels:{...} for the
     * LEVELS_WRAPPER style.
     */
    private static String enchantments(JsonObject data, MinecraftCapabilities capabilities) {
        JsonElement element = get(data, "enchantments");
        if (element == null) {
            return "";
        }
        if (!element.isJsonObject()) {
            throw new Invalid();
        }
        StringJoiner levels = new StringJoiner(",");
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            levels.add("\"" + id(entry.getKey()) + "\":" + whole(entry.getValue(), 1, 255));
        }
        if (levels.length() == 0) {
            return "";
        }
        return capabilities.enchantmentComponentStyle() == MinecraftCapabilities.EnchantmentComponentStyle.LEVELS_WRAPPER
                ? "[minecraft:enchantments={levels:{" + levels + "}}]"
                : "[minecraft:enchantments={" + levels + "}]";
    }

    /**
     * Food and health are each optional, but at least one is required; when both are present, food
     * is set first.
     */
    private static List<String> vitals(JsonObject data) {
        List<String> commands = new ArrayList<>();
        if (get(data, "food") != null) {
            commands.add(brisalix(SET_FOOD, data));
        }
        if (get(data, "health") != null) {
            commands.add(brisalix(SET_HEALTH, data));
        }
        if (commands.isEmpty()) {
            throw new Invalid();
        }
        return commands;
    }

    /**
     * The operation field is required. freeze sets base movement speed and jump strength to 0,
     * unfreeze writes the fixed values 0.1 and 0.42, and anything else must name one of the three
     * movement opcodes.
     */
    private static List<String> movement(JsonObject data, MinecraftCapabilities capabilities) {
        return switch (string(data, "operation", null)) {
            case "freeze" -> List.of(
                    attribute(capabilities, "movement_speed", "0"),
                    attribute(capabilities, "jump_strength", "0"));
            case "unfreeze" -> List.of(
                    attribute(capabilities, "movement_speed", "0.1"),
                    attribute(capabilities, "jump_strength", "0.42"));
            default -> List.of(brisalix(
                    opcode(data, null, TELEPORT_BIOME, SET_SPAWNPOINT_HERE, CLEAR_SPAWNPOINT), data));
        };
    }

    /**
     * Compiles each child with the parent's fields it lacks, as the server does for timed
     * children.
     */
    private static List<String> composite(JsonObject data, MinecraftCapabilities capabilities) {
        List<String> commands = new ArrayList<>();
        for (JsonElement element : array(data, "operations")) {
            if (!element.isJsonObject()) {
                throw new Invalid();
            }
            JsonObject operation = element.getAsJsonObject();
            // The child's data is deep-copied so that adding parent fields below leaves the
            // request object unchanged; missing or non-object data starts empty.
            JsonObject childData = operation.has("data") && operation.get("data").isJsonObject()
                    ? operation.getAsJsonObject("data").deepCopy() : new JsonObject();
            for (String key : data.keySet()) {
                // The child's own fields win, and operations is never inherited, so a nested
                // composite child needs its own operations array. With parent seconds 5, a child
                // with seconds 2 keeps 2, while a child without seconds gets 5.
                if (!"operations".equals(key) && !childData.has(key)) {
                    childData.add(key, data.get(key));
                }
            }
            // messageType is required and trimmed, then compiled through commands; one failing
            // child makes the whole request invalid.
            commands.addAll(commands(string(operation, "messageType", null).trim(), childData, capabilities));
        }
        return commands;
    }

    /**
     * For "max_health", legacy capabilities write minecraft:generic.max_health and others write
     * minecraft:max_health.
     */
    private static String attribute(MinecraftCapabilities capabilities, String name, String value) {
        String id = capabilities.attributeIdStyle() == MinecraftCapabilities.AttributeIdStyle.LEGACY_GENERIC_PREFIX
                ? "minecraft:generic." + name
                : "minecraft:" + name;
        return "attribute " + PLAYER + " " + id + " base set " + value;
    }

    /**
     * The operation field, or the fallback when it is absent, is prefixed with brisalix: and
     * matched against each allowed opcode's wireName. A null fallback makes the operation
     * required, and a name outside allowed throws even if another case accepts it.
     */
    private static BrisalixOpcode opcode(JsonObject data, String fallback, BrisalixOpcode... allowed) {
        String wireName = "brisalix:" + string(data, "operation", fallback);
        return Arrays.stream(allowed)
                .filter(opcode -> opcode.wireName().equals(wireName))
                .findFirst()
                .orElseThrow(Invalid::new);
    }

    /** The given arguments, then {@code seconds} when the data has it. */
    private static String[] withSeconds(JsonObject data, String... leading) {
        List<String> arguments = new ArrayList<>(List.of(leading));
        if (get(data, "seconds") != null) {
            // Seconds must be whole and are clamped to 0..GameplayToggles.FOREVER_SECONDS.
            arguments.add(String.valueOf(whole(data, "seconds", null, 0, GameplayToggles.FOREVER_SECONDS)));
        }
        return arguments.toArray(String[]::new);
    }

    /**
     * Requires an array of exactly three whole numbers, each clamped to the int range and returned
     * as strings.
     */
    private static List<String> offsets(JsonObject data, String key) {
        JsonArray offsets = array(data, key);
        if (offsets.size() != 3) {
            throw new Invalid();
        }
        List<String> values = new ArrayList<>();
        offsets.forEach(offset -> values.add(String.valueOf(whole(offset, Integer.MIN_VALUE, Integer.MAX_VALUE))));
        return values;
    }

    /** Absent and JSON null both read as missing. */
    private static JsonElement get(JsonObject data, String key) {
        JsonElement value = data.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    /** A null fallback makes the field required. */
    private static String string(JsonObject data, String key, String fallback) {
        JsonElement value = get(data, key);
        if (value == null && fallback != null) {
            return fallback;
        }
        // A present value of the wrong type throws even when a fallback exists.
        return string(value);
    }

    /**
     * Only JSON string primitives are accepted; numbers and booleans are never converted to text.
     */
    private static String string(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new Invalid();
        }
        return value.getAsString();
    }

    private static String choice(JsonObject data, String key, String fallback, String... allowed) {
        // The fallback is also checked against allowed, and a null fallback makes the field
        // required.
        String value = string(data, key, fallback);
        if (!List.of(allowed).contains(value)) {
            throw new Invalid();
        }
        return value;
    }

    private static String id(JsonObject data, String key) {
        return id(string(data, key, null));
    }

    private static String id(String value) {
        if (!ID.matcher(value).matches()) {
            throw new Invalid();
        }
        // Namespaced ids are kept as given and bare paths get minecraft:, so "zombie" becomes
        // "minecraft:zombie".
        return value.contains(":") ? value : "minecraft:" + value;
    }

    /** A flat lower-case name such as max_health or pickaxe. */
    private static String name(JsonObject data, String key) {
        String value = string(data, key, null);
        if (!NAME.matcher(value).matches()) {
            throw new Invalid();
        }
        return value;
    }

    /**
     * Absent or JSON null reads as false; any non-boolean, including the strings "true" and
     * "false", throws.
     */
    private static boolean bool(JsonObject data, String key) {
        JsonElement value = get(data, key);
        if (value == null) {
            return false;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new Invalid();
        }
        return value.getAsBoolean();
    }

    private static JsonArray array(JsonObject data, String key) {
        JsonElement value = get(data, key);
        if (value == null || !value.isJsonArray()) {
            throw new Invalid();
        }
        return value.getAsJsonArray();
    }

    /** A finite number clamped to [min, max]. */
    private static double number(JsonObject data, String key, Double fallback, double min, double max) {
        JsonElement value = get(data, key);
        // The fallback is returned unclamped, while a present value is clamped, so volume 50
        // becomes 10. With a null fallback and no value, finite is reached and throws.
        return value == null && fallback != null ? fallback : Math.max(min, Math.min(max, finite(value)));
    }

    /** Written without exponent or trailing zeros, as commands read it: 0.1, 20. */
    private static String decimal(double number) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is not written as its long
        // binary expansion; 20.0 strips to 2E+1, which toPlainString writes as 20.
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }

    private static long whole(JsonObject data, String key, Long fallback, long min, long max) {
        JsonElement value = get(data, key);
        // As with number, the fallback is used only when the field is absent or null, and it skips
        // the clamp.
        return value == null && fallback != null ? fallback : whole(value, min, max);
    }

    /** A whole number clamped to [min, max]; fractions are invalid. */
    private static long whole(JsonElement value, long min, long max) {
        double number = finite(value);
        // 3.0 passes as 3 and 3.5 throws. Clamping happens after this check, so 300 with a max of
        // 255 gives 255.
        if (number != Math.rint(number)) {
            throw new Invalid();
        }
        return (long) Math.max(min, Math.min(max, number));
    }

    private static double finite(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new Invalid();
        }
        double number = value.getAsDouble();
        // Rejecting NaN and infinities means the clamps and the long cast always see a real
        // number.
        if (!Double.isFinite(number)) {
            throw new Invalid();
        }
        return number;
    }

    /** Thrown by the field readers and turned into a null result by compile. */
    private static final class Invalid extends RuntimeException {
        private Invalid() {
            // Suppression and stack trace are turned off, keeping the exception cheap because it
            // only unwinds back to compile.
            super(null, null, false, false);
        }
    }
}
