/*
 * Registers the client-only /blerpbridge command tree and sends each subcommand to a handler that
 * reads or changes bridge settings on the BrisalixFabricClient singleton. Each handler first
 * fetches that instance; if it is null, it sends an error and returns 0. Otherwise it sends
 * feedback and returns 1, except apply, which returns 0 when the transport does not come back up.
 * Port-mode changes go through apply, which passes a new config to applyBridgeConfig and reports
 * the port actually bound. The indicator and message switches each change one flag and copy the
 * other from the current config.
 */
package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.common.network.BrisalixBridgeConfig;
import com.brisalix.minecraft.common.network.BrisalixPortSelector;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Client-side bridge settings and diagnostics commands.
 */
@Environment(EnvType.CLIENT)
public final class BrisalixClientCommands {

    private BrisalixClientCommands() {}

    public static void register() {
        // The bare command and the status literal both run status. Brigadier rejects port values
        // outside 1-65535 before setPort runs.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(FabricClientCommandBuilders.literal("blerpbridge")
                        .executes(BrisalixClientCommands::status)
                        .then(FabricClientCommandBuilders.literal("status").executes(BrisalixClientCommands::status))
                        .then(FabricClientCommandBuilders.literal("auto").executes(BrisalixClientCommands::setAuto))
                        .then(FabricClientCommandBuilders.literal("port")
                                .then(FabricClientCommandBuilders.argument("port", IntegerArgumentType.integer(1, 65535))
                                        .executes(BrisalixClientCommands::setPort)))
                        .then(FabricClientCommandBuilders.literal("indicator")
                                .then(FabricClientCommandBuilders.literal("on").executes(ctx -> setIndicator(ctx, true)))
                                .then(FabricClientCommandBuilders.literal("off").executes(ctx -> setIndicator(ctx, false))))
                        .then(FabricClientCommandBuilders.literal("messages")
                                .then(FabricClientCommandBuilders.literal("on").executes(ctx -> setMessages(ctx, true)))
                                .then(FabricClientCommandBuilders.literal("off").executes(ctx -> setMessages(ctx, false)))))
        );
    }

    private static int status(CommandContext<FabricClientCommandSource> context) {
        BrisalixFabricClient client = BrisalixFabricClient.getInstance();
        if (client == null) {
            context.getSource().sendError(Component.literal("Brisalix bridge is unavailable in this session."));
            return 0;
        }
        BrisalixBridgeConfig config = client.getBridgeConfig();
        // The mode is taken from the saved config, not from the running server. A custom port
        // 25000 that failed to bind is still described as "custom port 25000", followed by the
        // not-running text.
        String mode = config.useCustomPort()
                ? "custom port " + config.customPort()
                : "automatic (9123-9133)";
        int activePort = client.getActivePort();
        // An activePort of -1 means no WebSocket server is currently running.
        if (activePort == -1) {
            context.getSource().sendFeedback(Component.literal(
                    "Brisalix bridge mode: " + mode + ". Not running right now (ports may be in use). "
                            + "Try /blerpbridge port <number>."));
        } else {
            context.getSource().sendFeedback(Component.literal(
                    "Brisalix bridge mode: " + mode + ". Active port: " + activePort + "."));
        }
        return 1;
    }

    private static int setIndicator(CommandContext<FabricClientCommandSource> context, boolean show) {
        BrisalixFabricClient client = BrisalixFabricClient.getInstance();
        if (client == null) {
            context.getSource().sendError(Component.literal("Brisalix bridge is unavailable in this session."));
            return 0;
        }
        // setIndicatorOptions writes both flags, so announceStatus is read back from the config
        // copy and passed through unchanged.
        client.setIndicatorOptions(show, client.getBridgeConfig().announceStatus());
        context.getSource().sendFeedback(Component.literal(show
                ? "Brisalix connection light shown."
                : "Brisalix connection light hidden. Run /blerpbridge indicator on to bring it back."));
        return 1;
    }

    private static int setMessages(CommandContext<FabricClientCommandSource> context, boolean show) {
        BrisalixFabricClient client = BrisalixFabricClient.getInstance();
        if (client == null) {
            context.getSource().sendError(Component.literal("Brisalix bridge is unavailable in this session."));
            return 0;
        }
        // This mirrors setIndicator: only announceStatus changes, and the indicator flag is copied
        // through.
        client.setIndicatorOptions(client.getBridgeConfig().showIndicator(), show);
        context.getSource().sendFeedback(Component.literal(show
                ? "Brisalix connection messages on."
                : "Brisalix connection messages off."));
        return 1;
    }

    private static int setAuto(CommandContext<FabricClientCommandSource> context) {
        // Automatic mode still carries DEFAULT_PORT as its custom port. applyBridgeConfig copies
        // both fields, so running auto replaces any stored custom port with DEFAULT_PORT.
        return apply(context, new BrisalixBridgeConfig(false, BrisalixPortSelector.DEFAULT_PORT));
    }

    private static int setPort(CommandContext<FabricClientCommandSource> context) {
        int port = IntegerArgumentType.getInteger(context, "port");
        return apply(context, new BrisalixBridgeConfig(true, port));
    }

    private static int apply(CommandContext<FabricClientCommandSource> context, BrisalixBridgeConfig config) {
        BrisalixFabricClient client = BrisalixFabricClient.getInstance();
        if (client == null) {
            context.getSource().sendError(Component.literal("Brisalix bridge is unavailable in this session."));
            return 0;
        }
        // applyBridgeConfig saves the settings, resets the restart counter, stops the current
        // server and starts a new one before returning. A false result can still be followed by a
        // delayed restart that the client schedules after a bind failure.
        boolean running = client.applyBridgeConfig(config);
        if (running) {
            // The port is read back from the client rather than from config, because in automatic
            // mode the selector picks a port from 9123-9133.
            int activePort = client.getActivePort();
            if (config.useCustomPort()) {
                context.getSource().sendFeedback(Component.literal(
                        "Brisalix bridge now on custom port " + activePort
                                + ". Set this same port in Brisalix under Advanced connection settings."));
            } else {
                context.getSource().sendFeedback(Component.literal(
                        "Brisalix bridge set to automatic. Active port: " + activePort + "."));
            }
            return 1;
        }
        // By this point the new settings are already saved, so a rejected custom port stays
        // configured until the user picks another port or runs auto.
        if (config.useCustomPort()) {
            context.getSource().sendError(Component.literal(
                    "Port " + config.customPort() + " is unavailable. Pick another port or run /blerpbridge auto."));
        } else {
            context.getSource().sendError(Component.literal(
                    "All Brisalix bridge ports (9123-9133) are in use. Run /blerpbridge port <number> with a free port."));
        }
        return 0;
    }
}
