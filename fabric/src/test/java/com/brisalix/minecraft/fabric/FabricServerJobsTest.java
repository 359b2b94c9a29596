/*
 * Runs each server job end to end: the execute helper compiles an execute request's JSON data with
 * BrisalixExecuteCompiler, sends the result from the client side as a
 * BrisalixCommandForwardPayload and ticks the server once. Tests then check three things: the
 * command lines read back from captured standard output, the transport events gathered in EVENTS,
 * and the world, inventory and player state. The mod and client initialisers and the event sink
 * are set up once, while each test builds its own MinecraftServer on a fresh temporary world
 * folder, places a new player, fires SERVER_STARTED and redirects System.out. Teardown restores
 * the stream and fires SERVER_STOPPING. Attack and block-break hooks are fired directly through
 * their Fabric event invokers rather than by simulated play.
 */
package com.brisalix.minecraft.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisalix.minecraft.common.protocol.BrisalixExecuteCompiler;
import com.brisalix.minecraft.common.text.TitleFit;
import com.brisalix.minecraft.fabric.client.BrisalixFabricClient;
import com.brisalix.minecraft.fabric.client.BrisalixFlippedEntityTracker;
import com.brisalix.minecraft.fabric.network.BrisalixCommandForwardPayload;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each server job from an execute request's data, compiled and forwarded as the bridge does, to
 * its end on the stand-in: the mod is initialised once, each test gets a fresh server, world
 * folder and player.
 */
class FabricServerJobsTest {
    /**
     * The list is shared by every test because the sink is registered only once. startServer
     * clears it after the start event, so each test sees only its own messages. A copy-on-write
     * list tolerates appends while a test iterates or compares it.
     */
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * This static flag keeps the mod initialisers and the sink registration to a single run, even
     * if initialiseModOnce is entered again in the same loaded class.
     */
    private static boolean initialised;

    /**
     * JUnit gives each test an empty folder, which becomes the server's world directory; the saved
     * gameplay state file checked below is written under it.
     */
    @TempDir
    Path worldDir;

    /**
     * Collects everything printed during a test body; dispatched() reads the command lines back
     * out of it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Saved just before redirection so stopServer can put the real stream back.
     */
    private PrintStream originalOut;
    private MinecraftServer server;
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeAll
    static void initialiseModOnce() {
        if (!initialised) {
            initialised = true;
            new BrisalixFabricMod().onInitialize();
            new BrisalixFabricClient().onInitializeClient();
            // Each event is recorded as "level: message", the exact form the assertions compare,
            // e.g. "info: Placed structure.".
            BrisalixFabricMod.registerTransportEventSink((level, message) -> EVENTS.add(level + ": " + message));
        }
    }

    @BeforeEach
    void startServer() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Streamer");
        server = new MinecraftServer(worldDir, profile);
        level = server.overworld();
        player = new ServerPlayer(level, profile);
        server.getPlayerList().placeNewPlayer(player);
        // Client-side code that looks these up through Minecraft.getInstance() now sees this
        // test's server and player.
        Minecraft.getInstance().singleplayerServer = server;
        Minecraft.getInstance().player = player;
        // Fired before EVENTS is cleared, so messages the mod reports while starting never reach
        // the assertions.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        EVENTS.clear();
        originalOut = System.out;
        // Redirected last, so only output from the test body is captured; autoflush makes each
        // printed line visible to dispatched() at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopServer() {
        // Output is restored first, so anything printed while the server stops goes to the real
        // console.
        System.setOut(originalOut);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        // Only the player is cleared; singleplayerServer keeps pointing at the stopped server
        // until the next startServer replaces it.
        Minecraft.getInstance().player = null;
    }

    /**
     * Compiles an execute request's data as the bridge does, forwards the commands from the client
     * side of the loop-back and runs one server tick.
     */
    private void execute(String messageType, String data) {
        // The compiler is given null as its third argument, and its JSON result travels as a
        // string inside the forward payload.
        String payload = BrisalixExecuteCompiler.compile(messageType, JsonParser.parseString(data).getAsJsonObject(), null).toString();
        ClientPlayNetworking.send(new BrisalixCommandForwardPayload(payload));
        // One tick is enough for the forwarded commands to be handled; tests that assert straight
        // after execute rely on this.
        server.tickServer();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /** The lines the stand-in's Commands printed. */
    private List<String> dispatched() {
        // Only lines beginning "[server] /" count, and substring(10) strips that ten-character
        // prefix, so "[server] /give @s minecraft:apple 1" becomes "give @s minecraft:apple 1".
        return out.toString(StandardCharsets.UTF_8).lines()
                .filter(line -> line.startsWith("[server] /")).map(line -> line.substring(10)).toList();
    }

    /** The items of the stacks dropped into the level, in order. */
    private List<Item> dropped() {
        // The order follows level.getAllEntities(), so list assertions expect dropped stacks to
        // come back in the order they entered the level.
        return level.getAllEntities().stream()
                .filter(ItemEntity.class::isInstance).map(e -> ((ItemEntity) e).getItem().getItem()).toList();
    }

    private void attack(Entity target) {
        // Only the callback runs and this helper applies no damage itself, which is why an attack
        // with no rule enabled leaves a mob's health at 20.
        AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
    }

    private static ItemStack stack(String path) {
        // The item's second argument is 0 here, while the repairable sword in the inventory test
        // is built with 1561.
        return new ItemStack(new Item(Identifier.withDefaultNamespace(path), 0));
    }

    private static BlockState block(String path) {
        // Blocks built separately are compared with assertEquals, so equality of these states must
        // rest on the identifier rather than on the instance.
        return new Block(Identifier.withDefaultNamespace(path)).defaultBlockState();
    }

    private static EntityType<Entity> type(String path) {
        return new EntityType<>(Identifier.withDefaultNamespace(path));
    }

    private LivingEntity mobAt(String path, double x, double z, String... tags) {
        // An anonymous subclass makes the LivingEntity concrete. It stands at y=64, and its tags
        // are added before it joins the level, so the server sees them from its first tick.
        LivingEntity mob = new LivingEntity(type(path), level) {};
        mob.setPos(x, 64, z);
        mob.entityTags().addAll(List.of(tags));
        level.addFreshEntity(mob);
        return mob;
    }

    @Test
    void vanillaCommandRunsAsThePlayerAndAnUnknownBrisalixCommandIsAnError() {
        // A give with only an item compiles to a count of 1, run for the player as @s.
        execute("minecraft.item.give", "{item: 'apple'}");
        // minecraft.command.dispatch passes any line on, so the server still meets unknown actions.
        execute("minecraft.command.dispatch", "{commands: ['brisalix:no-such-action']}");

        // Only the vanilla line reaches the printed command output; the brisalix: line is handled
        // by the mod and yields nothing but the error event.
        assertEquals(List.of("give @s minecraft:apple 1"), dispatched());
        assertEquals(List.of(
                "info: Command result success=true result=1 command=give @s minecraft:apple 1",
                "info: Dispatched command: give @s minecraft:apple 1",
                "error: Unrecognized Brisalix command: brisalix:no-such-action"), EVENTS);
    }

    @Test
    void structuresDispatchTheirPlacementCommands() {
        // The operation key picks a preset build at 5 ~ 5, while the structure key names a vanilla
        // structure placed 14 blocks ahead of the player at eye-level rotation 0.
        execute("minecraft.world.structure", "{operation: 'sniper-tower'}");
        execute("minecraft.world.structure", "{structure: 'igloo'}");

        List<String> lines = dispatched();
        // The fill from 5 63 5 to 5 72 5 makes a ten-block column, capped by the block at 75, with
        // the skeleton standing at 73.
        assertEquals(List.of(
                "fill 5 63 5 5 72 5 deepslate_bricks",
                "setblock 5 75 5 deepslate_bricks",
                "summon skeleton 5 73 5"), lines.subList(0, 3));
        // Only the prefix of the effect line is pinned down, not the rest of its selector and
        // arguments.
        assertTrue(lines.get(3).startsWith("execute positioned 5 73 5 run effect give @e[type=skeleton"));
        assertEquals("execute at @s rotated ~ 0 positioned ^ ^ ^14 run place structure minecraft:igloo", lines.get(4));
        assertEquals(List.of("info: Placed sniper tower.", "info: Placed structure."), EVENTS);
    }

    @Test
    void inventoryActionsChangeTheStacksAndReportTheirCounts() {
        // Holders are keyed by identifier, with the curse at level 1 and sharpness at 5, so
        // removing curses should leave exactly {sharpness: 5}.
        Holder<Enchantment> curse = new Holder.Reference<>(
                new ResourceKey<>(Identifier.withDefaultNamespace("vanishing_curse")), new Enchantment());
        Holder<Enchantment> sharpness = new Holder.Reference<>(
                new ResourceKey<>(Identifier.withDefaultNamespace("sharpness")), new Enchantment());
        ItemStack sword = new ItemStack(new Item(Identifier.withDefaultNamespace("diamond_sword"), 1561));
        // Damage 300 against the 1561 given at construction marks the sword as damaged gear for
        // the repair job.
        sword.setDamageValue(300);
        sword.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of(curse, 1, sharpness, 5)));
        List<ItemStack> items = player.getInventory().getNonEquipmentItems();
        // Slots 0 and 4 both lie in the hotbar; the oak boat in slot 4 is what
        // clear-transport-items removes.
        items.set(0, sword);
        items.set(4, stack("oak_boat"));

        // These three jobs run one after another: repair resets damage to 0, curse removal keeps
        // only sharpness, and clearing transport items empties slot 4.
        execute("minecraft.player.inventory", "{operation: 'repair-all-gear'}");
        execute("minecraft.item.enchant", "{operation: 'remove-all-curses'}");
        execute("minecraft.player.inventory", "{operation: 'clear-transport-items'}");
        assertEquals(0, sword.getDamageValue());
        assertEquals(Map.of(sharpness, 5), sword.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).levels());
        assertTrue(items.get(4).isEmpty());

        // Dropping the hotbar empties the whole list, because the sword in slot 0 is the only
        // stack left. The boat was cleared rather than dropped, so only the sword appears as an
        // item entity.
        execute("minecraft.player.inventory", "{operation: 'drop-hotbar-items'}");
        assertTrue(items.stream().allMatch(ItemStack::isEmpty));
        assertEquals(List.of(sword.getItem()), dropped());
        assertEquals(List.of(
                "info: Repaired 1 damaged gear stack(s).",
                "info: Removed curses from 1 inventory stack(s).",
                "info: Cleared 1 transport inventory stack(s).",
                "info: Dropped 1 hotbar stack(s)."), EVENTS);
    }

    @Test
    void vitalsAndSpawnPointChangeThePlayerAndABadNumberIsReported() {
        // Setting food to 5 is expected to set saturation to 5.0 as well; health is applied as the
        // float 7.5.
        execute("minecraft.player.vitals", "{food: 5, health: 7.5}");
        execute("minecraft.player.movement", "{operation: 'set-spawnpoint-here'}");
        assertEquals(5, player.getFoodData().getFoodLevel());
        assertEquals(5.0f, player.getFoodData().getSaturationLevel());
        assertEquals(7.5f, player.getHealth());
        // The spawn point is recorded at the player's block position, 0 64 0 for a freshly placed
        // player.
        assertEquals(new BlockPos(0, 64, 0), player.getRespawnConfig().respawnData().pos());

        execute("minecraft.player.movement", "{operation: 'clear-spawnpoint'}");
        // The compiler never writes a bad number; a dispatched line can.
        execute("minecraft.command.dispatch", "{commands: ['brisalix:set-health [\"lots\"]']}");
        // After clear-spawnpoint the respawn config is null, and the rejected health string leaves
        // health at 7.5.
        assertNull(player.getRespawnConfig());
        assertEquals(7.5f, player.getHealth());
        String last = EVENTS.get(EVENTS.size() - 1);
        // The failure arrives as a single error event whose text ends with the exception type and
        // the offending value.
        assertTrue(last.startsWith("error: Failed to process Brisalix Minecraft action."), last);
        assertTrue(last.endsWith("IllegalArgumentException: Invalid health: lots"), last);
    }

    @Test
    void temporaryCageIsRestoredOnceTheGameTimePassesItsDuration() {
        // The checked cage blocks are the floor under the feet, one side at foot level, and the
        // roof at y=66, two blocks above the feet.
        BlockPos floor = new BlockPos(0, 63, 0);
        BlockPos side = new BlockPos(1, 64, 0);
        BlockPos top = new BlockPos(0, 66, 0);
        // Seconds 1 means 20 ticks. execute's own tick brings game time to 1 and eighteen more
        // reach 19 with the cage still standing; the twentieth tick restores the earlier blocks.
        execute("minecraft.world.block", "{operation: 'temporary-cage', block: 'glass', seconds: 1}");
        for (BlockPos pos : List.of(floor, side, top)) {
            assertEquals(block("glass"), level.getBlockState(pos));
        }

        tick(18);
        assertEquals(19, level.getGameTime());
        assertEquals(block("glass"), level.getBlockState(side));
        tick(1);
        // Restoring puts back whatever was there before: stone below the feet and air elsewhere.
        assertEquals(block("stone"), level.getBlockState(floor));
        assertEquals(block("air"), level.getBlockState(side));
        assertEquals(block("air"), level.getBlockState(top));
    }

    @Test
    void temporaryFillPlacesItsBoxByThePlayerAndRestoresItAfterItsSeconds() {
        BlockPos ground = new BlockPos(1, 63, 2);
        BlockPos corner = new BlockPos(2, 64, 3);
        // from and to are offsets from the player at 0 64 0, so the box spans 1 63 2 to 2 64 3.
        // Two seconds is 40 ticks: 1 from execute plus 38 reaches 39 with the glass still up, and
        // the 40th tick clears it.
        execute("minecraft.world.block",
                "{operation: 'temporary-fill', block: 'glass', seconds: 2, from: [1, -1, 2], to: [2, 0, 3]}");
        assertEquals(block("glass"), level.getBlockState(ground));
        assertEquals(block("glass"), level.getBlockState(corner));

        tick(38);
        assertEquals(block("glass"), level.getBlockState(corner));
        tick(1);
        assertEquals(block("stone"), level.getBlockState(ground));
        assertEquals(block("air"), level.getBlockState(corner));

        // 65536 x 65536 x 1 blocks: past the cap, though the product wraps to 0 in an int.
        execute("minecraft.world.block",
                "{operation: 'temporary-fill', block: 'glass', seconds: 2, from: [0, 0, 0], to: [65535, 65535, 0]}");
        String last = EVENTS.get(EVENTS.size() - 1);
        // 65536 × 65536 × 1 = 4294967296, and the expected message carries that full count.
        assertTrue(last.endsWith("IllegalArgumentException: temporary-fill is too large: 4294967296 blocks"), last);
    }

    @Test
    void teleportBiomePutsThePlayerOnTheSurfaceOfAFoundBiome() {
        // The player starts off-centre at 10.2, 80, -3.7. A biome that is not found leaves them in
        // place, while a found one centres them on the block at 10.5 and -3.5, standing at the
        // surface height 64.
        player.setPos(10.2, 80, -3.7);
        execute("minecraft.player.movement", "{operation: 'teleport-biome', biome: 'desert'}");
        assertEquals(80.0, player.getY());
        execute("minecraft.player.movement", "{operation: 'teleport-biome', biome: 'plains'}");
        assertEquals(List.of(10.5, 64.0, -3.5), List.of(player.getX(), player.getY(), player.getZ()));
        assertEquals(List.of("info: Could not find requested biome nearby.", "info: Teleported player to biome."), EVENTS);

        // A cave biome under the plains: the player stands in the cave, not on the surface above it.
        BlockPos cave = new BlockPos(20, 40, 20);
        // Air at y=40 and y=41 gives the player two blocks of headroom; the biome is set only on
        // the lower block.
        level.setBlock(cave, block("air"), 3);
        level.setBlock(cave.above(), block("air"), 3);
        level.setBiome(cave, new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("lush_caves")), new Biome()));
        execute("minecraft.player.movement", "{operation: 'teleport-biome', biome: 'lush_caves'}");
        // The player is centred on the cave block and stands at its floor level of 40, not at the
        // surface height of 64.
        assertEquals(List.of(20.5, 40.0, 20.5), List.of(player.getX(), player.getY(), player.getZ()));
    }

    @Test
    void clearToolCategoryClearsUpToItsMaximumOfMatchingStacks() {
        List<ItemStack> items = player.getInventory().getNonEquipmentItems();
        // Three pickaxes go in slots 0 to 2 and a sword in slot 3. maxStacks 2 clears only slots 0
        // and 1, so the third pickaxe and the non-matching sword stay.
        List.of(0, 1, 2).forEach(slot -> items.set(slot, stack("iron_pickaxe")));
        items.set(3, stack("iron_sword"));

        execute("minecraft.player.inventory", "{operation: 'clear-tool-category', category: 'pickaxe', maxStacks: 2}");
        assertEquals(List.of(true, true, false, false), items.subList(0, 4).stream().map(ItemStack::isEmpty).toList());
        assertTrue(EVENTS.contains("info: Cleared 2 matching inventory stack(s)."));
    }

    @Test
    void dropHeldItemDropsTheOffhandOrTheSelectedStack() {
        ItemStack sword = stack("iron_sword");
        player.getInventory().getNonEquipmentItems().set(0, sword);
        // With slot "offhand" only the shield drops and the selected sword stays; with no slot,
        // the selected main-hand stack in slot 0 drops, giving the drop order shield, then sword.
        player.setItemSlot(EquipmentSlot.OFFHAND, stack("shield"));

        execute("minecraft.player.inventory", "{operation: 'drop-held-item', slot: 'offhand'}");
        assertTrue(player.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty());
        assertEquals(sword, player.getItemBySlot(EquipmentSlot.MAINHAND));
        execute("minecraft.player.inventory", "{operation: 'drop-held-item'}");
        assertTrue(player.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty());
        assertEquals(List.of(stack("shield").getItem(), sword.getItem()), dropped());
    }

    @Test
    void oneShootTreesFellsTheConnectedLogsOnceEnabled() {
        // A four-log trunk at 3 64..67 with leaves at 68, plus a separate log three blocks away at
        // 6 64 3 that must survive the felling.
        for (int y = 64; y < 68; y++) {
            level.setBlock(new BlockPos(3, y, 3), block("oak_log"), 3);
        }
        level.setBlock(new BlockPos(3, 68, 3), block("oak_leaves"), 3);
        level.setBlock(new BlockPos(6, 64, 3), block("oak_log"), 3);
        // This mimics a player breaking a block: the block is set to air first, then the
        // after-break event fires with the old state and no block entity.
        Runnable breakBottomLog = () -> {
            BlockPos bottom = new BlockPos(3, 64, 3);
            level.setBlock(bottom, block("air"), 3);
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, bottom, block("oak_log"), null);
        };

        breakBottomLog.run();
        // Before the rule is enabled, breaking the bottom log leaves the log above it standing.
        assertEquals(block("oak_log"), level.getBlockState(new BlockPos(3, 65, 3)));

        execute("minecraft.world.rule", "{operation: 'enable-one-shoot-trees'}");
        // The second break fells the logs at 65 to 67 and the leaves at 68, while the unconnected
        // log at 6 64 3 stays.
        breakBottomLog.run();
        for (int y = 65; y <= 68; y++) {
            assertEquals(block("air"), level.getBlockState(new BlockPos(3, y, 3)));
        }
        assertEquals(block("oak_log"), level.getBlockState(new BlockPos(6, 64, 3)));
    }

    @Test
    void timedExplosiveProjectilesExpireAfterTheirTicksAndAreSaved() throws Exception {
        // The gameplay state is saved to data/brisalix-gameplay.json under the world folder as
        // soon as the timed rule is set.
        Path state = worldDir.resolve("data").resolve("brisalix-gameplay.json");
        execute("minecraft.world.rule", "{operation: 'set-explosive-projectiles', mode: 'both', seconds: 2}");
        assertTrue(Files.readString(state).contains("\"explosive_projectiles\":{\"value\":\"both\""));

        // Two seconds is 40 ticks: execute's tick plus 38 reaches 39 with the timer still running.
        // The 40th tick ends it, emits the event and removes the key from the saved file.
        tick(38);
        assertFalse(EVENTS.contains("info: Gameplay action timer ended: explosive_projectiles"));
        tick(1);
        assertTrue(EVENTS.contains("info: Gameplay action timer ended: explosive_projectiles"));
        assertFalse(Files.readString(state).contains("explosive_projectiles"));
    }

    @Test
    void flippedEntitiesReachTheClientTrackerWithinTenTicks() {
        // Only the pig tagged brisalix_flipped should be reported; the untagged cow shows that
        // other entities are left out.
        LivingEntity flipped = mobAt("pig", 3, 3, "brisalix_flipped");
        LivingEntity upright = mobAt("cow", 4, 4);

        // Each round ticks the server and then runs the client's queued tasks, so anything the
        // server sends is applied on the client. The loop stops early once the pig is tracked,
        // after at most ten rounds.
        for (int i = 0; i < 10 && !BrisalixFlippedEntityTracker.isFlipped(flipped); i++) {
            server.tickServer();
            Minecraft.getInstance().runTasks();
        }
        assertTrue(BrisalixFlippedEntityTracker.isFlipped(flipped));
        assertFalse(BrisalixFlippedEntityTracker.isFlipped(upright));
    }

    @Test
    void friendlyMinionHitsOnTheirOwnerAreCancelled() {
        LivingEntity minion = mobAt("armor_stand", 2, 2,
                "brisalix_viewer_minion", "brisalix_minion_owner_" + player.getUUID());
        LivingEntity stranger = mobAt("zombie", 3, 3);
        // The first tick after a start picks up minions from their persisted tags.
        server.tickServer();

        // Damage from the owner's minion is cancelled, while damage from an untagged zombie is
        // not.
        assertTrue(FriendlyMinionDamageHandler.shouldCancel(player, new DamageSource(minion, minion)));
        assertFalse(FriendlyMinionDamageHandler.shouldCancel(player, new DamageSource(stranger, stranger)));

        // A snowball owned by the minion that hits the owner is expected to return true from
        // handleProjectileHit and to be removed.
        Snowball snowball = new Snowball(type("snowball"), level);
        snowball.setOwner(minion);
        level.addFreshEntity(snowball);
        assertTrue(FabricServerGameActions.handleProjectileHit(snowball, new EntityHitResult(player)));
        assertTrue(snowball.isRemoved());
    }

    @Test
    void explosiveModeTurnsMatchingProjectileHitsIntoTnt() {
        // The mode is snowball with no seconds given, so no timer is set for this rule.
        execute("minecraft.world.rule", "{operation: 'set-explosive-projectiles', mode: 'snowball'}");
        HitResult ground = new HitResult(new Vec3(1, 64, 1), HitResult.Type.BLOCK);
        Snowball snowball = new Snowball(type("snowball"), level);
        AbstractArrow arrow = new AbstractArrow(type("arrow"), level) {};
        level.addFreshEntity(snowball);
        level.addFreshEntity(arrow);

        // The arrow's hit is left alone. The snowball's hit also returns false, but it summons a
        // zero-fuse TNT at the hit point, written to three decimals, and the snowball is removed.
        assertFalse(FabricServerGameActions.handleProjectileHit(arrow, ground));
        assertFalse(FabricServerGameActions.handleProjectileHit(snowball, ground));
        assertEquals(List.of("execute positioned 1.000 64.000 1.000 run summon tnt ~ ~ ~ {fuse:0}"), dispatched());
        assertTrue(snowball.isRemoved());
        assertFalse(arrow.isRemoved());
    }

    @Test
    void onePunchManKillsAnAttackedMobOnceEnabled() {
        // A fresh zombie has 20 health. The callback alone leaves that unchanged until the rule is
        // on; after that the next attack drops it to 0.
        LivingEntity zombie = mobAt("zombie", 2, 0);
        attack(zombie);
        assertEquals(20.0f, zombie.getHealth());

        execute("minecraft.world.rule", "{operation: 'enable-one-punch-man'}");
        attack(zombie);
        assertEquals(0.0f, zombie.getHealth());
    }

    @Test
    void yeetMobsLaunchesAnAttackedMobAwayFromThePlayerOnTheNextTick() {
        execute("minecraft.world.rule", "{operation: 'enable-yeet-mobs'}");
        // The zombie at 3.5, 0.5 is launched on the tick after the attack. Its motion is expected
        // to be 4.0 along x, 2.2 up and 0 along z, with hurtMarked set.
        LivingEntity zombie = mobAt("zombie", 3.5, 0.5);
        attack(zombie);
        server.tickServer();
        Vec3 motion = zombie.getDeltaMovement();
        assertEquals(List.of(4.0, 2.2, 0.0), List.of(motion.x, motion.y, motion.z));
        assertTrue(zombie.hurtMarked);
    }

    @Test
    void pokeballSnowballHitsSummonTheChosenEntity() {
        // The pokeball rule is enabled with pig as the entity, so a snowball hitting a block
        // summons minecraft:pig at the hit point; the hit returns false and the snowball is
        // removed.
        execute("minecraft.world.rule", "{operation: 'enable-pokeball', entity: 'pig'}");
        Snowball snowball = new Snowball(type("snowball"), level);
        level.addFreshEntity(snowball);

        assertFalse(FabricServerGameActions.handleProjectileHit(snowball, new HitResult(new Vec3(1, 64, 1), HitResult.Type.BLOCK)));
        assertEquals(List.of("execute positioned 1.000 64.000 1.000 run summon minecraft:pig ~ ~ ~"), dispatched());
        assertTrue(snowball.isRemoved());
    }

    @Test
    void titleFitUsesTheFontWidthAndTheGuiScaledWidth() throws Exception {
        // The mixin's static helper is private, so reflection reaches it; it takes the current
        // scale and the title component.
        Method fit = Class.forName("com.brisalix.minecraft.fabric.mixin.TitleFitMixin")
                .getDeclaredMethod("brisalix$fit", float.class, Component.class);
        fit.setAccessible(true);
        int guiWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();

        // A null title returns the given scale unchanged.
        assertEquals(4.0f, (float) fit.invoke(null, 4.0f, null));
        // 100 characters are 600 GUI pixels wide in the stand-in's font: too wide at scale 4.
        float scale = (float) fit.invoke(null, 4.0f, Component.literal("x".repeat(100)));
        // The expected value comes from TitleFit.scale with a text width of 600 and the GUI-scaled
        // screen width, and the result falls below 1.
        assertEquals(TitleFit.scale(4.0f, 600, guiWidth), scale);
        assertTrue(scale < 1.0f);
    }
}
