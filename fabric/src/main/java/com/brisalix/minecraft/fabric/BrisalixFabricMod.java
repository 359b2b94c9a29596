/*
 * Connects the mod to Fabric. At startup it registers the command engine, the payload types and a
 * server receiver, then hooks tick, attack, block-break and lifecycle events that hand off to
 * FabricServerGameActions. A forwarded payload is parsed on the networking thread and then run on
 * the server thread through the shared pipeline. Errors and action events go to every registered
 * sink through publishTransportEvent. Every tenth tick, each player whose client accepts the
 * flipped-entities payload is sent the ids of tagged entities near them.
 */
package com.brisalix.minecraft.fabric;

import com.brisalix.minecraft.common.engine.BrisalixEnginePipeline;
import com.brisalix.minecraft.common.engine.CommandEngine;
import com.brisalix.minecraft.common.payload.BrisalixPayload;
import com.brisalix.minecraft.common.transport.TransportEventSink;
import com.brisalix.minecraft.fabric.network.BrisalixCommandForwardPayload;
import com.brisalix.minecraft.fabric.network.BrisalixFlippedEntitiesPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrisalixFabricMod implements ModInitializer {
    private static final VersionShim VERSION = FabricVersionShim.INSTANCE;
    public static final String MOD_ID = "brisalix-minecraft";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final String BRISALIX_FLIPPED_TAG = "brisalix_flipped";
    private static final int FLIPPED_ENTITY_SYNC_INTERVAL_TICKS = 10;
    /**
     * Distance in blocks added on every side of a player's bounding box when searching for tagged
     * entities.
     */
    private static final double FLIPPED_ENTITY_SYNC_RADIUS = 128.0D;
    private static final BrisalixEnginePipeline PIPELINE = new BrisalixEnginePipeline();
    /**
     * Copy-on-write, so publishTransportEvent iterates over a snapshot while sinks are added or
     * removed.
     */
    private static final List<TransportEventSink> TRANSPORT_EVENT_SINKS = new CopyOnWriteArrayList<>();
    private static int flippedEntitySyncTicks;

    @Override
    public void onInitialize() {
        // Log capture is installed only in the client environment; a dedicated server skips it.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            BrisalixLogCapture.install();
        }
        LOGGER.info("Brisalix Minecraft Integration initializing for Fabric.");

        PIPELINE.register(new CommandEngine());

        FabricVersionNetworking.registerPayloadTypes();
        ServerPlayNetworking.registerGlobalReceiver(BrisalixCommandForwardPayload.ID, (payload, context) -> {
            // A null parse result means the JSON was malformed, so the payload is dropped with a
            // warning before any server work is scheduled.
            BrisalixPayload parsedPayload = BrisalixPayload.fromJson(payload.json());
            if (parsedPayload == null) {
                LOGGER.warn("Ignoring malformed forwarded payload from {}.", VERSION.playerName(context.player()));
                return;
            }
            // Game state is touched only on the server thread, so processing is queued there.
            // LinkageError is caught too, so a call missing from this Minecraft version is logged
            // and sent to sinks as an error event.
            context.server().execute(() -> {
                try {
                    processPayload(parsedPayload, context.server(), context.player());
                } catch (RuntimeException | LinkageError err) {
                    String message = "Failed to process Brisalix Minecraft action. Check that the installed mod matches this Minecraft version.";
                    LOGGER.error(message, err);
                    publishTransportEvent("error", message + " " + err.getClass().getSimpleName() + ": " + err.getMessage());
                }
            });
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            FabricServerGameActions.tickTemporaryBlocks(server);
            syncFlippedEntities(server);
        });
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Any attacker that is not a server player gets PASS and is left to other handlers.
            if (player instanceof ServerPlayer serverPlayer) {
                return FabricServerGameActions.handleEntityAttack(serverPlayer, world, entity);
            }
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                FabricServerGameActions.handleBlockBroken(serverLevel, serverPlayer, pos, state);
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            FabricServerGameActions.loadGameplayState(server);
            LOGGER.info("Brisalix command target is active.");
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            FabricServerGameActions.saveGameplayState();
            FabricServerGameActions.clearTemporaryBlocks();
            LOGGER.info("Brisalix command target is stopping.");
        });

        LOGGER.info("Registered {} Brisalix engine(s).", PIPELINE.size());
    }

    public static void processPayload(BrisalixPayload payload, MinecraftServer server, ServerPlayer targetPlayer) {
        // Each call builds its own FabricServerGameActions for this server and target player, with
        // publishTransportEvent as its callback.
        PIPELINE.process(payload, new FabricServerGameActions(server, targetPlayer, BrisalixFabricMod::publishTransportEvent));
    }

    public static void publishTransportEvent(String level, String message) {
        for (TransportEventSink sink : TRANSPORT_EVENT_SINKS) {
            sink.broadcastEvent(level, message);
        }
    }

    public static void registerTransportEventSink(TransportEventSink sink) {
        // Null and sinks already present by equals are ignored, so no sink gets an event twice.
        if (sink != null && !TRANSPORT_EVENT_SINKS.contains(sink)) {
            TRANSPORT_EVENT_SINKS.add(sink);
        }
    }

    public static void clearTransportEventSink(TransportEventSink sink) {
        TRANSPORT_EVENT_SINKS.remove(sink);
    }

    private static void syncFlippedEntities(MinecraftServer server) {
        // The counter is stepped before the check. Starting from 0, the next nine calls read 1 to
        // 9 and return, and the tenth wraps to 0 and sends.
        flippedEntitySyncTicks = (flippedEntitySyncTicks + 1) % FLIPPED_ENTITY_SYNC_INTERVAL_TICKS;
        if (flippedEntitySyncTicks != 0) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players whose client has not registered the flipped-entities channel are skipped.
            if (!ServerPlayNetworking.canSend(player, BrisalixFlippedEntitiesPayload.ID)) {
                continue;
            }

            Set<Integer> flippedEntityIds = new HashSet<>();
            ServerLevel level = VERSION.level(player);
            // Searches the player's own level, leaves out the player itself, and keeps only
            // entities carrying the brisalix_flipped tag.
            for (Entity entity : level.getEntities(
                    player,
                    player.getBoundingBox().inflate(FLIPPED_ENTITY_SYNC_RADIUS),
                    candidate -> VERSION.tags(candidate).contains(BRISALIX_FLIPPED_TAG)
            )) {
                flippedEntityIds.add(entity.getId());
            }

            // A payload is sent even when nothing matches, carrying an empty string.
            ServerPlayNetworking.send(player, new BrisalixFlippedEntitiesPayload(joinEntityIds(flippedEntityIds)));
        }
    }

    private static String joinEntityIds(Set<Integer> entityIds) {
        if (entityIds.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // HashSet order is unspecified, so {5, 12} may give "5,12" or "12,5". Commas go only
        // between ids.
        for (Integer entityId : entityIds) {
            if (entityId == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(entityId);
        }
        return builder.toString();
    }

}
