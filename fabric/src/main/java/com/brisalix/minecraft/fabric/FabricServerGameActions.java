/*
 * Runs remote viewer actions against a Minecraft server. executeCommand first tries to decode a
 * Brisalix pseudo-command and hands it by opcode to handlers for inventory changes, world
 * building, spawnpoints, viewer minions and timed gameplay toggles. Any other text is run as a
 * vanilla command from the target player with owner permission. Static maps hold state that every
 * instance, the event hooks and the tick loop share: temporary blocks waiting to be restored,
 * pending knockback impulses, tracked minions, their attack cooldowns and the toggle timers.
 * tickTemporaryBlocks advances timers, minions and block restoration on each call, and results are
 * reported to the event publisher as (level, message) pairs.
 */
package com.brisalix.minecraft.fabric;

import com.brisalix.minecraft.common.bridge.IGameActions;
import com.brisalix.minecraft.common.gameplay.GameplayToggles;
import com.brisalix.minecraft.common.protocol.BrisalixCommand;
import com.brisalix.minecraft.fabric.mixin.ChunkMapAccessor;
import com.brisalix.minecraft.fabric.mixin.MobGoalSelectorAccessor;
import com.mojang.datafixers.util.Pair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each instance only binds a server, an optional source player and a publisher. All other state is
 * static, so hooks called from game events and from the tick loop see the same data as the command
 * handlers.
 */
public final class FabricServerGameActions implements IGameActions {
    /**
     * Shared handle that the class uses for version-dependent calls, such as looking up the
     * player's level and tags, teleporting, playing sounds and resolving block states.
     */
    private static final VersionShim VERSION = FabricVersionShim.INSTANCE;
    /**
     * Converts seconds to game ticks. For example, a 30 second cage restores 600 ticks after it is
     * placed, and a minion's attack cooldown of 20 ticks is one second.
     */
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Upper limit on the volume of one temporary fill. A 32×32×32 box (32,768 blocks) is accepted,
     * while a 33×32×32 box (33,792) is rejected before any block changes.
     */
    private static final int MAX_TEMPORARY_FILL_BLOCKS = 32_768;
    /**
     * Limit on the positions visited by the tree walk. The broken log counts as one of them, so at
     * most 95 further logs and leaves are destroyed.
     */
    private static final int MAX_TREE_BREAK_BLOCKS = 96;
    /**
     * Period of the scan that rebuilds minion tracking from entity tags. The scan runs when the
     * counter wraps to 1, which is on the first tick and then every 100 ticks.
     */
    private static final int MINION_RESTORE_INTERVAL_TICKS = 100;
    /**
     * Maps each level and position to the state it had before the first temporary placement. Each
     * position appears at most once, so repeated placements extend one entry rather than stacking
     * several.
     */
    private static final Map<TrackedBlock, PendingTemporaryBlock> PENDING_TEMPORARY_BLOCKS = new HashMap<>();
    /**
     * Velocity to set on an entity, keyed by its UUID. handleEntityAttack fills it, and
     * tickGameplayActions empties it on its next run.
     */
    private static final Map<UUID, Vec3> PENDING_YEET_IMPULSES = new HashMap<>();
    /**
     * Minion UUID to owner, behaviour and last known location. Membership in this map is also what
     * excludes minions from being targets, threats or spawn-search matches.
     */
    private static final Map<UUID, TrackedMinion> TRACKED_MINIONS = new HashMap<>();
    /**
     * Game time before which a minion may not strike again. A missing entry reads as 0, meaning
     * the minion may strike now.
     */
    private static final Map<UUID, Long> MINION_ATTACK_COOLDOWNS = new HashMap<>();
    /**
     * Minions whose taming and goal changes have already been applied, so the tick loop does not
     * repeat them on every tick.
     */
    private static final Set<UUID> CONFIGURED_MINION_TEMPERAMENTS = new HashSet<>();

    /**
     * These tags are written into the summon NBT and read back by trackedMinionFromTags. Because
     * they are saved with the entity, minion tracking can be rebuilt after a restart or a chunk
     * reload.
     */
    private static final String MINION_TAG = "brisalix_viewer_minion";
    private static final String MINION_INVINCIBLE_TAG = "brisalix_viewer_minion_invincible";
    private static final String MINION_OWNER_TAG_PREFIX = "brisalix_minion_owner_";
    private static final String MINION_BEHAVIOR_TAG_PREFIX = "brisalix_minion_behavior_";
    /**
     * For minions of these types, every AvoidEntityGoal is removed while the temperament is
     * configured.
     */
    private static final Set<String> MINION_PLAYER_AVOIDANCE_ENTITY_TYPES = Set.of(
        "minecraft:cat",
        "minecraft:fox",
        "minecraft:ocelot",
        "minecraft:rabbit"
    );
    /**
     * normalizeMinionBehavior forces these types to "companion" even when "guardian" is requested.
     */
    private static final Set<String> COMPANION_ONLY_MINION_ENTITY_TYPES = Set.of(
        "minecraft:axolotl",
        "minecraft:frog"
    );

    /**
     * Toggle state shared by all instances. It is loaded from and saved to the world's data
     * directory.
     */
    private static final GameplayToggles GAMEPLAY = new GameplayToggles();
    /**
     * Number of ticks between periodic saves while any toggle timer is running, so that the
     * remaining time survives a restart.
     */
    private static final int GAMEPLAY_SAVE_INTERVAL_TICKS = 100;
    /**
     * Null before loadGameplayState and after clearTemporaryBlocks. saveGameplayState does nothing
     * while it is null.
     */
    private static Path gameplayDataDir;
    /**
     * Counts down only on ticks where timers exist and none has expired; it is reset to 100 after
     * every save.
     */
    private static int gameplaySaveCountdown;
    /**
     * Wraps from 0 to 99 in tickViewerMinions and decides when the tag-based restore scan runs.
     */
    private static int minionRestoreTicks;

    /**
     * Fourteen blocks around the player's two-block space: one block under the feet, four sides at
     * feet height, four sides at head height, one block two above the feet, and the four diagonal
     * corners at feet height.
     */
    private static final BlockPos[] TEMPORARY_CAGE_OFFSETS = new BlockPos[] {
        new BlockPos(0, -1, 0),
        new BlockPos(1, 0, 0),
        new BlockPos(-1, 0, 0),
        new BlockPos(0, 0, 1),
        new BlockPos(0, 0, -1),
        new BlockPos(1, 1, 0),
        new BlockPos(-1, 1, 0),
        new BlockPos(0, 1, 1),
        new BlockPos(0, 1, -1),
        new BlockPos(0, 2, 0),
        new BlockPos(1, 0, 1),
        new BlockPos(-1, 0, -1),
        new BlockPos(1, 0, -1),
        new BlockPos(-1, 0, 1)
    };

    private final MinecraftServer server;
    /**
     * May be null. executeCommand then falls back to resolveCommandTargetPlayer for each command.
     */
    private final ServerPlayer sourcePlayer;
    /**
     * Receives a level ("info", "warn" or "error") and a message.
     */
    private final BiConsumer<String, String> eventPublisher;

    FabricServerGameActions(MinecraftServer server, ServerPlayer sourcePlayer, BiConsumer<String, String> eventPublisher) {
        this.server = server;
        this.sourcePlayer = sourcePlayer;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void executeCommand(String command) {
        // Throws IllegalStateException when no source player is set and nobody is online.
        ServerPlayer player = sourcePlayer != null ? sourcePlayer : resolveCommandTargetPlayer(server);
        // Decoding comes first, so a valid pseudo-command never reaches the vanilla dispatcher.
        // Exceptions thrown by its handler propagate out of this method.
        BrisalixCommand parsedCommand = BrisalixCommand.decode(command).orElse(null);
        if (parsedCommand != null) {
            executeBrisalixCommand(player, parsedCommand);
            return;
        }
        // Text with the brisalix: prefix that failed to decode is reported as an error and is not
        // passed to vanilla, where it would only fail as an unknown command.
        if (command.startsWith("brisalix:")) {
            BrisalixFabricMod.LOGGER.error("Rejected unrecognized or malformed Brisalix pseudo-command. command={}", command);
            eventPublisher.accept("error", "Unrecognized Brisalix command: " + command);
            return;
        }

        String retargetedCommand = retargetPlayerSelectors(command);
        // Reports the vanilla command's success flag and integer result, at info level on success
        // and at warn level otherwise.
        CommandResultCallback callback = (success, result) -> {
            String loggedMessage = "Command result success=" + success + " result=" + result + " command=" + retargetedCommand;
            if (success) {
                BrisalixFabricMod.LOGGER.info(loggedMessage);
                eventPublisher.accept("info", loggedMessage);
            } else {
                BrisalixFabricMod.LOGGER.warn(loggedMessage);
                eventPublisher.accept("warn", loggedMessage);
            }
        };

        // The source is built from the player, so @s and ~ coordinates resolve to them. Owner
        // permission lets any command run, suppressed output keeps feedback out of chat, and the
        // result arrives through the callback.
        CommandSourceStack source = VERSION.withOwnerPermission(player.createCommandSourceStack())
            .withSuppressedOutput()
            .withCallback(callback);

        // Only a RuntimeException from dispatch is caught. In that case the "Dispatched" message
        // is skipped and an error is published instead.
        try {
            BrisalixFabricMod.LOGGER.info("Dispatching Brisalix command. original={}, retargeted={}", command, retargetedCommand);
            server.getCommands().performPrefixedCommand(source, retargetedCommand);
            eventPublisher.accept("info", "Dispatched command: " + retargetedCommand);
        } catch (RuntimeException exception) {
            BrisalixFabricMod.LOGGER.warn("Brisalix command dispatch failed. original={}, retargeted={}", command, retargetedCommand, exception);
            eventPublisher.accept("error", "Command dispatch failed: " + exception.getMessage() + " command=" + retargetedCommand);
        }
    }

    private void executeBrisalixCommand(ServerPlayer player, BrisalixCommand command) {
        // Throws for opcodes that the Fabric registry does not list, before the switch is reached.
        if (!FabricBrisalixOpcodeRegistry.handledOpcodes().contains(command.opcode())) {
            throw new IllegalArgumentException("Unhandled Brisalix opcode: " + command.opcode().wireName());
        }

        // Each case runs the action and then publishes one info message. Most handlers throw
        // IllegalArgumentException on malformed arguments, and that exception propagates to
        // executeCommand's caller.
        switch (command.opcode()) {
            case SNIPER_TOWER -> {
                placeSniperTower(player);
                eventPublisher.accept("info", "Placed sniper tower.");
            }
            case BEE_DISASTER -> {
                placeBeeDisaster(player);
                eventPublisher.accept("info", "Spawned bee disaster.");
            }
            case REPAIR_ALL_GEAR -> {
                int count = repairAllGear(player);
                eventPublisher.accept("info", "Repaired " + count + " damaged gear stack(s).");
            }
            // The grindstone sound plays only when at least one stack actually changed.
            case REMOVE_ALL_CURSES -> {
                int count = removeAllCurses(player);
                if (count > 0) {
                    playSound(player, "block.grindstone.use", 0.8f, 1.0f);
                }
                eventPublisher.accept("info", "Removed curses from " + count + " inventory stack(s).");
            }
            case REMOVE_ALL_ENCHANTMENTS -> {
                int count = removeAllEnchantments(player);
                if (count > 0) {
                    playSound(player, "block.grindstone.use", 0.8f, 1.0f);
                }
                eventPublisher.accept("info", "Removed enchantments from " + count + " inventory stack(s).");
            }
            case SWAP_MAINHAND_WATER_BUCKET -> {
                swapMainhandWaterBucket(player);
                eventPublisher.accept("info", "Placed a water bucket in the player's main hand.");
            }
            case CLEAR_SPAWNPOINT -> {
                clearSpawnpoint(player);
                eventPublisher.accept("info", "Cleared player spawnpoint.");
            }
            case SET_SPAWNPOINT_HERE -> {
                setSpawnpointHere(player);
                eventPublisher.accept("info", "Set player spawnpoint.");
            }
            case REPLACE_NEARBY_WATER_WITH_LAVA -> {
                boolean replaced = replaceNearbyWaterWithLava(player);
                eventPublisher.accept("info", replaced ? "Replaced nearby water with lava." : "No nearby water was replaced.");
            }
            // Cage and fill take their whole argument list as one string, which the handlers split
            // on whitespace themselves.
            case TEMPORARY_CAGE -> {
                placeTemporaryCage(player, command.joinedArguments());
                eventPublisher.accept("info", "Placed temporary cage.");
            }
            case TEMPORARY_FILL -> {
                placeTemporaryFill(player, command.joinedArguments());
                eventPublisher.accept("info", "Placed temporary fill.");
            }
            // The spec is "entity behaviour invincible nameToken". A false result means no living
            // entity carrying the new spawn tag was found near the player.
            case SPAWN_VIEWER_MINION -> {
                boolean spawned = spawnViewerMinion(player, command.joinedArguments());
                eventPublisher.accept("info", spawned ? "Spawned viewer minion." : "Could not spawn viewer minion.");
            }
            case CLEAR_VIEWER_MINIONS -> {
                int count = clearViewerMinions(player);
                eventPublisher.accept("info", "Cleared " + count + " viewer minion(s).");
            }
            // Fixed placement 12 blocks straight ahead of the player. Unlike PLACE_STRUCTURE, this
            // does not retry at other distances.
            case PLACE_AMETHYST_GEODE -> {
                boolean placed = placeCommandSet(player, getAmethystGeodeCommands(), "^ ^ ^12");
                eventPublisher.accept("info", placed ? "Placed amethyst geode." : "Could not place amethyst geode.");
            }
            case PLACE_CHERRY_TREE -> {
                boolean placed = placeCommandSet(player, getCherryTreeCommands(), "^-4 ^ ^10");
                eventPublisher.accept("info", placed ? "Placed cherry tree." : "Could not place cherry tree.");
            }
            case PLACE_DUNGEON -> {
                boolean placed = placeCommandSet(player, getDungeonCommands(), "^ ^ ^10");
                eventPublisher.accept("info", placed ? "Placed dungeon." : "Could not place dungeon.");
            }
            // argument(0) is the structure id. The "Unknown structure" message is published for
            // any failure, including a known id that failed at every position.
            case PLACE_STRUCTURE -> {
                boolean placed = placeStructure(player, command.argument(0));
                eventPublisher.accept("info", placed ? "Placed structure." : "Unknown structure: " + command.argument(0));
            }
            case TELEPORT_BIOME -> {
                boolean teleported = teleportToBiome(player, command.argument(0));
                eventPublisher.accept("info", teleported ? "Teleported player to biome." : "Could not find requested biome nearby.");
            }
            // The full argument list is passed because the second argument is an optional stack
            // limit.
            case CLEAR_TOOL_CATEGORY -> {
                int count = clearToolCategory(player, command.arguments());
                if (count > 0) {
                    playItemBreakSound(player);
                }
                eventPublisher.accept("info", "Cleared " + count + " matching inventory stack(s).");
            }
            case CLEAR_TRANSPORT_ITEMS -> {
                int count = clearTransportItems(player);
                eventPublisher.accept("info", "Cleared " + count + " transport inventory stack(s).");
            }
            case DROP_RANDOM_INVENTORY_ITEM -> {
                boolean dropped = dropRandomInventoryItem(player);
                eventPublisher.accept("info", dropped ? "Dropped one random inventory stack." : "No inventory stack was available to drop.");
            }
            case DROP_HELD_ITEM -> {
                boolean dropped = dropHeldItem(player, command.argument(0));
                eventPublisher.accept("info", dropped ? "Dropped held item." : "No held item was available to drop.");
            }
            case DROP_HOTBAR_ITEMS -> {
                int count = dropHotbarItems(player);
                if (count > 0) {
                    playSound(player, "item.bundle.drop_contents", 0.8f, 1.0f);
                    playSound(player, "entity.item.pickup", 0.5f, 0.5f);
                }
                eventPublisher.accept("info", "Dropped " + count + " hotbar stack(s).");
            }
            case STRIP_ARMOR -> {
                int count = stripArmor(player);
                if (count > 0) {
                    playSound(player, "item.armor.equip_generic", 1.0f, 0.8f);
                    playSound(player, "entity.item.pickup", 0.5f, 0.5f);
                }
                eventPublisher.accept("info", "Dropped " + count + " armor stack(s).");
            }
            case DUMP_INVENTORY_FAR -> {
                int count = dumpInventoryFar(player);
                if (count > 0) {
                    playSound(player, "item.bundle.drop_contents", 0.9f, 0.8f);
                    playSound(player, "entity.item.pickup", 0.5f, 0.5f);
                }
                eventPublisher.accept("info", "Dropped " + count + " inventory stack(s).");
            }
            case SET_FOOD -> {
                setFoodLevel(player, command.argument(0));
                eventPublisher.accept("info", "Set food level.");
            }
            case SET_HEALTH -> {
                setHealth(player, command.argument(0));
                eventPublisher.accept("info", "Set health.");
            }
            // Argument 0, if present, is the duration. When it is absent, gameplayDurationTicks
            // returns -1 and that value is passed to enable unchanged.
            case ENABLE_YEET_MOBS -> updateGameplaySetting(command, () ->
                GAMEPLAY.enable(GameplayToggles.Toggle.YEET_MOBS, "", gameplayDurationTicks(command, 0)));
            case DISABLE_YEET_MOBS -> updateGameplaySetting(command, () ->
                GAMEPLAY.disable(GameplayToggles.Toggle.YEET_MOBS));
            case ENABLE_ONE_PUNCH_MAN -> updateGameplaySetting(command, () ->
                GAMEPLAY.enable(GameplayToggles.Toggle.ONE_PUNCH_MAN, "", gameplayDurationTicks(command, 0)));
            case DISABLE_ONE_PUNCH_MAN -> updateGameplaySetting(command, () ->
                GAMEPLAY.disable(GameplayToggles.Toggle.ONE_PUNCH_MAN));
            case ENABLE_ONE_SHOOT_TREES -> updateGameplaySetting(command, () ->
                GAMEPLAY.enable(GameplayToggles.Toggle.ONE_SHOOT_TREES, "", gameplayDurationTicks(command, 0)));
            case DISABLE_ONE_SHOOT_TREES -> updateGameplaySetting(command, () ->
                GAMEPLAY.disable(GameplayToggles.Toggle.ONE_SHOOT_TREES));
            // Argument 0 is the mode ("both", "snowball(s)" or "arrow(s)") and argument 1 is the
            // optional duration. isExplosiveProjectileModeEnabled reads the stored mode.
            case SET_EXPLOSIVE_PROJECTILES -> updateGameplaySetting(command, () ->
                GAMEPLAY.enable(GameplayToggles.Toggle.EXPLOSIVE_PROJECTILES, command.argument(0),
                    gameplayDurationTicks(command, 1)));
            case DISABLE_EXPLOSIVE_PROJECTILES -> updateGameplaySetting(command, () ->
                GAMEPLAY.disable(GameplayToggles.Toggle.EXPLOSIVE_PROJECTILES));
            // Argument 0 is the entity id that snowball hits will summon, and argument 1 is the
            // optional duration.
            case ENABLE_POKEBALL -> updateGameplaySetting(command, () ->
                GAMEPLAY.enable(GameplayToggles.Toggle.POKEBALL, command.argument(0), gameplayDurationTicks(command, 1)));
            case DISABLE_POKEBALL -> updateGameplaySetting(command, () ->
                GAMEPLAY.disable(GameplayToggles.Toggle.POKEBALL));
        }
    }

    /**
     * The new state is saved to disk immediately after the change, before the confirmation is
     * published.
     */
    private void updateGameplaySetting(BrisalixCommand command, Runnable update) {
        update.run();
        saveGameplayState();
        eventPublisher.accept("info", "Updated gameplay action: " + command.opcode().wireName());
    }

    // Returns -1 when no duration argument was supplied.
    private static long gameplayDurationTicks(BrisalixCommand command, int index) {
        // For example, SET_EXPLOSIVE_PROJECTILES with arguments ["both"] asks for index 1, the
        // size is 1, and the result is -1.
        return command.arguments().size() > index ? GameplayToggles.durationTicks(command.argument(index)) : -1L;
    }

    /**
     * Toggle state lives in the world's "data" folder. The periodic save countdown restarts at its
     * full interval.
     */
    static void loadGameplayState(MinecraftServer minecraftServer) {
        gameplayDataDir = minecraftServer.getWorldPath(LevelResource.ROOT).resolve("data");
        GAMEPLAY.load(gameplayDataDir);
        gameplaySaveCountdown = GAMEPLAY_SAVE_INTERVAL_TICKS;
    }

    /**
     * Does nothing until loadGameplayState has set the directory.
     */
    static void saveGameplayState() {
        if (gameplayDataDir != null) {
            GAMEPLAY.save(gameplayDataDir);
        }
    }

    /**
     * Expired toggles are announced through the mod-wide publisher, because this method is static
     * and has no instance publisher. Expiry forces a save at once. Otherwise the countdown drops
     * only while timers run, so with a timer active the state is saved once every 100 ticks.
     */
    private static void tickGameplayTimers() {
        List<GameplayToggles.Toggle> expired = GAMEPLAY.tick();
        for (GameplayToggles.Toggle toggle : expired) {
            BrisalixFabricMod.publishTransportEvent("info",
                "Gameplay action timer ended: " + toggle.name().toLowerCase(Locale.ROOT));
        }
        if (!expired.isEmpty()) {
            saveGameplayState();
            gameplaySaveCountdown = GAMEPLAY_SAVE_INTERVAL_TICKS;
        } else if (GAMEPLAY.hasTimers() && --gameplaySaveCountdown <= 0) {
            saveGameplayState();
            gameplaySaveCountdown = GAMEPLAY_SAVE_INTERVAL_TICKS;
        }
    }

    @Override
    public void playVisualEffect(String effectId, double x, double y, double z) {
        eventPublisher.accept("warn", "Visual effects are not implemented in this Fabric wrapper yet: " + effectId);
    }

    @Override
    public void triggerScreenFlash(int hexColor, int durationTicks) {
        eventPublisher.accept("warn", "Screen flash is not implemented in this Fabric wrapper yet.");
    }

    /**
     * The version shim's preferred player wins. Otherwise the first connected player is used, with
     * a warning when that choice was ambiguous.
     */
    private static ServerPlayer resolveCommandTargetPlayer(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            throw new IllegalStateException("No active player is available for Brisalix actions.");
        }

        ServerPlayer preferred = VERSION.findPrimaryPlayer(server, players);
        if (preferred != null) {
            return preferred;
        }

        if (players.size() > 1) {
            BrisalixFabricMod.LOGGER.warn("No explicit Brisalix source player was provided. Falling back to the first connected player.");
        }
        return players.get(0);
    }

    /**
     * Builds a pillar 5 blocks east and 5 blocks south of the player, with a skeleton standing on
     * it under a single roof block.
     */
    private static void placeSniperTower(ServerPlayer player) {
        ServerLevel level = VERSION.level(player);
        int x = player.blockPosition().getX() + 5;
        int z = player.blockPosition().getZ() + 5;
        // The heightmap gives the first free Y above the top motion-blocking block, and the -1
        // places the base on that top block. For example, with surface height 64: base 63, pillar
        // top 72, skeleton 73, roof 75.
        int bottomY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int topY = bottomY + 9;
        int skeletonY = bottomY + 10;
        int roofY = bottomY + 12;

        runVanillaCommand(level, String.format(
            "fill %d %d %d %d %d %d deepslate_bricks",
            x, bottomY, z, x, topY, z
        ));
        // The roof sits 2 blocks above the skeleton's feet. That leaves exactly the skeleton's
        // height free, because Y 74 stays empty.
        runVanillaCommand(level, String.format("setblock %d %d %d deepslate_bricks", x, roofY, z));
        runVanillaCommand(level, String.format("summon skeleton %d %d %d", x, skeletonY, z));
        // Slowness 255 for an infinite time, with particles hidden, given to the nearest skeleton
        // within 2 blocks of its spawn point. This keeps it from walking off the pillar.
        runVanillaCommand(level, String.format(
            "execute positioned %d %d %d run effect give @e[type=skeleton,limit=1,sort=nearest,distance=..2] slowness infinite 255 true",
            x, skeletonY, z
        ));
    }

    /**
     * Summons 8 bees around the player, at the player's Y+1 and Y+2. They are angry for 1200
     * ticks, cannot enter hives, do not despawn and carry a temporary tag.
     */
    private static void placeBeeDisaster(ServerPlayer player) {
        ServerLevel level = VERSION.level(player);
        int centerX = player.blockPosition().getX();
        int centerY = player.blockPosition().getY() + 1;
        int centerZ = player.blockPosition().getZ();
        int[][] offsets = new int[][] {
            {2, 0, 0},
            {-2, 0, 0},
            {0, 0, 2},
            {0, 0, -2},
            {2, 1, 2},
            {-2, 1, -2},
            {2, 1, -2},
            {-2, 1, 2}
        };

        for (int[] offset : offsets) {
            runVanillaCommand(level, String.format(
                "summon bee %d %d %d {AngerTime:1200,CannotEnterHiveTicks:1200,PersistenceRequired:1b,Tags:[\"brisalix_bee_disaster\"]}",
                centerX + offset[0],
                centerY + offset[1],
                centerZ + offset[2]
            ));
        }
        // Every tagged bee within 8 blocks of the centre gets its AngryAt set to the UUID of the
        // player nearest the centre. With `as`, the position stays at the positioned centre.
        runVanillaCommand(level, String.format(
            "execute positioned %d %d %d as @e[type=bee,tag=brisalix_bee_disaster,distance=..8] run data modify entity @s AngryAt set from entity @a[limit=1,sort=nearest] UUID",
            centerX,
            centerY,
            centerZ
        ));
        // The tag is removed from every bee carrying it, so a later disaster's selector only
        // matches its own new bees.
        runVanillaCommand(level, "tag @e[type=bee,tag=brisalix_bee_disaster] remove brisalix_bee_disaster");
    }

    /**
     * Uses a server-level source with owner permission and suppressed output, but no callback.
     * Callers supply absolute coordinates or an `execute at/positioned` prefix, because this
     * source is not placed at any player. Exceptions from dispatch propagate to the caller.
     */
    private static void runVanillaCommand(ServerLevel level, String command) {
        MinecraftServer server = level.getServer();
        CommandSourceStack source = VERSION.withOwnerPermission(server.createCommandSourceStack().withLevel(level))
            .withSuppressedOutput();
        server.getCommands().performPrefixedCommand(source, command);
    }

    /**
     * Always returns PASS, so the vanilla attack still happens. Client-side calls, null targets
     * and attacks on players are ignored entirely.
     */
    static InteractionResult handleEntityAttack(ServerPlayer player, Level world, Entity entity) {
        if (VERSION.isClientSide(world) || entity == null || entity instanceof ServerPlayer) {
            return InteractionResult.PASS;
        }

        if (GAMEPLAY.isActive(GameplayToggles.Toggle.YEET_MOBS)) {
            double dx = entity.getX() - player.getX();
            double dz = entity.getZ() - player.getZ();
            // The divisor is the horizontal distance from the player, with a minimum of 0.001 so a
            // target directly above or below does not divide by zero.
            double length = Math.max(0.001, Math.sqrt((dx * dx) + (dz * dz)));
            // Knockback is 4 blocks/tick horizontally away from the player plus 2.2 upward. For
            // example, a target 3 east and 4 south: length 5, impulse (2.4, 2.2, 3.2). It is
            // stored here and applied by tickGameplayActions.
            PENDING_YEET_IMPULSES.put(entity.getUUID(), new Vec3((dx / length) * 4.0, 2.2, (dz / length) * 4.0));
        }

        // Guardian minions join every attack their owner makes, whatever the gameplay toggles are
        // set to.
        if (entity instanceof LivingEntity livingEntity) {
            assignGuardianMinionsAttackTarget(player, livingEntity);
        }

        // 2048 damage with the owner's player-attack source kills most targets that are not
        // invulnerable.
        if (GAMEPLAY.isActive(GameplayToggles.Toggle.ONE_PUNCH_MAN) && entity instanceof LivingEntity livingEntity) {
            livingEntity.hurt(player.damageSources().playerAttack(player), 2048.0f);
        }
        return InteractionResult.PASS;
    }

    /**
     * Returns true only for a minion's projectile hitting that minion's own owner, after
     * discarding it. Explosive and pokeball hits also discard the projectile but still return
     * false.
     */
    public static boolean handleProjectileHit(Projectile projectile, HitResult hitResult) {
        if (projectile == null || VERSION.isClientSide(projectile.level()) || hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            return false;
        }

        // This check runs before the projectile type checks, so any owned projectile type is
        // covered.
        if (isFriendlyMinionProjectileHit(projectile, hitResult)) {
            projectile.discard();
            return true;
        }

        boolean isSnowball = VERSION.isSnowball(projectile);
        boolean isArrow = VERSION.isArrow(projectile);
        if (!isSnowball && !isArrow) {
            return false;
        }

        // Toggles that are inactive yield an empty value, and the mode switch maps that to false.
        boolean explosiveEnabled = isExplosiveProjectileModeEnabled(isSnowball, isArrow);
        String pokeball = GAMEPLAY.value(GameplayToggles.Toggle.POKEBALL);
        // Pokeball mode works only for snowballs. The stored value must look like an entity id,
        // with an optional namespace, because it is spliced into a summon command.
        boolean pokeballEnabled = isSnowball && !pokeball.isBlank() && isEntityTypeIdentifier(pokeball);
        if (!explosiveEnabled && !pokeballEnabled) {
            return false;
        }

        Vec3 location = hitResult.getLocation();
        // Locale.US keeps the decimal point as '.' whatever the server locale, for example
        // "execute positioned 10.500 64.000 -3.250 run ".
        String prefix = String.format(Locale.US, "execute positioned %.3f %.3f %.3f run ",
            location.x,
            location.y,
            location.z);
        // Outside a ServerLevel the projectile is left untouched.
        if (projectile.level() instanceof ServerLevel level) {
            if (explosiveEnabled) {
                // A fuse of 0 makes the TNT explode on its first tick at the hit point.
                runVanillaCommand(level, prefix + "summon tnt ~ ~ ~ {fuse:0}");
            }
            if (pokeballEnabled) {
                runVanillaCommand(level, prefix + "summon " + pokeball + " ~ ~ ~");
            }
            projectile.discard();
            return false;
        }

        return false;
    }

    /**
     * True when a player is hit by a projectile whose owner is a tracked minion of that same
     * player. For example, a skeleton minion's arrow never reaches its owner, but it can still hit
     * other players.
     */
    private static boolean isFriendlyMinionProjectileHit(Projectile projectile, HitResult hitResult) {
        if (!(hitResult instanceof EntityHitResult entityHitResult) || !(entityHitResult.getEntity() instanceof ServerPlayer player)) {
            return false;
        }

        Entity owner = projectile.getOwner();
        TrackedMinion minion = owner == null ? null : TRACKED_MINIONS.get(owner.getUUID());
        return minion != null && minion.ownerUuid().equals(player.getUUID());
    }

    /**
     * Same ownership check for direct damage. Attacks by minions on players who are not their
     * owner are not cancelled.
     */
    public static boolean shouldCancelMinionDamage(Entity target, Entity attacker) {
        if (!(target instanceof ServerPlayer player) || attacker == null) {
            return false;
        }

        TrackedMinion minion = TRACKED_MINIONS.get(attacker.getUUID());
        return minion != null && minion.ownerUuid().equals(player.getUUID());
    }

    /**
     * When any living entity damages a player, that player's guardian minions turn on the
     * attacker.
     */
    public static void handlePotentialOwnerDamage(Entity target, Entity attacker) {
        if (!(target instanceof ServerPlayer player) || !(attacker instanceof LivingEntity livingAttacker)) {
            return;
        }

        assignGuardianMinionsAttackTarget(player, livingAttacker);
    }

    /**
     * Unknown or empty mode strings disable explosions.
     */
    private static boolean isExplosiveProjectileModeEnabled(boolean isSnowball, boolean isArrow) {
        return switch (GAMEPLAY.value(GameplayToggles.Toggle.EXPLOSIVE_PROJECTILES)) {
            case "both" -> true;
            case "snowball", "snowballs" -> isSnowball;
            case "arrow", "arrows" -> isArrow;
            default -> false;
        };
    }

    /**
     * Only log blocks start the walk, and only while the toggle is active. Leaves are walked
     * through as well, so trees joined by touching leaves may fall together within the cap.
     */
    static void handleBlockBroken(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (!GAMEPLAY.isActive(GameplayToggles.Toggle.ONE_SHOOT_TREES) || state == null || !state.is(BlockTags.LOGS)) {
            return;
        }

        // Breadth-first walk over connected logs and leaves, capped at MAX_TREE_BREAK_BLOCKS.
        List<BlockPos> queue = new ArrayList<>();
        List<BlockPos> visited = new ArrayList<>();
        queue.add(pos);
        // The loop also stops once 96 positions have been visited. Positions still in the queue at
        // that point are not destroyed.
        while (!queue.isEmpty() && visited.size() < MAX_TREE_BREAK_BLOCKS) {
            BlockPos current = queue.remove(0);
            if (visited.contains(current)) {
                continue;
            }

            visited.add(current);
            // Only the six face-adjacent neighbours are followed. Logs touching only diagonally
            // are not reached unless leaves join them.
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (visited.contains(next) || queue.contains(next)) {
                    continue;
                }

                BlockState nextState = level.getBlockState(next);
                if (nextState.is(BlockTags.LOGS) || nextState.is(BlockTags.LEAVES)) {
                    queue.add(next);
                }
            }
        }

        // The original position is skipped because the player's own break is already removing that
        // block. Every other visited block drops its items, with the player recorded as the
        // breaker.
        for (BlockPos targetPos : visited) {
            if (!targetPos.equals(pos)) {
                level.destroyBlock(targetPos, true, player);
            }
        }
    }

    /**
     * Gameplay timers and minions are ticked first on every call, even when no temporary blocks
     * are pending.
     */
    static void tickTemporaryBlocks(MinecraftServer minecraftServer) {
        tickGameplayActions(minecraftServer);
        tickViewerMinions(minecraftServer);
        if (PENDING_TEMPORARY_BLOCKS.isEmpty() || minecraftServer.overworld() == null) {
            return;
        }

        // Overworld game time is the clock for all levels, matching how restoreAtTick is computed
        // in the cage and fill handlers.
        long currentTick = minecraftServer.overworld().getGameTime();
        List<TrackedBlock> expiredBlocks = new ArrayList<>();
        for (Map.Entry<TrackedBlock, PendingTemporaryBlock> entry : PENDING_TEMPORARY_BLOCKS.entrySet()) {
            TrackedBlock trackedBlock = entry.getKey();
            PendingTemporaryBlock pendingBlock = entry.getValue();
            // The maps are static, so entries whose level belongs to a different server instance
            // are skipped, as are entries not yet due.
            if (trackedBlock.level().getServer() != minecraftServer || pendingBlock.restoreAtTick() > currentTick) {
                continue;
            }

            // Only restore if nothing else has replaced the temporary block in the meantime.
            if (trackedBlock.level().getBlockState(trackedBlock.pos()).equals(pendingBlock.placedState())) {
                // Flag 3 updates neighbours and sends the change to clients.
                trackedBlock.level().setBlock(trackedBlock.pos(), pendingBlock.originalState(), 3);
            }
            // Due entries are always dropped, even when the block was changed meanwhile and so was
            // not restored.
            expiredBlocks.add(trackedBlock);
        }

        // Removal happens after iteration, which avoids a ConcurrentModificationException on the
        // map.
        for (TrackedBlock trackedBlock : expiredBlocks) {
            PENDING_TEMPORARY_BLOCKS.remove(trackedBlock);
        }
    }

    /**
     * Forgets all pending state without restoring any blocks, so temporary blocks placed before
     * this call stay in the world.
     */
    static void clearTemporaryBlocks() {
        PENDING_TEMPORARY_BLOCKS.clear();
        PENDING_YEET_IMPULSES.clear();
        TRACKED_MINIONS.clear();
        MINION_ATTACK_COOLDOWNS.clear();
        CONFIGURED_MINION_TEMPERAMENTS.clear();
        minionRestoreTicks = 0;
        // Toggles are cleared in memory only. With the directory set to null, nothing is saved
        // until loadGameplayState runs again.
        GAMEPLAY.clear();
        gameplayDataDir = null;
    }

    private static void tickGameplayActions(MinecraftServer minecraftServer) {
        if (minecraftServer.overworld() == null) {
            return;
        }

        tickGameplayTimers();

        // Returns early with no impulses, so the level loop below runs only after a yeet attack.
        if (PENDING_YEET_IMPULSES.isEmpty()) {
            return;
        }

        // Each level is checked for every pending UUID. Applied entries are removed after the
        // inner loop, so later levels do not look them up again.
        for (ServerLevel level : minecraftServer.getAllLevels()) {
            List<UUID> applied = new ArrayList<>();
            for (Map.Entry<UUID, Vec3> entry : PENDING_YEET_IMPULSES.entrySet()) {
                Entity entity = level.getEntity(entry.getKey());
                if (entity == null) {
                    continue;
                }
                // The impulse replaces the entity's velocity rather than adding to it, and
                // markVelocityChanged has it sent to clients.
                entity.setDeltaMovement(entry.getValue());
                VERSION.markVelocityChanged(entity);
                applied.add(entry.getKey());
            }
            for (UUID uuid : applied) {
                PENDING_YEET_IMPULSES.remove(uuid);
            }
        }
        // An impulse is for the tick after the hit; one whose entity is already gone is dropped.
        PENDING_YEET_IMPULSES.clear();
    }

    /**
     * The spec is split on whitespace into at most 4 parts, so the final name token keeps any
     * remaining text. For example: "minecraft:zombie guardian invincible" followed by a URL-safe
     * Base64 name token.
     */
    private boolean spawnViewerMinion(ServerPlayer player, String rawSpec) {
        String[] parts = rawSpec.split("\\s+", 4);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid viewer-minion spec: " + rawSpec);
        }

        String entity = parts[0];
        // A namespace is required and only lowercase id characters are allowed, because the value
        // is inserted directly into the summon command.
        if (!isSafeMinecraftIdentifier(entity)) {
            throw new IllegalArgumentException("Invalid viewer-minion entity: " + entity);
        }

        String behavior = normalizeMinionBehavior(entity, parts[1]);
        boolean invincible = parseMinionInvincible(parts[2]);
        // A name that is invalid or blank becomes "Viewer Minion". Names longer than 80 characters
        // are cut to their first 80.
        String name = decodeCommandToken(parts[3]);
        if (name.isBlank()) {
            name = "Viewer Minion";
        }
        if (name.length() > 80) {
            name = name.substring(0, 80);
        }

        // A random tag unique to this summon lets findNearbySpawnedEntity pick exactly the entity
        // just created.
        String spawnTag = "brisalix_minion_spawn_" + UUID.randomUUID().toString().replace("-", "");
        String nbt = minionSpawnNbt(spawnTag, player.getUUID(), behavior, invincible);
        String playerName = VERSION.playerName(player);
        // The server source is not at the player, so `execute at <name>` places the summon one
        // block above the player's feet.
        String command = "execute at " + playerName + " run summon " + entity + " ~ ~1 ~ " + nbt;
        runVanillaCommand(VERSION.level(player), command);

        Entity minion = findNearbySpawnedEntity(VERSION.level(player), entity, spawnTag, player);
        // The spawn tag is removed whether or not a minion was found, so it is never left on any
        // entity.
        runVanillaCommand(VERSION.level(player), "tag @e[tag=" + spawnTag + "] remove " + spawnTag);
        // If no living entity carrying the tag was found within 8 blocks of the player, nothing is
        // tracked and false is returned.
        if (minion instanceof LivingEntity livingMinion) {
            // Invulnerability is set on the entity directly here, in addition to the Invulnerable
            // NBT written at summon.
            livingMinion.setInvulnerable(invincible);
            livingMinion.setCustomName(Component.literal(name));
            livingMinion.setCustomNameVisible(true);
            configureMinionEquipment(livingMinion);
            // Succeeds whenever the owner is non-null, so a fresh minion is marked configured at
            // once.
            if (configureMinionTemperament(livingMinion, player)) {
                CONFIGURED_MINION_TEMPERAMENTS.add(livingMinion.getUUID());
            }

            TRACKED_MINIONS.put(livingMinion.getUUID(), new TrackedMinion(player.getUUID(), behavior, invincible, livingMinion));
            playSound(player, "entity.experience_orb.pickup", 0.8f, 1.2f);
            return true;
        }

        return false;
    }

    /**
     * Only skeletons are changed: they receive a bow so they can shoot. Other types keep their
     * default equipment.
     */
    private static void configureMinionEquipment(Entity minion) {
        String entityType = BuiltInRegistries.ENTITY_TYPE.getKey(minion.getType()).toString();
        if ("minecraft:skeleton".equals(entityType) && minion instanceof Mob mob) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        }
    }

    /**
     * Returns false only without an owner, which leaves the minion unmarked so the tick loop
     * retries once the owner is online.
     */
    private static boolean configureMinionTemperament(LivingEntity minion, ServerPlayer owner) {
        if (owner == null) {
            return false;
        }

        // Tameable minions are tamed to the owner and made to stand.
        if (minion instanceof TamableAnimal tamableAnimal) {
            VERSION.tame(tamableAnimal, owner);
            tamableAnimal.setOrderedToSit(false);
        }

        if (minion instanceof Mob mob) {
            MobGoalSelectorAccessor selectors = (MobGoalSelectorAccessor) mob;
            // Every target-selector goal is removed, so from then on targets come only from
            // setTarget calls in this class.
            selectors.brisalix$getTargetSelector().removeAllGoals(goal -> true);
            clearMinionPlayerAttackIntent(mob);
            // Entity types listed in MINION_PLAYER_AVOIDANCE_ENTITY_TYPES lose all AvoidEntityGoal
            // goals, so they do not flee from the owner.
            if (shouldRemoveMinionPlayerAvoidanceGoals(minion)) {
                selectors.brisalix$getGoalSelector().removeAllGoals(FabricServerGameActions::isPlayerAvoidanceGoal);
            }
        }

        return true;
    }

    private static boolean shouldRemoveMinionPlayerAvoidanceGoals(Entity minion) {
        String entityType = BuiltInRegistries.ENTITY_TYPE.getKey(minion.getType()).toString();
        return MINION_PLAYER_AVOIDANCE_ENTITY_TYPES.contains(entityType);
    }

    private static boolean isPlayerAvoidanceGoal(Goal goal) {
        return goal instanceof AvoidEntityGoal<?>;
    }

    /**
     * Searches an 8-block-inflated box around the owner for untracked entities carrying the spawn
     * tag and of the exact type. Among them, the one nearest the owner by squared distance wins.
     */
    private static Entity findNearbySpawnedEntity(ServerLevel level, String entityType, String spawnTag, ServerPlayer owner) {
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        List<Entity> candidates = level.getEntitiesOfClass(
            Entity.class,
            owner.getBoundingBox().inflate(8.0),
            candidate -> !TRACKED_MINIONS.containsKey(candidate.getUUID())
                && VERSION.tags(candidate).contains(spawnTag)
                && entityType.equals(BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).toString())
        );
        // Players are skipped explicitly, even though the tag and type filters already apply.
        for (Entity entity : candidates) {
            if (entity instanceof ServerPlayer) {
                continue;
            }

            double distance = entity.distanceToSqr(owner);
            if (distance < nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Runs the restore scan first, so that loaded minions which are not yet tracked are also
     * recognised before removal.
     */
    private static int clearViewerMinions(ServerPlayer player) {
        // Only entities in loaded chunks are found. Minions in unloaded chunks survive this
        // command.
        restorePersistedViewerMinions(VERSION.level(player).getServer());
        List<UUID> cleared = new ArrayList<>();
        List<Entity> minions = new ArrayList<>();
        for (ServerLevel level : VERSION.level(player).getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isClearableViewerMinion(entity, player.getUUID())) {
                    continue;
                }

                minions.add(entity);
                cleared.add(entity.getUUID());
            }
        }
        // Entities are discarded only after all levels have been scanned, so no entity list is
        // changed while it is being iterated.
        minions.forEach(Entity::discard);

        cleared.forEach(uuid -> {
            TRACKED_MINIONS.remove(uuid);
            MINION_ATTACK_COOLDOWNS.remove(uuid);
            CONFIGURED_MINION_TEMPERAMENTS.remove(uuid);
        });
        return cleared.size();
    }

    /**
     * A minion is clearable by its owner. A minion whose tags do not contain a valid owner is
     * clearable by anyone.
     */
    private static boolean isClearableViewerMinion(Entity entity, UUID ownerUuid) {
        if (entity == null || !minionTags(entity).contains(MINION_TAG)) {
            return false;
        }

        TrackedMinion restored = trackedMinionFromTags(entity);
        return restored == null || restored.ownerUuid().equals(ownerUuid);
    }

    /**
     * Rebuilds tracking for loaded entities that carry minion tags but are missing from the map.
     * Temperament is configured only when the owner is online; otherwise the tick loop does it
     * later.
     */
    private static void restorePersistedViewerMinions(MinecraftServer minecraftServer) {
        if (minecraftServer == null) {
            return;
        }

        for (ServerLevel level : minecraftServer.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (TRACKED_MINIONS.containsKey(entity.getUUID())) {
                    continue;
                }

                TrackedMinion restored = trackedMinionFromTags(entity);
                if (restored != null) {
                    // The cast holds because trackedMinionFromTags returns non-null only for a
                    // LivingEntity.
                    if (configureMinionTemperament((LivingEntity) entity,
                        minecraftServer.getPlayerList().getPlayer(restored.ownerUuid()))) {
                        CONFIGURED_MINION_TEMPERAMENTS.add(entity.getUUID());
                    }
                    TRACKED_MINIONS.put(entity.getUUID(), restored);
                }
            }
        }
    }

    // Rebuilds minion state from the persistent entity tags written at spawn time.
    private static TrackedMinion trackedMinionFromTags(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity.isRemoved()) {
            return null;
        }

        Set<String> tags = minionTags(entity);
        if (!tags.contains(MINION_TAG)) {
            return null;
        }

        UUID ownerUuid = null;
        // Behaviour defaults to "companion", and behaviour tags with any other value are ignored.
        String behavior = "companion";
        for (String tag : tags) {
            if (tag.startsWith(MINION_OWNER_TAG_PREFIX)) {
                try {
                    // An owner tag that does not parse resets the owner to null. With several
                    // owner tags, the one seen last during iteration decides.
                    ownerUuid = UUID.fromString(tag.substring(MINION_OWNER_TAG_PREFIX.length()));
                } catch (IllegalArgumentException ignored) {
                    ownerUuid = null;
                }
            } else if (tag.startsWith(MINION_BEHAVIOR_TAG_PREFIX)) {
                String taggedBehavior = tag.substring(MINION_BEHAVIOR_TAG_PREFIX.length());
                if ("guardian".equals(taggedBehavior) || "companion".equals(taggedBehavior)) {
                    behavior = taggedBehavior;
                }
            }
        }

        // Without a valid owner tag, the entity is not treated as a tracked minion.
        if (ownerUuid == null) {
            return null;
        }

        // Invincibility comes from the tag or from the entity's current invulnerable flag.
        return new TrackedMinion(ownerUuid, behavior, tags.contains(MINION_INVINCIBLE_TAG) || entity.isInvulnerable(), entity);
    }

    private static Set<String> minionTags(Entity entity) {
        return VERSION.tags(entity);
    }

    /**
     * Returns the first match across all levels, or null when the entity is not loaded anywhere.
     */
    private static Entity getEntityByUuid(MinecraftServer minecraftServer, UUID uuid) {
        for (ServerLevel level : minecraftServer.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static void tickViewerMinions(MinecraftServer minecraftServer) {
        // The counter runs 1, 2, …, 99, 0, 1, …, so the restore scan runs on the first call and
        // then every 100th call.
        minionRestoreTicks = (minionRestoreTicks + 1) % MINION_RESTORE_INTERVAL_TICKS;
        if (minionRestoreTicks == 1) {
            restorePersistedViewerMinions(minecraftServer);
        }

        if (TRACKED_MINIONS.isEmpty()) {
            return;
        }

        List<UUID> killed = new ArrayList<>();
        // Per minion: absent and destroyed, it is dropped; absent while the owner is online, its
        // last chunk is loaded; absent with the owner offline, it is left as is; present but dead,
        // it is dropped; present and alive, it acts as long as its owner is online.
        for (Map.Entry<UUID, TrackedMinion> entry : TRACKED_MINIONS.entrySet()) {
            TrackedMinion minion = entry.getValue();
            ServerPlayer owner = minecraftServer.getPlayerList().getPlayer(minion.ownerUuid());
            Entity entity = getEntityByUuid(minecraftServer, entry.getKey());
            // destroyed() inspects the last remembered entity object. This distinguishes a minion
            // that died from one that was only unloaded.
            if (entity == null && minion.destroyed()) {
                killed.add(entry.getKey());
                continue;
            }
            // Chunk loading happens only while the owner is online. The entity is handled on a
            // later tick once it is loaded again.
            if (entity == null && owner != null && !owner.isRemoved()) {
                // The minion is in an unloaded chunk; load it so it can follow its owner again.
                minion.loadLastKnownChunk();
                continue;
            }

            // Server ticks only see server entities, so the level cast holds for any loaded
            // minion.
            ServerLevel entityLevel = entity == null ? null : (ServerLevel) entity.level();
            if (entity instanceof LivingEntity livingEntity && entityLevel != null) {
                if (entity.isRemoved() || !livingEntity.isAlive()) {
                    killed.add(entry.getKey());
                    continue;
                }

                // Refreshed every tick so that loadLastKnownChunk targets the chunk where the
                // minion was last seen.
                minion.rememberLocation(entity);
                livingEntity.setInvulnerable(minion.invincible());
                // With the owner offline, the minion stays where it is and only its combat state
                // is reset.
                if (owner != null && !owner.isRemoved()) {
                    followOwner(entity, owner);
                    if (!CONFIGURED_MINION_TEMPERAMENTS.contains(entry.getKey())
                        && configureMinionTemperament(livingEntity, owner)) {
                        CONFIGURED_MINION_TEMPERAMENTS.add(entry.getKey());
                    }
                    protectMinionFromSun(entity, entityLevel);
                    updateMinionCombat(livingEntity, owner, minion.behavior());
                } else {
                    // Aggression is dropped and any player target cleared while the owner is away,
                    // so the minion stays idle.
                    pauseMinionCombat(livingEntity);
                }
            }
        }

        // Removal is deferred until after iteration so TRACKED_MINIONS is not changed mid-loop.
        killed.forEach(uuid -> {
            TRACKED_MINIONS.remove(uuid);
            MINION_ATTACK_COOLDOWNS.remove(uuid);
            CONFIGURED_MINION_TEMPERAMENTS.remove(uuid);
        });
    }

    /**
     * Also forgets the cooldown, so the minion may strike at once after resuming.
     */
    private static void pauseMinionCombat(LivingEntity minion) {
        if (minion instanceof Mob mob) {
            clearMinionPlayerAttackIntent(mob);
            mob.setAggressive(false);
            MINION_ATTACK_COOLDOWNS.remove(mob.getUUID());
        }
    }

    /**
     * Only fire caught while burning in daylight under open sky is put out. Burning at night or
     * under cover continues.
     */
    private static void protectMinionFromSun(Entity entity, ServerLevel level) {
        if (!entity.isOnFire() || !VERSION.isDay(level) || !level.canSeeSky(entity.blockPosition())) {
            return;
        }

        entity.clearFire();
        entity.setRemainingFireTicks(0);
    }

    // Teleports the minion next to its owner when it is in another dimension or more than 12 blocks away.
    private static void followOwner(Entity entity, ServerPlayer owner) {
        // For example, a minion 13 blocks away (169 > 144) is teleported, while one 12 blocks away
        // is not.
        ServerLevel destination = VERSION.level(owner);
        boolean differentLevel = entity.level() != destination;
        double distance = differentLevel ? Double.POSITIVE_INFINITY : entity.distanceToSqr(owner);
        // A teleport always lands on a ring spot 2 blocks from the owner at the owner's Y, taken
        // from minionTeleportOffset.
        if (differentLevel || distance > 144.0) {
            Vec3 offset = minionTeleportOffset(entity.getUUID());
            VERSION.teleportEntity(entity, destination, owner.getX() + offset.x, owner.getY(), owner.getZ() + offset.z);
            if (!differentLevel) {
                refreshMinionTracking(entity, destination);
            }
            return;
        }

        // A minion with a valid target and within 12 blocks is not pulled back, so it can finish
        // its fight.
        if (entity instanceof Mob mob && hasValidMinionAttackTarget(mob, owner)) {
            return;
        }

        // 16 is 4 squared: between 4 and 12 blocks away the minion paths toward the owner at speed
        // 1.15, and within 4 blocks it is left alone.
        if (distance > 16.0 && entity instanceof Mob mob) {
            moveMinionTowardTarget(mob, owner, 1.15);
        }
    }

    // Re-registers the entity with the chunk map so clients see the same-level teleport.
    private static void refreshMinionTracking(Entity entity, ServerLevel level) {
        // Removing and re-adding through the mixin accessor restarts client tracking, which
        // otherwise would not show a teleport within the same level.
        ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.getChunkSource().chunkMap;
        chunkMap.brisalix$removeEntity(entity);
        chunkMap.brisalix$addEntity(entity);
    }

    /**
     * Any player target is dropped first. Then the minion pursues a valid target, or a guardian
     * picks up a threat, or the minion goes idle.
     */
    private static void updateMinionCombat(LivingEntity minion, ServerPlayer owner, String behavior) {
        if (!(minion instanceof Mob mob)) {
            return;
        }

        if (mob.getTarget() instanceof ServerPlayer) {
            clearMinionPlayerAttackIntent(mob);
            mob.setAggressive(false);
        }

        // Pursuit reasserts the target and aggression on every tick while the target stays valid.
        if (hasValidMinionAttackTarget(mob, owner)) {
            mob.setAggressive(true);
            pursueAndStrikeTarget(mob, mob.getTarget(), owner);
            return;
        }

        // Creepers never pick threats themselves, but assignGuardianMinionsAttackTarget can still
        // give them a target. The threat chosen here is attacked from the next tick on.
        if ("guardian".equals(behavior) && !isCreeperLike(minion)) {
            LivingEntity threat = findNearestThreat(owner, minion);
            if (threat != null) {
                mob.setTarget(threat);
            }
            return;
        }

        if (mob.getTarget() instanceof ServerPlayer) {
            clearMinionPlayerAttackIntent(mob);
        }
        mob.setAggressive(false);
    }

    /**
     * A valid target is alive, not the owner, not a player and not another tracked minion.
     */
    private static boolean hasValidMinionAttackTarget(Mob mob, ServerPlayer owner) {
        LivingEntity target = mob.getTarget();
        return target != null
            && target != owner
            && !(target instanceof ServerPlayer)
            && target.isAlive()
            && !TRACKED_MINIONS.containsKey(target.getUUID());
    }

    /**
     * Clears a player target and, for neutral mobs, persistent anger, which could otherwise set
     * the player as target again.
     */
    private static void clearMinionPlayerAttackIntent(Mob mob) {
        if (mob.getTarget() instanceof ServerPlayer) {
            mob.setTarget(null);
        }
        if (mob instanceof NeutralMob neutralMob) {
            VERSION.clearPersistentAnger(neutralMob);
        }
    }

    /**
     * Owners, dead entities and other minions are never assigned as targets.
     */
    private static void assignGuardianMinionsAttackTarget(ServerPlayer owner, LivingEntity target) {
        if (target == owner || !target.isAlive() || TRACKED_MINIONS.containsKey(target.getUUID())) {
            return;
        }

        for (Map.Entry<UUID, TrackedMinion> entry : TRACKED_MINIONS.entrySet()) {
            if (!entry.getValue().ownerUuid().equals(owner.getUUID()) || !"guardian".equals(entry.getValue().behavior())) {
                continue;
            }

            // The lookup uses only the owner's current level, so guardians in other dimensions are
            // not changed.
            Entity minion = VERSION.level(owner).getEntity(entry.getKey());
            if (minion instanceof Mob mob && minion != target) {
                mob.setTarget(target);
                mob.setAggressive(true);
            }
        }
    }

    /**
     * The minion moves toward a target more than 2 blocks away (4 = 2²). It strikes when the
     * cooldown has passed and its strike check succeeds, then waits 20 ticks. For example, a
     * strike at game time 1000 allows the next at 1020.
     */
    private static void pursueAndStrikeTarget(Mob mob, LivingEntity target, ServerPlayer owner) {
        if (target == null || !target.isAlive()) {
            return;
        }

        // Called on every pursuit tick so that a bee minion stays able to sting. The target and
        // aggression are reapplied at the same time.
        keepBeeMinionCombatReady(mob, target);
        double distanceToTarget = mob.distanceToSqr(target);
        if (distanceToTarget > 4.0) {
            moveMinionTowardTarget(mob, target, 1.25);
        }

        // The cooldown uses the game time of the owner's level.
        long gameTime = VERSION.level(owner).getGameTime();
        long nextAttackTick = MINION_ATTACK_COOLDOWNS.getOrDefault(mob.getUUID(), 0L);
        if (gameTime < nextAttackTick || !canMinionStrikeTarget(mob, target)) {
            return;
        }

        VERSION.hurtByMinion(target, owner, mob, minionAttackDamage(mob));
        MINION_ATTACK_COOLDOWNS.put(mob.getUUID(), gameTime + TICKS_PER_SECOND);
    }

    private static void keepBeeMinionCombatReady(Mob mob, LivingEntity target) {
        VERSION.resetBeeSting(mob);
        mob.setTarget(target);
        mob.setAggressive(true);
    }

    /**
     * Reach is 2.5 blocks (6.25 = 2.5²). Line of sight is needed unless the two hitboxes, each
     * grown by 0.25, overlap.
     */
    private static boolean canMinionStrikeTarget(Mob mob, LivingEntity target) {
        if (mob.distanceToSqr(target) > 6.25) {
            return false;
        }
        return mob.hasLineOfSight(target) || mob.getBoundingBox().inflate(0.25).intersects(target.getBoundingBox().inflate(0.25));
    }

    /**
     * Navigation is tried first. Non-pathfinder mobs, and moves the navigator refuses, fall back
     * to a direct velocity nudge.
     */
    private static void moveMinionTowardTarget(Mob mob, LivingEntity target, double speed) {
        if (mob instanceof PathfinderMob pathfinderMob && pathfinderMob.getNavigation().moveTo(target, speed)) {
            return;
        }

        nudgeMinionTowardTarget(mob, target);
    }

    /**
     * Sets horizontal speed 0.45 toward the target. For example, with dx 3 and dz 4, the velocity
     * becomes (0.27, vy, 0.36).
     */
    private static void nudgeMinionTowardTarget(Mob mob, LivingEntity target) {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double length = Math.max(0.001, Math.sqrt((dx * dx) + (dz * dz)));
        double verticalVelocity = mob.getDeltaMovement().y;
        double yDifference = target.getY() - mob.getY();
        // A grounded minion hops with at least 0.12 when the target is more than 0.6 above it.
        // When the target is more than 0.2 below, any upward motion is cancelled. Otherwise the
        // current vertical speed is kept.
        if (yDifference > 0.6D && mob.onGround()) {
            verticalVelocity = Math.max(verticalVelocity, 0.12D);
        } else if (yDifference < -0.2D) {
            verticalVelocity = Math.min(verticalVelocity, 0.0D);
        }

        mob.setDeltaMovement((dx / length) * 0.45, verticalVelocity, (dz / length) * 0.45);
        VERSION.markVelocityChanged(mob);
    }

    /**
     * Strike damage by type: iron golem 8, snow golem and allay 2, any other type 4.
     */
    private static float minionAttackDamage(Mob mob) {
        String entityType = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        if ("minecraft:iron_golem".equals(entityType)) {
            return 8.0f;
        }
        if ("minecraft:snow_golem".equals(entityType) || "minecraft:allay".equals(entityType)) {
            return 2.0f;
        }
        return 4.0f;
    }

    /**
     * Threats are living Enemy entities within 12 blocks of the owner's hitbox, other than the
     * owner, this minion and tracked minions. The nearest to the owner, not to the minion, is
     * chosen.
     */
    private static LivingEntity findNearestThreat(ServerPlayer owner, LivingEntity minion) {
        List<LivingEntity> threats = VERSION.level(owner).getEntitiesOfClass(
            LivingEntity.class,
            owner.getBoundingBox().inflate(12.0),
            candidate -> candidate != owner
                && candidate != minion
                && candidate.isAlive()
                && candidate instanceof Enemy
                && !TRACKED_MINIONS.containsKey(candidate.getUUID())
        );

        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity threat : threats) {
            double distance = threat.distanceToSqr(owner);
            if (distance < nearestDistance) {
                nearest = threat;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Matches any namespace, for example "minecraft:creeper".
     */
    private static boolean isCreeperLike(Entity entity) {
        String entityType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        return entityType.endsWith(":creeper");
    }

    // Stable per-minion offset on a 2-block circle so several minions don't land on the same spot.
    private static Vec3 minionTeleportOffset(UUID uuid) {
        // For example, a hash of 450 gives 90°, which is offset (0, 0, 2). With Integer.MIN_VALUE,
        // abs stays negative and the angle comes out negative, which cos and sin still map onto
        // the same circle.
        int hash = Math.abs(uuid.hashCode());
        double radians = (hash % 360) * Math.PI / 180.0;
        return new Vec3(Math.cos(radians) * 2.0, 0.0, Math.sin(radians) * 2.0);
    }

    /**
     * A namespace is required. It is used for minion entity ids, which are inserted into commands.
     */
    private static boolean isSafeMinecraftIdentifier(String value) {
        return value != null && value.matches("^[a-z0-9_.-]+:[a-z0-9_./-]+$");
    }

    /**
     * The namespace is optional, so "zombie" and "minecraft:zombie" both pass.
     */
    private static boolean isEntityTypeIdentifier(String value) {
        return value != null && value.matches("^([a-z0-9_.-]+:)?[a-z0-9_./-]+$");
    }

    /**
     * Only an exact "guardian" request for an allowed type yields guardian; every other value
     * becomes companion.
     */
    private static String normalizeMinionBehavior(String entity, String rawBehavior) {
        if ("guardian".equals(rawBehavior) && !COMPANION_ONLY_MINION_ENTITY_TYPES.contains(entity)) {
            return "guardian";
        }
        return "companion";
    }

    /**
     * Trimmed and case-insensitive: "invincible" or "true" give true, and anything else, including
     * null, gives false.
     */
    private static boolean parseMinionInvincible(String rawInvincible) {
        String normalized = rawInvincible == null ? "" : rawInvincible.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "invincible", "true" -> true;
            default -> false;
        };
    }

    /**
     * Builds, for example,
     * {Tags:["<spawnTag>","brisalix_viewer_minion","brisalix_minion_owner_<uuid>","brisalix_minion_behavior_guardian"],PersistenceRequired:1b}.
     * Invincible minions also get the invincible tag and Invulnerable:1b. PersistenceRequired
     * keeps the mob from despawning.
     */
    private static String minionSpawnNbt(String spawnTag, UUID ownerUuid, String behavior, boolean invincible) {
        StringBuilder nbt = new StringBuilder();
        nbt.append("{Tags:[\"").append(spawnTag).append("\",\"").append(MINION_TAG).append("\",\"")
            .append(MINION_OWNER_TAG_PREFIX).append(ownerUuid).append("\",\"")
            .append(MINION_BEHAVIOR_TAG_PREFIX).append(behavior).append("\"");
        if (invincible) {
            nbt.append(",\"").append(MINION_INVINCIBLE_TAG).append("\"");
        }
        nbt.append("],PersistenceRequired:1b");
        if (invincible) {
            nbt.append(",Invulnerable:1b");
        }
        nbt.append("}");
        return nbt.toString();
    }

    /**
     * Decodes URL-safe Base64 into UTF-8 text, with newlines turned into spaces. Malformed input
     * returns "", which the caller replaces with the default name.
     */
    private static String decodeCommandToken(String encoded) {
        try {
            return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)
                .replaceAll("\\r?\\n", " ")
                .trim();
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    /**
     * The spec is "<block> <seconds>". All 14 cage blocks share one restore tick, computed from
     * overworld time.
     */
    private void placeTemporaryCage(ServerPlayer player, String rawSpec) {
        String[] parts = rawSpec.split("\\s+");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid temporary-cage spec: " + rawSpec);
        }

        BlockState cageBlockState = resolveBlockState(parts[0], "temporary-cage");
        int durationSeconds = parsePositiveInteger(parts[1], "durationSeconds");
        // The multiplication is done in long, so very long durations do not overflow int. For
        // example, 30 s gives now + 600.
        long restoreAtTick = server.overworld().getGameTime() + ((long) durationSeconds * TICKS_PER_SECOND);

        BlockPos basePos = player.blockPosition();
        ServerLevel level = VERSION.level(player);
        // Offsets are applied to the block the player stands in, so the cage encloses the player's
        // feet and head blocks.
        for (BlockPos offset : TEMPORARY_CAGE_OFFSETS) {
            trackTemporaryBlock(level, basePos.offset(offset), cageBlockState, restoreAtTick);
        }
    }

    /**
     * The spec is "<block> <seconds> minX minY minZ maxX maxY maxZ". The offsets are relative to
     * the player's block, and either order of each pair is accepted.
     */
    private void placeTemporaryFill(ServerPlayer player, String rawSpec) {
        String[] parts = rawSpec.split("\\s+");
        if (parts.length != 8) {
            throw new IllegalArgumentException("Invalid temporary-fill spec: " + rawSpec);
        }

        BlockState fillBlockState = resolveBlockState(parts[0], "temporary-fill");
        int durationSeconds = parsePositiveInteger(parts[1], "durationSeconds");
        int minXOffset = parseInteger(parts[2], "minXOffset");
        int minYOffset = parseInteger(parts[3], "minYOffset");
        int minZOffset = parseInteger(parts[4], "minZOffset");
        int maxXOffset = parseInteger(parts[5], "maxXOffset");
        int maxYOffset = parseInteger(parts[6], "maxYOffset");
        int maxZOffset = parseInteger(parts[7], "maxZOffset");

        BlockPos basePos = player.blockPosition();
        BlockPos cornerA = basePos.offset(minXOffset, minYOffset, minZOffset);
        BlockPos cornerB = basePos.offset(maxXOffset, maxYOffset, maxZOffset);
        // The corners are normalised, so offsets 2 0 2 -2 3 -2 give the same box as -2 0 -2 2 3 2.
        BlockPos minCorner = new BlockPos(
            Math.min(cornerA.getX(), cornerB.getX()),
            Math.min(cornerA.getY(), cornerB.getY()),
            Math.min(cornerA.getZ(), cornerB.getZ())
        );
        BlockPos maxCorner = new BlockPos(
            Math.max(cornerA.getX(), cornerB.getX()),
            Math.max(cornerA.getY(), cornerB.getY()),
            Math.max(cornerA.getZ(), cornerB.getZ())
        );

        // The volume uses exact long arithmetic and throws ArithmeticException on overflow. For
        // example, offsets -2 0 -2 to 2 3 2 give 5·4·5 = 100 blocks. A box over the limit is
        // rejected before any block changes.
        long blockCount = Math.multiplyExact(Math.multiplyExact(
            (long) maxCorner.getX() - minCorner.getX() + 1,
            (long) maxCorner.getY() - minCorner.getY() + 1),
            (long) maxCorner.getZ() - minCorner.getZ() + 1);
        if (blockCount > MAX_TEMPORARY_FILL_BLOCKS) {
            throw new IllegalArgumentException("temporary-fill is too large: " + blockCount + " blocks");
        }

        long restoreAtTick = server.overworld().getGameTime() + ((long) durationSeconds * TICKS_PER_SECOND);
        ServerLevel level = VERSION.level(player);
        for (BlockPos targetPos : BlockPos.betweenClosed(minCorner, maxCorner)) {
            // betweenClosed reuses one mutable position, so each position must be copied before it
            // is stored as a map key.
            trackTemporaryBlock(level, targetPos.immutable(), fillBlockState, restoreAtTick);
        }
    }

    // Keeps the very first original state when a position is already pending, and extends its restore time.
    private static void trackTemporaryBlock(ServerLevel level, BlockPos targetPos, BlockState placedState, long restoreAtTick) {
        // The key is copied again so that callers passing a mutable position cannot later change
        // it.
        TrackedBlock trackedBlock = new TrackedBlock(level, targetPos.immutable());
        PendingTemporaryBlock existingPendingBlock = PENDING_TEMPORARY_BLOCKS.get(trackedBlock);
        // For example, a 10 s cage and then a 30 s cage on the same spot: the pre-cage block is
        // kept as original, the restore tick becomes the later one, and placedState becomes the
        // newer block.
        if (existingPendingBlock == null) {
            PENDING_TEMPORARY_BLOCKS.put(trackedBlock, new PendingTemporaryBlock(level.getBlockState(targetPos), placedState, restoreAtTick));
        } else {
            PENDING_TEMPORARY_BLOCKS.put(trackedBlock, new PendingTemporaryBlock(
                existingPendingBlock.originalState(),
                placedState,
                Math.max(existingPendingBlock.restoreAtTick(), restoreAtTick)
            ));
        }

        // The block is written only if it differs, with flag 3 so neighbours and clients are
        // updated.
        if (!level.getBlockState(targetPos).equals(placedState)) {
            level.setBlock(targetPos, placedState, 3);
        }
    }

    /**
     * A bare id gets the minecraft namespace, so "glass" resolves as "minecraft:glass". An unknown
     * id throws IllegalArgumentException.
     */
    private static BlockState resolveBlockState(String rawBlockId, String actionName) {
        String normalizedBlockId = rawBlockId.contains(":") ? rawBlockId : "minecraft:" + rawBlockId;
        BlockState blockState = VERSION.resolveBlockState(normalizedBlockId);
        if (blockState == null) {
            throw new IllegalArgumentException("Invalid or unknown block id for " + actionName + ": " + rawBlockId);
        }
        return blockState;
    }

    /**
     * Zero and negative values are rejected, so a temporary block always has a future restore
     * tick.
     */
    private static int parsePositiveInteger(String rawValue, String name) {
        int value = parseInteger(rawValue, name);
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive: " + rawValue);
        }
        return value;
    }

    private static int parseInteger(String rawValue, String name) {
        try {
            return Integer.parseInt(rawValue);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid integer for " + name + ": " + rawValue, exception);
        }
    }

    /**
     * Non-numeric input throws IllegalArgumentException.
     */
    private static void setFoodLevel(ServerPlayer player, String rawAmount) {
        int foodLevel;
        try {
            foodLevel = Integer.parseInt(rawAmount);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid food level: " + rawAmount, exception);
        }

        // Clamped to 0–20. For example, "25" becomes 20 and "-3" becomes 0.
        int clampedFoodLevel = Math.max(0, Math.min(20, foodLevel));
        player.getFoodData().setFoodLevel(clampedFoodLevel);
        // Saturation is set to the food level but never above 5. For example, food 3 gives
        // saturation 3, and food 18 gives 5.
        player.getFoodData().setSaturation(Math.min(clampedFoodLevel, 5.0f));
    }

    /**
     * NaN and infinite values are rejected, and any finite value is passed on to setHealth.
     */
    private static void setHealth(ServerPlayer player, String rawAmount) {
        float health;
        try {
            health = Float.parseFloat(rawAmount);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid health: " + rawAmount, exception);
        }

        if (!Float.isFinite(health)) {
            throw new IllegalArgumentException("Invalid health: " + rawAmount);
        }

        player.setHealth(health);
    }

    /**
     * Covers the main inventory, armour, offhand and the stack held on the cursor. The result
     * counts stacks whose damage was reset.
     */
    private static int repairAllGear(ServerPlayer player) {
        int repairedCount = 0;
        for (ItemStack stack : VERSION.inventoryItems(player)) {
            repairedCount += repairStack(stack);
        }
        for (ItemStack stack : VERSION.armorItems(player)) {
            repairedCount += repairStack(stack);
        }
        for (ItemStack stack : VERSION.offhandItems(player)) {
            repairedCount += repairStack(stack);
        }
        // The cursor stack belongs to the open container menu, which is not part of the inventory
        // lists.
        repairedCount += repairStack(player.containerMenu.getCarried());
        player.getInventory().setChanged();
        return repairedCount;
    }

    /**
     * Counts stacks that lost at least one curse, from either normal or stored (book)
     * enchantments.
     */
    private static int removeAllCurses(ServerPlayer player) {
        int changedCount = 0;
        changedCount += removeCursesFromStacks(VERSION.inventoryItems(player));
        changedCount += removeCursesFromStacks(VERSION.armorItems(player));
        changedCount += removeCursesFromStacks(VERSION.offhandItems(player));
        if (removeCursesFromStack(player.containerMenu.getCarried())) {
            changedCount++;
        }
        player.getInventory().setChanged();
        return changedCount;
    }

    /**
     * Counts stacks that had any enchantment component removed. Enchanted books lose their stored
     * enchantments as well.
     */
    private static int removeAllEnchantments(ServerPlayer player) {
        int changedCount = 0;
        changedCount += removeEnchantmentsFromStacks(VERSION.inventoryItems(player));
        changedCount += removeEnchantmentsFromStacks(VERSION.armorItems(player));
        changedCount += removeEnchantmentsFromStacks(VERSION.offhandItems(player));
        if (removeEnchantmentsFromStack(player.containerMenu.getCarried())) {
            changedCount++;
        }
        player.getInventory().setChanged();
        return changedCount;
    }

    /**
     * Whatever was in the selected slot is replaced, not dropped.
     */
    private static void swapMainhandWaterBucket(ServerPlayer player) {
        VERSION.setSelectedItem(player, new ItemStack(Items.WATER_BUCKET));
        player.getInventory().setChanged();
    }

    private static void clearSpawnpoint(ServerPlayer player) {
        VERSION.clearSpawnpoint(player);
    }

    private static void setSpawnpointHere(ServerPlayer player) {
        VERSION.setSpawnpointHere(player);
    }

    /**
     * Both fills cover a 13×7×13 box around the player (±6 horizontally, ±3 vertically). Bubble
     * columns are water-based blocks that a plain water replace would skip.
     */
    private static boolean replaceNearbyWaterWithLava(ServerPlayer player) {
        String[] commands = new String[] {
            "fill ~-6 ~-3 ~-6 ~6 ~3 ~6 lava replace water",
            "fill ~-6 ~-3 ~-6 ~6 ~3 ~6 lava replace bubble_column"
        };
        // True if either fill reports success. The particles and sound below play whether or not
        // anything was replaced.
        boolean replaced = placeCommandSet(player, commands, "^ ^ ^");
        placeCommandSet(player, new String[] {
            "particle minecraft:lava ~ ~1 ~ 4 1 4 0.05 120 force",
            "playsound minecraft:block.lava.pop master @a ~ ~ ~ 1 0.8"
        }, "^ ^ ^");
        return replaced;
    }

    /**
     * Geode, cherry and dungeon are built only from command sets. Mansion, outpost and end city
     * first try real placement and then fall back to a setpiece. Any other id goes through
     * getStructurePlaceCommands. Each route tries the positions from getStructurePositions in
     * order.
     */
    private boolean placeStructure(ServerPlayer player, String structure) {
        // The whitelist keeps the id safe to insert into a command. An empty id fails here before
        // argument parsing.
        if (structure.isEmpty() || !structure.matches("[a-z0-9_:-]+")) {
            return false;
        }

        // The minecraft namespace is stripped for the comparisons below, so "minecraft:dungeon"
        // and "dungeon" are treated alike.
        String normalizedStructure = structure.startsWith("minecraft:")
            ? structure.substring("minecraft:".length())
            : structure;
        // The first position where any geode command succeeds ends the search. A partial build
        // counts as placed.
        if ("amethyst_geode".equals(normalizedStructure) || "place_amethyst_geode".equals(normalizedStructure)) {
            for (String position : getStructurePositions()) {
                if (placeCommandSet(player, getAmethystGeodeCommands(), position)) {
                    BrisalixFabricMod.LOGGER.info("Placed amethyst geode position={}", position);
                    return true;
                }
            }
            return false;
        }

        if ("cherry".equals(normalizedStructure) || "place_cherry_tree".equals(normalizedStructure)) {
            for (String position : getStructurePositions()) {
                if (placeCommandSet(player, getCherryTreeCommands(), position)) {
                    BrisalixFabricMod.LOGGER.info("Placed cherry tree position={}", position);
                    return true;
                }
            }
            return false;
        }

        if ("dungeon".equals(normalizedStructure) || "place_dungeon".equals(normalizedStructure)) {
            for (String position : getStructurePositions()) {
                if (placeCommandSet(player, getDungeonCommands(), position)) {
                    BrisalixFabricMod.LOGGER.info("Placed dungeon position={}", position);
                    return true;
                }
            }
            return false;
        }

        // The raw id is passed on, and getStructurePlaceCommands strips the namespace again
        // itself.
        if ("mansion".equals(normalizedStructure)) {
            if (tryPlaceStructureCommands(player, structure, getStructurePlaceCommands(structure))) {
                return true;
            }

            for (String position : getStructurePositions()) {
                if (placeCommandSet(player, getWoodlandMansionSetpieceCommands(), position)) {
                    BrisalixFabricMod.LOGGER.info("Placed woodland mansion setpiece position={}", position);
                    return true;
                }
            }
            return false;
        }

        if ("pillager_outpost".equals(normalizedStructure) || "place_watchtower_template".equals(normalizedStructure)) {
            if (tryPlaceStructureCommands(player, structure, getStructurePlaceCommands(structure))) {
                return true;
            }

            for (String position : getStructurePositions()) {
                if (placeCommandSet(player, getPillagerWatchtowerCommands(), position)) {
                    BrisalixFabricMod.LOGGER.info("Placed pillager watchtower setpiece position={}", position);
                    return true;
                }
            }
            return false;
        }

        if ("end_city".equals(normalizedStructure)) {
            if (tryPlaceStructureCommands(player, structure, getStructurePlaceCommands(structure))) {
                return true;
            }

            for (String position : getStructurePositions()) {
                if (placeCommandSet(player, getEndCityTowerCommands(), position)) {
                    BrisalixFabricMod.LOGGER.info("Placed end city tower setpiece position={}", position);
                    return true;
                }
            }
            return false;
        }

        // The empty command list belongs only to the aliases that return above, so this return
        // covers ids with no placement commands at all.
        String[] placeCommands = getStructurePlaceCommands(structure);
        if (placeCommands.length == 0) {
            return false;
        }

        return tryPlaceStructureCommands(player, structure, placeCommands);
    }

    /**
     * Commands are tried in order, and each one at every position before the next command. Igloo,
     * for example, tries "place structure" at 4 positions and then the template at the same 4,
     * stopping at the first success. If all fail, a warning is published.
     */
    private boolean tryPlaceStructureCommands(ServerPlayer player, String structure, String[] placeCommands) {
        for (String placeCommand : placeCommands) {
            for (String position : getStructurePositions()) {
                String command = "execute at @s rotated ~ 0 positioned " + position + " run " + placeCommand;
                if (performQuietPlayerCommand(player, command)) {
                    BrisalixFabricMod.LOGGER.info("Placed structure command={} position={}", placeCommand, position);
                    return true;
                }
            }
        }

        BrisalixFabricMod.LOGGER.warn("Failed to place structure {} using {} command(s).", structure, placeCommands.length);
        eventPublisher.accept("warn", "Failed to place structure: " + structure);
        return false;
    }

    /**
     * Maps an id to placement commands in preference order: the real structure first, then a
     * template or jigsaw fallback where one exists.
     */
    private static String[] getStructurePlaceCommands(String rawStructure) {
        String structure = rawStructure.startsWith("minecraft:")
            ? rawStructure.substring("minecraft:".length())
            : rawStructure;
        return switch (structure) {
            case "igloo" -> new String[] {
                "place structure minecraft:igloo",
                "place template minecraft:igloo/top"
            };
            // For example, village_taiga gives "place jigsaw minecraft:village/taiga/town_centers
            // minecraft:bottom 7", where 7 is the jigsaw depth.
            case "village_plains", "village_desert", "village_savanna", "village_taiga" -> new String[] {
                "place structure minecraft:" + structure,
                "place jigsaw minecraft:village/" + structure.substring("village_".length()) + "/town_centers minecraft:bottom 7"
            };
            case "village_snowy" -> new String[] {
                "place structure minecraft:village_snowy",
                "place jigsaw minecraft:village/snowy/town_centers minecraft:bottom 7"
            };
            case "desert_pyramid",
                "jungle_pyramid",
                "swamp_hut",
                "stronghold",
                "mansion",
                "fortress",
                "end_city" -> new String[] { "place structure minecraft:" + structure };
            // nextInt(1, 15) picks a template number from 1 to 14. A new random number is drawn on
            // each call.
            case "nether_fossil" -> new String[] {
                "place structure minecraft:nether_fossil",
                "place template minecraft:nether_fossils/fossil_" + ThreadLocalRandom.current().nextInt(1, 15)
            };
            // The template fallback picks a portal number from 1 to 10.
            case "ruined_portal",
                "ruined_portal_desert",
                "ruined_portal_jungle",
                "ruined_portal_mountain",
                "ruined_portal_nether",
                "ruined_portal_ocean",
                "ruined_portal_swamp" -> new String[] {
                "place structure minecraft:" + structure,
                "place template minecraft:ruined_portal/portal_" + ThreadLocalRandom.current().nextInt(1, 11)
            };
            case "shipwreck" -> new String[] {
                "place structure minecraft:shipwreck",
                "place template minecraft:shipwreck/with_mast"
            };
            case "shipwreck_beached" -> new String[] {
                "place structure minecraft:shipwreck_beached",
                "place template minecraft:shipwreck/sideways_full"
            };
            case "ocean_ruin_cold" -> new String[] {
                "place structure minecraft:ocean_ruin_cold",
                "place template minecraft:underwater_ruin/big_cold_1"
            };
            case "ocean_ruin_warm" -> new String[] {
                "place structure minecraft:ocean_ruin_warm",
                "place template minecraft:underwater_ruin/big_warm_1"
            };
            case "pillager_outpost", "place_watchtower_template" -> new String[] {
                "place structure minecraft:pillager_outpost",
                "place template minecraft:pillager_outpost/watchtower"
            };
            // Only a template is offered here, with a random choice from the eight fossil
            // templates.
            case "fossil_random" -> new String[] { "place template minecraft:" + randomFossilTemplate() };
            // These map straight to their template, for example fossil_spine_3 to fossil/spine_3.
            case "fossil_skull_1", "fossil_skull_2", "fossil_skull_3", "fossil_skull_4",
                "fossil_spine_1", "fossil_spine_2", "fossil_spine_3", "fossil_spine_4" -> new String[] {
                "place template minecraft:" + fossilTemplate(structure)
            };
            // These are built by command sets in placeStructure, so no place commands are
            // returned.
            case "amethyst_geode", "place_amethyst_geode" -> new String[0];
            case "cherry", "place_cherry_tree" -> new String[0];
            case "dungeon", "place_dungeon" -> new String[0];
            // Ids with a namespace are used as given. Others get the minecraft namespace added.
            default -> rawStructure.contains(":") ? new String[] { "place structure " + rawStructure } : new String[] { "place structure minecraft:" + structure };
        };
    }

    /**
     * Returns true only if the command reported success through its callback. Dispatch exceptions
     * are logged and count as failure.
     */
    private static boolean performQuietPlayerCommand(ServerPlayer player, String command) {
        // A one-element array serves as a mutable flag that the lambda can set.
        boolean[] successful = new boolean[] { false };
        CommandResultCallback callback = (success, result) -> {
            if (success) {
                successful[0] = true;
            }
        };

        CommandSourceStack source = VERSION.withOwnerPermission(player.createCommandSourceStack())
            .withSuppressedOutput()
            .withCallback(callback);

        // Exceptions are caught here, so one failing placement does not stop the retry loops of
        // the callers.
        try {
            BrisalixFabricMod.LOGGER.info("Dispatching Brisalix placement command. command={}", command);
            VERSION.level(player).getServer().getCommands().performPrefixedCommand(source, command);
        } catch (RuntimeException exception) {
            BrisalixFabricMod.LOGGER.warn("Brisalix placement command failed. command={}", command, exception);
        }

        return successful[0];
    }

    /**
     * Every command runs even after earlier ones fail, and the result is true if any single
     * command succeeded.
     */
    private static boolean placeCommandSet(ServerPlayer player, String[] commands, String position) {
        boolean placedAny = false;
        for (String placeCommand : commands) {
            // `rotated ~ 0` keeps the player's yaw but levels the pitch, so ^ offsets point
            // straight ahead horizontally whatever the player is looking at.
            String command = "execute at @s rotated ~ 0 positioned " + position + " run " + placeCommand;
            if (performQuietPlayerCommand(player, command)) {
                placedAny = true;
            }
        }
        return placedAny;
    }

    /**
     * Tried in order: 14, 24 and 36 blocks ahead, then 14 ahead and 8 lower. A new array is built
     * on each call.
     */
    private static String[] getStructurePositions() {
        return new String[] {
            "^ ^ ^14",
            "^ ^ ^24",
            "^ ^ ^36",
            "^ ^-8 ^14"
        };
    }

    /**
     * The outer basalt shell replaces only air, the calcite layer replaces only basalt, and the
     * air core replaces only calcite. Existing terrain therefore stays intact.
     */
    private static String[] getAmethystGeodeCommands() {
        return new String[] {
            "fill ^-3 ^-2 ^-3 ^3 ^3 ^3 smooth_basalt replace air",
            "fill ^-2 ^-1 ^-2 ^2 ^2 ^2 calcite replace smooth_basalt",
            "fill ^-1 ^ ^-1 ^1 ^1 ^1 air replace calcite",
            "setblock ^ ^-1 ^ amethyst_block",
            "setblock ^1 ^ ^ budding_amethyst",
            "setblock ^-1 ^ ^ budding_amethyst",
            "setblock ^ ^ ^1 amethyst_block",
            "setblock ^ ^ ^-1 amethyst_block",
            "setblock ^1 ^1 ^ amethyst_cluster[facing=west]",
            "setblock ^-1 ^1 ^ amethyst_cluster[facing=east]",
            "setblock ^ ^1 ^1 amethyst_cluster[facing=north]",
            "setblock ^ ^1 ^-1 amethyst_cluster[facing=south]"
        };
    }

    /**
     * A six-block log rises from a grass block, with a leaf crown added only where air allows,
     * plus petals.
     */
    private static String[] getCherryTreeCommands() {
        return new String[] {
            "setblock ^ ^-1 ^ grass_block",
            "fill ^ ^ ^ ^ ^5 ^ cherry_log",
            "fill ^-2 ^3 ^-2 ^2 ^5 ^2 cherry_leaves replace air",
            "fill ^-1 ^6 ^-1 ^1 ^6 ^1 cherry_leaves replace air",
            "setblock ^ ^7 ^ cherry_leaves",
            "setblock ^2 ^4 ^ cherry_leaves",
            "setblock ^-2 ^4 ^ cherry_leaves",
            "setblock ^ ^4 ^2 cherry_leaves",
            "setblock ^ ^4 ^-2 cherry_leaves",
            "setblock ^1 ^1 ^1 pink_petals[flower_amount=4]",
            "setblock ^-1 ^1 ^ pink_petals[flower_amount=3]"
        };
    }

    /**
     * A 7×6×7 cobblestone shell with a 5×4×5 interior, a zombie spawner in the centre, two loot
     * chests and four torches.
     */
    private static String[] getDungeonCommands() {
        return new String[] {
            "fill ^-3 ^-1 ^-3 ^3 ^4 ^3 cobblestone",
            "fill ^-2 ^0 ^-2 ^2 ^3 ^2 air",
            "setblock ^ ^-1 ^ mossy_cobblestone",
            "setblock ^ ^ ^ spawner{SpawnData:{entity:{id:\"minecraft:zombie\"}}}",
            "setblock ^2 ^ ^1 chest{LootTable:\"minecraft:chests/simple_dungeon\"}",
            "setblock ^-2 ^ ^-1 chest{LootTable:\"minecraft:chests/simple_dungeon\"}",
            "setblock ^3 ^1 ^ torch",
            "setblock ^-3 ^1 ^ torch",
            "setblock ^ ^1 ^3 torch",
            "setblock ^ ^1 ^-3 torch"
        };
    }

    /**
     * An 11×5×11 dark-oak room with a door, windows, bookshelves, a loot chest and a vindicator
     * inside.
     */
    private static String[] getWoodlandMansionSetpieceCommands() {
        return new String[] {
            "fill ^-5 ^-1 ^-4 ^5 ^-1 ^6 cobblestone",
            "fill ^-5 ^ ^-4 ^5 ^4 ^6 dark_oak_planks",
            "fill ^-4 ^1 ^-3 ^4 ^3 ^5 air",
            "fill ^-6 ^5 ^-5 ^6 ^5 ^7 dark_oak_slab",
            "fill ^-4 ^4 ^-3 ^4 ^4 ^5 dark_oak_stairs[facing=south]",
            "setblock ^ ^ ^-4 dark_oak_door[facing=south,half=lower]",
            "setblock ^ ^1 ^-4 dark_oak_door[facing=south,half=upper]",
            "setblock ^-3 ^2 ^-4 glass_pane",
            "setblock ^3 ^2 ^-4 glass_pane",
            "setblock ^-5 ^2 ^1 glass_pane",
            "setblock ^5 ^2 ^1 glass_pane",
            "setblock ^-2 ^1 ^2 bookshelf",
            "setblock ^2 ^1 ^2 bookshelf",
            "setblock ^ ^1 ^3 chest{LootTable:\"minecraft:chests/woodland_mansion\"}",
            "summon vindicator ^ ^1 ^"
        };
    }

    /**
     * A fenced tower whose fence replaces only air, with a platform at +8, a loot chest and a
     * patrol-leader pillager on top.
     */
    private static String[] getPillagerWatchtowerCommands() {
        return new String[] {
            "fill ^-2 ^-1 ^-2 ^2 ^-1 ^2 cobblestone",
            "fill ^-2 ^ ^-2 ^2 ^7 ^2 dark_oak_fence replace air",
            "fill ^-3 ^8 ^-3 ^3 ^8 ^3 dark_oak_planks",
            "fill ^-2 ^9 ^-2 ^2 ^10 ^2 air",
            "fill ^-3 ^11 ^-3 ^3 ^11 ^3 dark_oak_slab",
            "fill ^-1 ^ ^ ^1 ^7 ^ ladder[facing=south]",
            "setblock ^ ^8 ^ chest{LootTable:\"minecraft:chests/pillager_outpost\"}",
            "summon pillager ^ ^9 ^ {PatrolLeader:1b}"
        };
    }

    /**
     * A purpur tower joined by a bridge at +10 to a second room, with two loot chests and two
     * shulkers.
     */
    private static String[] getEndCityTowerCommands() {
        return new String[] {
            "fill ^-2 ^-1 ^-2 ^2 ^-1 ^2 end_stone_bricks",
            "fill ^-2 ^ ^-2 ^2 ^12 ^2 purpur_block",
            "fill ^-1 ^1 ^-1 ^1 ^11 ^1 air",
            "fill ^-3 ^12 ^-3 ^3 ^12 ^3 purpur_block",
            "fill ^-2 ^13 ^-2 ^2 ^14 ^2 air",
            "fill ^-3 ^15 ^-3 ^3 ^15 ^3 purpur_slab",
            "fill ^3 ^10 ^-1 ^9 ^10 ^1 purpur_block",
            "fill ^4 ^11 ^ ^8 ^11 ^ purpur_slab",
            "fill ^9 ^9 ^-3 ^15 ^13 ^3 purpur_block",
            "fill ^10 ^10 ^-2 ^14 ^12 ^2 air",
            "fill ^8 ^14 ^-4 ^16 ^14 ^4 purpur_slab",
            "fill ^11 ^13 ^-1 ^13 ^16 ^1 purpur_pillar",
            "fill ^10 ^17 ^-2 ^14 ^17 ^2 purpur_slab",
            "setblock ^ ^ ^-2 purpur_door[facing=south,half=lower]",
            "setblock ^ ^1 ^-2 purpur_door[facing=south,half=upper]",
            "setblock ^ ^2 ^ end_rod",
            "setblock ^ ^5 ^ end_rod",
            "setblock ^ ^8 ^ end_rod",
            "setblock ^12 ^10 ^3 purpur_door[facing=north,half=lower]",
            "setblock ^12 ^11 ^3 purpur_door[facing=north,half=upper]",
            "setblock ^12 ^10 ^ chest{LootTable:\"minecraft:chests/end_city_treasure\"}",
            "setblock ^13 ^10 ^ chest{LootTable:\"minecraft:chests/end_city_treasure\"}",
            "summon shulker ^ ^13 ^",
            "summon shulker ^12 ^13 ^"
        };
    }

    /**
     * For example, "fossil_skull_2" becomes "fossil/skull_2".
     */
    private static String fossilTemplate(String structure) {
        return "fossil/" + structure.substring("fossil_".length());
    }

    /**
     * Returns one of the eight fossil templates, each equally likely.
     */
    private static String randomFossilTemplate() {
        String[] fossils = {
            "fossil/skull_1",
            "fossil/skull_2",
            "fossil/skull_3",
            "fossil/skull_4",
            "fossil/spine_1",
            "fossil/spine_2",
            "fossil/spine_3",
            "fossil/spine_4"
        };
        return fossils[ThreadLocalRandom.current().nextInt(fossils.length)];
    }

    private static boolean teleportToBiome(ServerPlayer player, String rawBiome) {
        ServerLevel level = VERSION.level(player);
        // Searches up to 6400 blocks away with a horizontal step of 32 and a vertical step of 64.
        // Null means the biome was not found.
        Pair<BlockPos, Holder<Biome>> foundBiome = level.findClosestBiome3d(
            biome -> VERSION.matchesBiome(biome, rawBiome),
            player.blockPosition(),
            6400,
            32,
            64
        );
        if (foundBiome == null) {
            return false;
        }

        // Even when the biome is found, the teleport fails if no safe standing spot exists near
        // the match.
        BlockPos safePosition = findSafeTeleportPosition(level, foundBiome.getFirst(), foundBiome.getSecond());
        if (safePosition == null) {
            return false;
        }

        // The player is placed at the centre of the block, with feet at the candidate Y.
        VERSION.teleportPlayer(player, level, safePosition.getX() + 0.5, safePosition.getY(), safePosition.getZ() + 0.5);
        return true;
    }

    // Searches outward ring by ring around the origin for a spot in the biome with solid floor and two free blocks: on the
    // surface, or the highest one below it where the surface is not in the biome (a cave biome) or above the logical height (the nether roof).
    private static BlockPos findSafeTeleportPosition(ServerLevel level, BlockPos origin, Holder<Biome> biome) {
        for (int radius = 0; radius <= 12; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only columns on the square ring at Chebyshev distance `radius` are checked.
                    // Radius 0 is the origin, and radius 12 finishes a 25×25 area of 625 columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // Starts at the surface or at the top of the logical height, whichever is
                    // lower. In a level with min Y 0 and logical height 128, the scan starts no
                    // higher than 127.
                    for (int y = Math.min(surfaceY, level.getMinY() + level.getLogicalHeight() - 1); y > level.getMinY(); y--) {
                        BlockPos candidate = new BlockPos(x, y, z);
                        // The biome is tested at the exact candidate position, so 3D biomes such
                        // as caves are matched by height.
                        boolean inBiome = level.getBiome(candidate).equals(biome);
                        if (inBiome && isSafeTeleportPosition(level, candidate)) {
                            return candidate;
                        }
                        // When the surface block itself is in the biome but unsafe, this column is
                        // abandoned rather than searched below the surface.
                        if (inBiome && y == surfaceY) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Safe means a solid, non-liquid floor under the feet, with the feet and head blocks both
     * passable and free of liquid.
     */
    private static boolean isSafeTeleportPosition(ServerLevel level, BlockPos feetPosition) {
        BlockState floor = level.getBlockState(feetPosition.below());
        BlockState feet = level.getBlockState(feetPosition);
        BlockState head = level.getBlockState(feetPosition.above());
        return floor.blocksMotion()
            && !floor.liquid()
            && isOpenTeleportSpace(feet)
            && isOpenTeleportSpace(head);
    }

    private static boolean isOpenTeleportSpace(BlockState state) {
        return !state.blocksMotion() && !state.liquid();
    }

    /**
     * Counts stacks that actually had a component removed.
     */
    private static int removeEnchantmentsFromStacks(List<ItemStack> stacks) {
        int changedCount = 0;
        for (ItemStack stack : stacks) {
            if (removeEnchantmentsFromStack(stack)) {
                changedCount++;
            }
        }
        return changedCount;
    }

    private static boolean removeEnchantmentsFromStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // Both calls run, so a stack with both components loses both.
        boolean removedEnchantments = removeEnchantmentsComponent(stack, DataComponents.ENCHANTMENTS);
        boolean removedStoredEnchantments = removeEnchantmentsComponent(stack, DataComponents.STORED_ENCHANTMENTS);
        return removedEnchantments || removedStoredEnchantments;
    }

    /**
     * The whole component is removed, not just emptied, so the stack has no enchantment data left.
     */
    private static boolean removeEnchantmentsComponent(ItemStack stack, DataComponentType<ItemEnchantments> componentType) {
        ItemEnchantments enchantments = stack.getOrDefault(componentType, ItemEnchantments.EMPTY);
        if (enchantments.isEmpty()) {
            return false;
        }

        stack.remove(componentType);
        return true;
    }

    private static int removeCursesFromStacks(List<ItemStack> stacks) {
        int changedCount = 0;
        for (ItemStack stack : stacks) {
            if (removeCursesFromStack(stack)) {
                changedCount++;
            }
        }
        return changedCount;
    }

    private static boolean removeCursesFromStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        boolean removedEnchantments = removeCursesFromComponent(stack, DataComponents.ENCHANTMENTS);
        boolean removedStoredEnchantments = removeCursesFromComponent(stack, DataComponents.STORED_ENCHANTMENTS);
        return removedEnchantments || removedStoredEnchantments;
    }

    /**
     * Returns false when nothing was removed, so unchanged stacks are not counted.
     */
    private static boolean removeCursesFromComponent(ItemStack stack, DataComponentType<ItemEnchantments> componentType) {
        ItemEnchantments enchantments = stack.getOrDefault(componentType, ItemEnchantments.EMPTY);
        if (enchantments.isEmpty()) {
            return false;
        }

        // Curses are filtered on a mutable copy, and the stack is only written if the key count
        // dropped.
        ItemEnchantments.Mutable mutableEnchantments = new ItemEnchantments.Mutable(enchantments);
        int beforeCount = mutableEnchantments.keySet().size();
        mutableEnchantments.removeIf(FabricServerGameActions::isCurseEnchantment);
        if (mutableEnchantments.keySet().size() == beforeCount) {
            return false;
        }

        ItemEnchantments updatedEnchantments = mutableEnchantments.toImmutable();
        // A component left with no entries is removed instead of being stored empty.
        if (updatedEnchantments.isEmpty()) {
            stack.remove(componentType);
        } else {
            stack.set(componentType, updatedEnchantments);
        }
        return true;
    }

    private static boolean isCurseEnchantment(Holder<Enchantment> enchantment) {
        return VERSION.isCurseEnchantment(enchantment);
    }

    /**
     * Arguments are [category, optional maxStacks]. A missing, non-numeric or below-1 limit
     * becomes 1.
     */
    private static int clearToolCategory(ServerPlayer player, List<String> arguments) {
        if (arguments.isEmpty()) {
            return 0;
        }

        String category = arguments.get(0).trim();
        int maxStacks = 1;
        if (arguments.size() >= 2) {
            try {
                maxStacks = Math.max(1, Integer.parseInt(arguments.get(1)));
            } catch (NumberFormatException ignored) {
                maxStacks = 1;
            }
        }

        // Slots are searched as main inventory, then offhand, then armour, and the search stops
        // once the limit is reached. For example, with "sword 3" and two swords in the inventory
        // plus one in the offhand, all three are cleared.
        int clearedCount = 0;
        clearedCount += clearMatchingStacks(VERSION.inventoryItems(player), category, maxStacks - clearedCount);
        if (clearedCount < maxStacks) {
            clearedCount += clearMatchingStacks(VERSION.offhandItems(player), category, maxStacks - clearedCount);
        }
        if (clearedCount < maxStacks) {
            clearedCount += clearMatchingStacks(VERSION.armorItems(player), category, maxStacks - clearedCount);
        }
        player.getInventory().setChanged();
        return clearedCount;
    }

    /**
     * Main inventory, offhand and cursor stack are cleared. Armour is not included.
     */
    private static int clearTransportItems(ServerPlayer player) {
        int clearedCount = 0;
        clearedCount += clearTransportStacks(VERSION.inventoryItems(player));
        clearedCount += clearTransportStacks(VERSION.offhandItems(player));

        ItemStack carriedStack = player.containerMenu.getCarried();
        if (!carriedStack.isEmpty() && isTransportItem(carriedStack)) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            clearedCount++;
        }

        player.getInventory().setChanged();
        return clearedCount;
    }

    /**
     * Writing ItemStack.EMPTY into the list works here because the lists from the version shim are
     * written back the same way by every caller in this class.
     */
    private static int clearTransportStacks(List<ItemStack> stacks) {
        int clearedCount = 0;
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (!stack.isEmpty() && isTransportItem(stack)) {
                stacks.set(i, ItemStack.EMPTY);
                clearedCount++;
            }
        }
        return clearedCount;
    }

    /**
     * At most `remaining` stacks are cleared. Zero or negative means none are.
     */
    private static int clearMatchingStacks(List<ItemStack> stacks, String category, int remaining) {
        if (remaining <= 0) {
            return 0;
        }

        int clearedCount = 0;
        for (int i = 0; i < stacks.size() && clearedCount < remaining; i++) {
            ItemStack stack = stacks.get(i);
            if (!stack.isEmpty() && matchesToolCategory(stack, category)) {
                stacks.set(i, ItemStack.EMPTY);
                clearedCount++;
            }
        }
        return clearedCount;
    }

    /**
     * Every non-empty main-inventory slot is equally likely. Returns false for an empty inventory.
     */
    private static boolean dropRandomInventoryItem(ServerPlayer player) {
        List<InventorySlotRef> candidates = new ArrayList<>();
        List<ItemStack> inventoryItems = VERSION.inventoryItems(player);
        for (int i = 0; i < inventoryItems.size(); i++) {
            ItemStack stack = inventoryItems.get(i);
            if (!stack.isEmpty()) {
                candidates.add(new InventorySlotRef(inventoryItems, i));
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }

        InventorySlotRef slot = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        return dropAndClearSlot(player, slot.stacks(), slot.index());
    }

    /**
     * "weapon.offhand" drops offhand slot 0. Any other value, including null, drops the selected
     * hotbar slot.
     */
    private static boolean dropHeldItem(ServerPlayer player, String slot) {
        if ("weapon.offhand".equals(slot)) {
            return dropAndClearSlot(player, VERSION.offhandItems(player), 0);
        }

        return dropAndClearSlot(player, VERSION.inventoryItems(player), VERSION.selectedSlot(player));
    }

    /**
     * Slots 0 to 8 of the main inventory are the hotbar. Empty slots are skipped and not counted.
     */
    private static int dropHotbarItems(ServerPlayer player) {
        int droppedCount = 0;
        List<ItemStack> inventoryItems = VERSION.inventoryItems(player);
        for (int i = 0; i < 9 && i < inventoryItems.size(); i++) {
            if (dropAndClearSlot(player, inventoryItems, i)) {
                droppedCount++;
            }
        }
        return droppedCount;
    }

    /**
     * Each non-empty armour slot is dropped next to the player.
     */
    private static int stripArmor(ServerPlayer player) {
        int droppedCount = dropAndClearStacks(player, VERSION.armorItems(player));
        player.getInventory().setChanged();
        return droppedCount;
    }

    /**
     * Drops every non-empty stack from main inventory, offhand and armour at random far points
     * around the player.
     */
    private static int dumpInventoryFar(ServerPlayer player) {
        int droppedCount = 0;
        droppedCount += dropAndClearStacksFar(player, VERSION.inventoryItems(player));
        droppedCount += dropAndClearStacksFar(player, VERSION.offhandItems(player));
        droppedCount += dropAndClearStacksFar(player, VERSION.armorItems(player));
        player.getInventory().setChanged();
        return droppedCount;
    }

    private static int dropAndClearStacksFar(ServerPlayer player, List<ItemStack> stacks) {
        int droppedCount = 0;
        for (int i = 0; i < stacks.size(); i++) {
            if (dropAndClearSlotFar(player, stacks, i)) {
                droppedCount++;
            }
        }
        return droppedCount;
    }

    private static int dropAndClearStacks(ServerPlayer player, List<ItemStack> stacks) {
        int droppedCount = 0;
        for (int i = 0; i < stacks.size(); i++) {
            if (dropAndClearSlot(player, stacks, i)) {
                droppedCount++;
            }
        }
        return droppedCount;
    }

    /**
     * An out-of-range index or an empty slot returns false without dropping anything.
     */
    private static boolean dropAndClearSlot(ServerPlayer player, List<ItemStack> stacks, int index) {
        if (index < 0 || index >= stacks.size()) {
            return false;
        }

        ItemStack stack = stacks.get(index);
        if (stack.isEmpty()) {
            return false;
        }

        // A copy is dropped, so the slot can be emptied before the item entity is created.
        ItemStack droppedStack = stack.copy();
        stacks.set(index, ItemStack.EMPTY);
        player.drop(droppedStack, true, false);
        player.getInventory().setChanged();
        return true;
    }

    private static boolean dropAndClearSlotFar(ServerPlayer player, List<ItemStack> stacks, int index) {
        if (index < 0 || index >= stacks.size()) {
            return false;
        }

        ItemStack stack = stacks.get(index);
        if (stack.isEmpty()) {
            return false;
        }

        ItemStack droppedStack = stack.copy();
        stacks.set(index, ItemStack.EMPTY);
        spawnItemFarFromPlayer(player, droppedStack);
        player.getInventory().setChanged();
        return true;
    }

    // Drops the stack at a random point 7 to 13 blocks away from the player.
    private static void spawnItemFarFromPlayer(ServerPlayer player, ItemStack stack) {
        // Picks a uniform angle and a distance in [7, 13), so items land on a ring around the
        // player one block above the player's feet.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double angle = random.nextDouble(Math.PI * 2.0);
        double distance = random.nextDouble(7.0, 13.0);
        double x = player.getX() + Math.cos(angle) * distance;
        double z = player.getZ() + Math.sin(angle) * distance;
        double y = player.getY() + 1.0;

        ItemEntity entity = new ItemEntity(VERSION.level(player), x, y, z, stack);
        // The 40-tick delay (two seconds) keeps the item from being picked up straight away.
        entity.setPickUpDelay(40);
        // A small random horizontal drift plus a 0.15 upward pop.
        entity.setDeltaMovement(random.nextDouble(-0.08, 0.08), 0.15, random.nextDouble(-0.08, 0.08));
        VERSION.level(player).addFreshEntity(entity);
    }

    /**
     * Only the item path is compared, so items from any namespace can match.
     */
    private static boolean matchesToolCategory(ItemStack stack, String category) {
        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return switch (category) {
            case "tools" -> isToolItem(itemPath);
            case "weapon", "weapons" -> isWeaponItem(itemPath);
            case "sword" -> itemPath.endsWith("_sword");
            case "pickaxe" -> itemPath.endsWith("_pickaxe");
            // "_pickaxe" does not end with "_axe", so pickaxes are not cleared by "axe".
            case "axe" -> itemPath.endsWith("_axe");
            case "spear" -> VERSION.matchesAdditionalToolCategory(itemPath, category);
            case "shovel" -> itemPath.endsWith("_shovel");
            case "hoe" -> itemPath.endsWith("_hoe");
            case "bow" -> "bow".equals(itemPath);
            case "crossbow" -> "crossbow".equals(itemPath);
            case "fishing_rod" -> "fishing_rod".equals(itemPath);
            case "shield" -> "shield".equals(itemPath);
            case "trident" -> "trident".equals(itemPath);
            case "mace" -> "mace".equals(itemPath);
            // Other categories match an exact path or a "_category" suffix. For example, "helmet"
            // matches "iron_helmet" and "boat" matches "oak_boat".
            default -> itemPath.equals(category) || itemPath.endsWith("_" + category);
        };
    }

    /**
     * Matches the listed minecart items and any path ending in "_boat" or "_raft".
     */
    private static boolean isTransportItem(ItemStack stack) {
        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return "minecart".equals(itemPath)
            || "chest_minecart".equals(itemPath)
            || "furnace_minecart".equals(itemPath)
            || "hopper_minecart".equals(itemPath)
            || "tnt_minecart".equals(itemPath)
            || "command_block_minecart".equals(itemPath)
            || itemPath.endsWith("_boat")
            || itemPath.endsWith("_chest_boat")
            || itemPath.endsWith("_raft");
    }

    /**
     * Positioned at the player through `execute at`, so the sound is heard around them.
     */
    private static void playItemBreakSound(ServerPlayer player) {
        runVanillaCommand(
            VERSION.level(player),
            "execute at " + VERSION.playerName(player) + " run playsound minecraft:entity.item.break master @a ~ ~ ~ 1 0.9"
        );
    }

    private static void playSound(ServerPlayer player, String soundPath, float volume, float pitch) {
        VERSION.playSound(player, soundPath, volume, pitch);
    }

    /**
     * Used for the "tools" category. Bows and crossbows are not included, while shields and
     * fishing rods are.
     */
    private static boolean isToolItem(String itemPath) {
        return itemPath.endsWith("_sword")
            || itemPath.endsWith("_pickaxe")
            || itemPath.endsWith("_axe")
            || itemPath.endsWith("_shovel")
            || itemPath.endsWith("_hoe")
            || "shield".equals(itemPath)
            || "trident".equals(itemPath)
            || "mace".equals(itemPath)
            || VERSION.isAdditionalRepairableTool(itemPath)
            || "fishing_rod".equals(itemPath);
    }

    /**
     * Used for "weapon"/"weapons". Pickaxes, shovels and hoes are excluded.
     */
    private static boolean isWeaponItem(String itemPath) {
        return itemPath.endsWith("_sword")
            || itemPath.endsWith("_axe")
            || "bow".equals(itemPath)
            || "crossbow".equals(itemPath)
            || "trident".equals(itemPath)
            || "mace".equals(itemPath)
            || VERSION.isAdditionalRangedOrHeavyWeapon(itemPath);
    }

    /**
     * Only damageable stacks with damage above 0 are reset to 0. The 0 or 1 result lets callers
     * count repaired stacks.
     */
    private static int repairStack(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || stack.getDamageValue() <= 0) {
            return 0;
        }

        stack.setDamageValue(0);
        return 1;
    }

    /**
     * Points to a slot as (list, index) so the chosen slot can be emptied in place.
     */
    private record InventorySlotRef(List<ItemStack> stacks, int index) {
    }

    /**
     * Map key relying on record equality. The position must be immutable so its hash cannot change
     * while it is stored.
     */
    private record TrackedBlock(ServerLevel level, BlockPos pos) {
    }

    /**
     * Holds the state to restore, the state that was placed, and the overworld game time at which
     * to restore it.
     */
    private record PendingTemporaryBlock(BlockState originalState, BlockState placedState, long restoreAtTick) {
    }

    /**
     * Owner, behaviour and invincibility are fixed at creation. The last level, chunk and entity
     * object are updated on each tick the minion is loaded.
     */
    private static final class TrackedMinion {
        private final UUID ownerUuid;
        private final String behavior;
        private final boolean invincible;
        /**
         * These three fields stay null until a server-side entity has been seen.
         */
        private ServerLevel lastLevel;
        private ChunkPos lastChunk;
        private Entity lastEntity;

        private TrackedMinion(UUID ownerUuid, String behavior, boolean invincible, Entity entity) {
            this.ownerUuid = ownerUuid;
            this.behavior = behavior;
            this.invincible = invincible;
            rememberLocation(entity);
        }

        private UUID ownerUuid() {
            return ownerUuid;
        }

        private String behavior() {
            return behavior;
        }

        private boolean invincible() {
            return invincible;
        }

        /**
         * Null entities and entities outside a ServerLevel leave the previous location unchanged.
         */
        private void rememberLocation(Entity entity) {
            if (entity == null || !(entity.level() instanceof ServerLevel serverLevel)) {
                return;
            }

            this.lastLevel = serverLevel;
            this.lastChunk = entity.chunkPosition();
            this.lastEntity = entity;
        }

        // Killed or discarded, as by its own explosion, rather than saved with an unloaded chunk.
        private boolean destroyed() {
            // False while the entity is merely unloaded, and also when no entity has been
            // remembered yet.
            return lastEntity != null && lastEntity.getRemovalReason() != null && lastEntity.getRemovalReason().shouldDestroy();
        }

        /**
         * Does nothing if no location was ever recorded.
         */
        private void loadLastKnownChunk() {
            if (lastLevel != null && lastChunk != null) {
                VERSION.loadChunk(lastLevel, lastChunk);
            }
        }
    }

    // Rewrites "@a[limit=1]" to "@s" so commands act on the resolved target player.
    private static String retargetPlayerSelectors(String command) {
        // A null command becomes an empty string instead of throwing.
        if (command == null) {
            return "";
        }

        // A literal replacement of every occurrence. For example, "tp @a[limit=1] ~ ~10 ~" becomes
        // "tp @s ~ ~10 ~", while selectors with more filters, such as "@a[limit=1,sort=nearest]",
        // are left unchanged.
        return command.replace("@a[limit=1]", "@s");
    }
}
