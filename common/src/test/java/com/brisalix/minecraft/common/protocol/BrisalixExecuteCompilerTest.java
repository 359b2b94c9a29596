/*
 * Tests BrisalixExecuteCompiler.compile, which turns an execute messageType and its data object
 * into a payload with a commands array of game command strings, or null when the request is
 * invalid. MinecraftCapabilities choose the syntax. Null gives generic-prefixed attribute ids, a
 * Saddle flag and enchantments nested under levels. MODERN gives flat attribute ids, equipment
 * saddles, flat enchantment maps and one extra hostile type. The tests walk each message family,
 * check clamping of out-of-range numbers and composite inheritance, and list inputs that compile
 * to null.
 */
package com.brisalix.minecraft.common.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.brisalix.minecraft.common.protocol.MinecraftBridgeProtocol.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BrisalixExecuteCompilerTest {
    /**
     * The second capability set: flat ids, equipment saddles, flat enchantments, and breeze as an
     * extra hostile type.
     */
    private static final MinecraftCapabilities MODERN = new MinecraftCapabilities(
            MinecraftCapabilities.AttributeIdStyle.FLAT,
            MinecraftCapabilities.SaddleRepresentation.EQUIPMENT_NBT,
            MinecraftCapabilities.EnchantmentComponentStyle.FLAT,
            List.of("minecraft:breeze")
    );

    /** The data is read leniently, so tests may write {food: 5, entity: 'pig'}. */
    private static List<String> compile(String messageType, String data, MinecraftCapabilities capabilities) {
        // Unwraps the commands array into strings so assertions compare plain lists. A null
        // payload is passed through, so invalid cases can use assertNull.
        JsonObject payload = BrisalixExecuteCompiler.compile(
                messageType, JsonParser.parseString(data).getAsJsonObject(), capabilities);
        if (payload == null) {
            return null;
        }
        List<String> commands = new ArrayList<>();
        for (JsonElement command : payload.getAsJsonArray("commands")) {
            commands.add(command.getAsString());
        }
        return commands;
    }

    /**
     * Null capabilities select the default syntax.
     */
    private static List<String> compile(String messageType, String data) {
        return compile(messageType, data, null);
    }

    @Test
    void dispatchTrimsDropsSlashAndSkipsBlanks() {
        // A leading slash is removed, surrounding spaces are trimmed and blank entries are
        // dropped. An empty list compiles to no commands, but any non-string entry rejects the
        // whole request.
        assertEquals(List.of("say hi", "time set day"),
                compile(COMMAND_DISPATCH, "{commands: ['/say hi', '  ', ' time set day ']}"));
        assertEquals(List.of(), compile(COMMAND_DISPATCH, "{commands: []}"));
        assertNull(compile(COMMAND_DISPATCH, "{commands: ['say hi', 5]}"));
    }

    @Test
    void entities() {
        // A bare entity name gains the minecraft: namespace and spawns one block above the player.
        assertEquals(List.of("summon minecraft:zombie ~ ~1 ~"), compile(ENTITY_SPAWN, "{entity: 'zombie'}"));
        // Count 2 repeats the same command. saddled and flipped share one NBT compound, with
        // flipped written as a tag.
        assertEquals(Collections.nCopies(2, "summon minecraft:pig ~ ~1 ~ {Saddle:1b,Tags:[\"brisalix_flipped\"]}"),
                compile(ENTITY_SPAWN, "{entity: 'pig', count: 2, saddled: true, flipped: true}"));
        // Under MODERN the saddle is an equipment entry instead of the Saddle flag.
        assertEquals(List.of("summon minecraft:pig ~ ~1 ~ {equipment:{saddle:{id:\"minecraft:saddle\",count:1}}}"),
                compile(ENTITY_SPAWN, "{entity: 'pig', saddled: true}", MODERN));

        // A minion request becomes a custom command with the namespaced entity, the behavior, an
        // invincible flag, and a fourth argument derived from the name rather than the name
        // itself.
        assertEquals(List.of(
                        "brisalix:spawn-viewer-minion [\"minecraft:wolf\",\"guardian\",\"invincible\",\"QW5uPz4-\"]"),
                compile(ENTITY_MINION, "{entity: 'wolf', behavior: 'guardian', invincible: true, name: 'Ann?>>'}"));
        assertEquals(List.of("brisalix:clear-viewer-minions"),
                compile(ENTITY_MINION, "{operation: 'clear-viewer-minions'}"));

        // A radius of 500 is capped to 128, and a namespaced id passes through unchanged.
        assertEquals(List.of("kill @e[type=mod:imp,distance=..128]"),
                compile(ENTITY_REMOVE, "{entity: 'mod:imp', radius: 500}"));
        // hostile expands to one kill per type from a fixed list, each within the default radius
        // of 32: 29 types by default, with zombie first and piglin_brute last.
        List<String> hostile = compile(ENTITY_REMOVE, "{entity: 'hostile'}");
        assertEquals(29, hostile.size());
        assertEquals("kill @e[type=minecraft:zombie,distance=..32]", hostile.get(0));
        assertEquals("kill @e[type=minecraft:piglin_brute,distance=..32]", hostile.get(28));
        // MODERN appends its extra hostile types after the base list, making 30 with breeze last.
        List<String> modernHostile = compile(ENTITY_REMOVE, "{entity: 'hostile'}", MODERN);
        assertEquals(30, modernHostile.size());
        assertEquals("kill @e[type=minecraft:breeze,distance=..32]", modernHostile.get(29));
    }

    @Test
    void items() {
        // sharpness gains its namespace and unbreaking 300 is capped at 255. The default syntax
        // nests the map under levels, while MODERN writes it flat.
        String give = "{item: 'diamond_sword', count: 2, enchantments: {sharpness: 5, 'minecraft:unbreaking': 300}}";
        assertEquals(List.of("give @a[limit=1] minecraft:diamond_sword[minecraft:enchantments="
                        + "{levels:{\"minecraft:sharpness\":5,\"minecraft:unbreaking\":255}}] 2"),
                compile(ITEM_GIVE, give));
        assertEquals(List.of("give @a[limit=1] minecraft:diamond_sword[minecraft:enchantments="
                        + "{\"minecraft:sharpness\":5,\"minecraft:unbreaking\":255}] 2"),
                compile(ITEM_GIVE, give, MODERN));
        // A missing count defaults to 1.
        assertEquals(List.of("give @a[limit=1] minecraft:stick 1"), compile(ITEM_GIVE, "{item: 'stick'}"));

        assertEquals(List.of("enchant @a[limit=1] minecraft:sharpness 3"),
                compile(ITEM_ENCHANT, "{enchantment: 'sharpness', level: 3}"));
        // An operation request maps to a custom opcode with no arguments.
        assertEquals(List.of("brisalix:remove-all-curses"), compile(ITEM_ENCHANT, "{operation: 'remove-all-curses'}"));
    }

    @Test
    void player() {
        // seconds 5000000 is capped at 1000000 and amplifier 300 at 255. hideParticles true
        // becomes the trailing true.
        assertEquals(List.of("effect give @a[limit=1] minecraft:speed 1000000 255 true"),
                compile(PLAYER_EFFECT, "{effect: 'speed', seconds: 5000000, amplifier: 300, hideParticles: true}"));
        assertEquals(List.of("effect clear @a[limit=1]"), compile(PLAYER_EFFECT, "{operation: 'clear'}"));

        // A short attribute name gets the generic. prefix by default, while MODERN uses the bare
        // name. A name already written as generic.scale is rejected under the default syntax.
        assertEquals(List.of("attribute @a[limit=1] minecraft:generic.max_health base set 40"),
                compile(PLAYER_ATTRIBUTE, "{attribute: 'max_health', value: 40.0}"));
        assertEquals(List.of("attribute @a[limit=1] minecraft:scale base set 0.5"),
                compile(PLAYER_ATTRIBUTE, "{attribute: 'scale', value: 0.5}", MODERN));
        assertNull(compile(PLAYER_ATTRIBUTE, "{attribute: 'generic.scale', value: 1}"));

        // The offhand slot maps to weapon.offhand.
        assertEquals(List.of("item replace entity @a[limit=1] weapon.offhand with minecraft:shield"),
                compile(PLAYER_EQUIPMENT, "{slot: 'offhand', item: 'shield'}"));

        // Food 50 is clamped to 20 and health 7.5 is kept, with food emitted first. Data with
        // neither field compiles to null.
        assertEquals(List.of("brisalix:set-food [\"20\"]", "brisalix:set-health [\"7.5\"]"),
                compile(PLAYER_VITALS, "{food: 50, health: 7.5}"));
        assertNull(compile(PLAYER_VITALS, "{}"));

        // Freeze zeroes movement speed and jump strength, and unfreeze restores 0.1 and 0.42.
        // seconds adds nothing to the unfreeze output.
        assertEquals(List.of("attribute @a[limit=1] minecraft:generic.movement_speed base set 0",
                        "attribute @a[limit=1] minecraft:generic.jump_strength base set 0"),
                compile(PLAYER_MOVEMENT, "{operation: 'freeze'}"));
        assertEquals(List.of("attribute @a[limit=1] minecraft:movement_speed base set 0.1",
                        "attribute @a[limit=1] minecraft:jump_strength base set 0.42"),
                compile(PLAYER_MOVEMENT, "{operation: 'unfreeze', seconds: 5}", MODERN));
        // The biome gains its namespace and becomes the single custom argument.
        assertEquals(List.of("brisalix:teleport-biome [\"minecraft:cherry_grove\"]"),
                compile(PLAYER_MOVEMENT, "{operation: 'teleport-biome', biome: 'cherry_grove'}"));

        // maxStacks travels as a string argument, and the offhand slot expands here just as it
        // does for equipment.
        assertEquals(List.of("brisalix:clear-tool-category [\"pickaxe\",\"3\"]"),
                compile(PLAYER_INVENTORY, "{operation: 'clear-tool-category', category: 'pickaxe', maxStacks: 3}"));
        assertEquals(List.of("brisalix:drop-held-item [\"weapon.offhand\"]"),
                compile(PLAYER_INVENTORY, "{operation: 'drop-held-item', slot: 'offhand'}"));
    }

    @Test
    void client() {
        // Volume 12 is capped at 10 and pitch is kept. The sound plays on the master channel at
        // the player's position.
        assertEquals(List.of("playsound minecraft:entity.creeper.primed master @a[limit=1] ~ ~ ~ 10 0.5"),
                compile(CLIENT_SOUND, "{sound: 'entity.creeper.primed', volume: 12, pitch: 0.5}"));
        // With only a particle named, the defaults are spread 1 on each axis, speed 0.05, count
        // 50, and forced display.
        assertEquals(List.of("particle minecraft:flame ~ ~1 ~ 1 1 1 0.05 50 force"),
                compile(CLIENT_PARTICLE, "{particle: 'flame'}"));
        // The subtitle command comes before the title, and inner quotes are backslash-escaped
        // inside the JSON text.
        assertEquals(List.of("title @a[limit=1] subtitle \"from \\\"Ann\\\"\"", "title @a[limit=1] title \"Hi\""),
                compile(CLIENT_TITLE, "{title: 'Hi', subtitle: 'from \"Ann\"'}"));
        assertEquals(List.of("tellraw @a[limit=1] \"hello\""), compile(CLIENT_CHAT, "{message: 'hello'}"));
        // Each firework is a separate rocket spawned with LifeTime 20.
        assertEquals(Collections.nCopies(2, "summon minecraft:firework_rocket ~ ~1 ~ {LifeTime:20}"),
                compile(CLIENT_FIREWORK, "{count: 2}"));
    }

    @Test
    void world() {
        assertEquals(List.of("weather thunder"), compile(WORLD_WEATHER, "{weather: 'thunder'}"));
        assertEquals(List.of("time set noon"), compile(WORLD_TIME, "{time: 'noon'}"));
        // A negative numeric time is clamped to 0, while named times pass through.
        assertEquals(List.of("time set 0"), compile(WORLD_TIME, "{time: -5}"));

        // World rule operations become custom commands whose arguments are seconds, a mode, or a
        // namespaced entity plus seconds.
        assertEquals(List.of("brisalix:enable-yeet-mobs [\"30\"]"),
                compile(WORLD_RULE, "{operation: 'enable-yeet-mobs', seconds: 30}"));
        assertEquals(List.of("brisalix:set-explosive-projectiles [\"both\"]"),
                compile(WORLD_RULE, "{operation: 'set-explosive-projectiles', mode: 'both'}"));
        assertEquals(List.of("brisalix:enable-pokeball [\"minecraft:cow\",\"10\"]"),
                compile(WORLD_RULE, "{operation: 'enable-pokeball', entity: 'cow', seconds: 10}"));

        // seconds 0 is raised to 1.
        assertEquals(List.of("brisalix:temporary-cage [\"minecraft:glass\",\"1\"]"),
                compile(WORLD_BLOCK, "{operation: 'temporary-cage', block: 'glass', seconds: 0}"));
        // from and to are appended after block and seconds as six integers, from first. A
        // coordinate with only two elements rejects the request.
        String fill = "{operation: 'temporary-fill', block: 'cobweb', seconds: 5, to: [1, 2, 1], from: ";
        assertEquals(List.of("brisalix:temporary-fill [\"minecraft:cobweb\",\"5\",\"-1\",\"0\",\"-1\",\"1\",\"2\",\"1\"]"),
                compile(WORLD_BLOCK, fill + "[-1, 0, -1]}"));
        assertNull(compile(WORLD_BLOCK, fill + "[0, 0]}"));

        assertEquals(List.of("brisalix:place-structure [\"minecraft:igloo\"]"),
                compile(WORLD_STRUCTURE, "{structure: 'igloo'}"));
        assertEquals(List.of("brisalix:bee-disaster"), compile(WORLD_STRUCTURE, "{operation: 'bee-disaster'}"));

        // fuseSeconds 1.5 becomes a fuse of 30 ticks, at 20 ticks per second.
        assertEquals(List.of("summon minecraft:tnt ~ ~ ~ {fuse:30}"), compile(WORLD_EXPLOSION, "{fuseSeconds: 1.5}"));
    }

    @Test
    void compositeChildrenInheritParentFields() {
        // Children lacking a field take it from the parent: the rule gets seconds 20, the second
        // step keeps its own food 4, and the third, which has no data, takes food 3.
        String data = "{seconds: 20, food: 3, operations: ["
                + "{messageType: 'minecraft.world.rule', data: {operation: 'enable-one-punch-man'}},"
                + "{messageType: 'minecraft.player.vitals', data: {food: 4}},"
                + "{messageType: 'minecraft.player.vitals'}]}";
        assertEquals(List.of("brisalix:enable-one-punch-man [\"20\"]", "brisalix:set-food [\"4\"]",
                        "brisalix:set-food [\"3\"]"),
                compile(COMPOSITE, data));
        // When a composite is refused, the whole composite compiles to null rather than giving
        // partial output, as with these two weather steps.
        assertNull(compile(COMPOSITE, "{operations: [{messageType: 'minecraft.world.weather', data: {weather: 'rain'}},"
                + "{messageType: 'minecraft.world.weather', data: {weather: 'snow'}}]}"));
    }

    @Test
    void invalidRequestsCompileToNull() {
        // Each case compiles to null: the catalog selector type, a null type, a spawn without an
        // entity, an entity id carrying extra command text, an enchantment key with brackets and
        // spaces, a count given as a string or a fraction, a boolean given as a string, and an
        // unknown inventory operation.
        assertNull(compile(CATALOG_SELECTOR, "{}"));
        assertNull(compile(null, "{}"));
        assertNull(compile(ENTITY_SPAWN, "{count: 2}"));
        assertNull(compile(ENTITY_SPAWN, "{entity: 'zombie ~ ~ ~ {}'}"));
        assertNull(compile(ITEM_GIVE, "{item: 'stick', enchantments: {'sharpness 5] ': 1}}"));
        assertNull(compile(ENTITY_SPAWN, "{entity: 'zombie', count: '5'}"));
        assertNull(compile(ENTITY_SPAWN, "{entity: 'zombie', count: 2.5}"));
        assertNull(compile(ENTITY_SPAWN, "{entity: 'zombie', saddled: 'yes'}"));
        assertNull(compile(PLAYER_INVENTORY, "{operation: 'sniper-tower'}"));
    }
}
