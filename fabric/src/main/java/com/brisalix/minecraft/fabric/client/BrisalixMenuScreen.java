/*
 * Builds the mod's settings screen and injects its entry button into the pause menu. init reads
 * the client singleton, which can be null, and records its status and port. It then lays out
 * widgets top to bottom with a running y: the title, the status and port lines, two toggles that
 * write through setIndicatorOptions and rebuild, and a button to the log screen. tick rebuilds
 * when the live status or port differs from what init recorded. addToPauseMenu finds the pause
 * menu's icon row by geometry, shifts it left and appends a button after it.
 */
package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.common.log.BrisalixLogBuffer;
import com.brisalix.minecraft.common.network.BrisalixBridgeConfig;
import com.brisalix.minecraft.common.network.BridgeIndicatorStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The Brisalix settings screen: status line and bridge port, the connection-light and chat-message
 * toggles, and a button into the log view.
 *
 * <p>Also owns the pause-menu entry point ({@link #addToPauseMenu}).
 */
@Environment(EnvType.CLIENT)
public final class BrisalixMenuScreen extends Screen {
    /**
     * The margin is the corner offset when there is no icon row and the fallback gap for a
     * one-icon row; the padding is added on each side of the label width.
     */
    private static final int PAUSE_BUTTON_MARGIN = 4;
    private static final int PAUSE_BUTTON_PADDING = 8;
    /** Largest square widget counted as a pause-menu icon button. */
    private static final int MAX_ICON_SIZE = 24;
    private static final int BUTTON_WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4;
    private static final int LINE_HEIGHT = 10;
    /**
     * Upper bound, in pixels, for wrapping the status announcement.
     */
    private static final int TEXT_WIDTH = 300;

    private final Screen parent;
    /**
     * Status and port as of the last init, used by tick as the baseline. A shownPort of -1 is
     * shown as the bridge not running.
     */
    private BridgeIndicatorStatus shownStatus;
    private int shownPort;

    public BrisalixMenuScreen(Screen parent) {
        super(Component.literal("Brisalix"));
        this.parent = parent;
    }

    /**
     * Adds a "Brisalix" button after the pause menu's icon row, shifting the row left by half the new
     * button's advance so the row stays centered and reusing the row's spacing and height. Without
     * an icon row the button goes to the top-left corner. The tooltip carries the live connection
     * status.
     */
    public static void addToPauseMenu(Screen pauseScreen, List<AbstractWidget> widgets) {
        BrisalixFabricClient client = BrisalixFabricClient.getInstance();
        // With no client there is no status, so the label has no dot and the tooltip is generic.
        BridgeIndicatorStatus status = client == null ? null : client.currentStatus();
        MutableComponent label = Component.empty();
        if (status != null) {
            label.append(Component.literal("● ")
                    .withStyle(colorOf(status.level())));
        }
        label.append(Component.literal("Brisalix"));
        // The button is as wide as its label plus padding on both sides.
        int buttonWidth = Minecraft.getInstance().font.width(label) + 2 * PAUSE_BUTTON_PADDING;
        List<AbstractWidget> iconRow = findIconRow(widgets);
        int x = PAUSE_BUTTON_MARGIN;
        int y = PAUSE_BUTTON_MARGIN;
        int height = BUTTON_HEIGHT;
        if (!iconRow.isEmpty()) {
            AbstractWidget last = iconRow.get(iconRow.size() - 1);
            // The gap is measured between the first two icons of the sorted row; a single icon
            // uses the margin.
            int gap = iconRow.size() > 1
                    ? iconRow.get(1).getX() - iconRow.get(0).getX() - iconRow.get(0).getWidth()
                    : PAUSE_BUTTON_MARGIN;
            // Every icon moves left by half of the added width plus gap, which keeps the row's
            // center in place. A 60 px button with a 4 px gap moves each icon 32 px left.
            int shift = (buttonWidth + gap) / 2;
            for (AbstractWidget icon : iconRow) {
                icon.setX(icon.getX() - shift);
            }
            // last refers to an icon that has already been shifted, so the button starts one gap
            // after that icon's new position.
            x = last.getX() + last.getWidth() + gap;
            y = last.getY();
            height = last.getHeight();
        }
        // Adding to the passed list puts the button on the pause screen. The new menu gets the
        // pause screen as its parent, so Done returns there.
        widgets.add(Button.builder(label,
                        button -> FabricHudBridge.openScreen(new BrisalixMenuScreen(pauseScreen)))
                .bounds(x, y, buttonWidth, height)
                .tooltip(Tooltip.create(Component.literal(status == null
                        ? "Brisalix settings and log"
                        : status.label() + ". Settings and log.")))
                .build());
    }

    /**
     * The pause menu's icon row: among visible, small, square widgets grouped by y, the row with
     * the most of them, sorted left to right. Empty if there is none.
     */
    private static List<AbstractWidget> findIconRow(List<AbstractWidget> widgets) {
        // Rows are keyed by exact y. Only visible square widgets up to MAX_ICON_SIZE count.
        var byY = new HashMap<Integer, List<AbstractWidget>>();
        for (AbstractWidget widget : widgets) {
            if (widget.visible
                    && widget.getWidth() == widget.getHeight()
                    && widget.getWidth() <= MAX_ICON_SIZE) {
                byY.computeIfAbsent(widget.getY(), rowY -> new ArrayList<>()).add(widget);
            }
        }
        List<AbstractWidget> best = List.of();
        for (List<AbstractWidget> row : byY.values()) {
            // Only a strictly larger row replaces best, so between rows of equal size the HashMap
            // iteration order decides.
            if (row.size() > best.size()) {
                best = row;
            }
        }
        // Copied into a new list because the empty default List.of() cannot be sorted in place.
        var sorted = new ArrayList<>(best);
        sorted.sort(Comparator.comparingInt(AbstractWidget::getX));
        return sorted;
    }

    @Override
    protected void init() {
        BrisalixFabricClient client = BrisalixFabricClient.getInstance();
        // These values are recorded before any layout, so tick compares against exactly what this
        // build shows.
        this.shownStatus = client == null ? null : client.currentStatus();
        this.shownPort = client == null ? -1 : client.getActivePort();
        int y = 16;
        this.addCentered(this.title.copy().withStyle(ChatFormatting.BOLD), y);
        y += 20;
        if (client == null) {
            this.addCentered(Component.literal("The Brisalix bridge isn't available in this session.")
                    .withStyle(ChatFormatting.RED), y);
            y += LINE_HEIGHT;
        } else {
            y = this.addStatus(client, y);
        }
        // Extra space between the status block and the buttons.
        y += BUTTON_GAP + 8;

        // Capped at BUTTON_WIDTH, leaving at least 10 px on each side.
        int buttonWidth = Math.min(BUTTON_WIDTH, this.width - 20);
        int x = (this.width - buttonWidth) / 2;
        if (client != null) {
            BrisalixBridgeConfig config = client.getBridgeConfig();
            this.addRenderableWidget(Button.builder(onOff("Connection light", config.showIndicator()),
                            button -> {
                                // The config is read again at click time, and only one flag is
                                // flipped while the other is passed through unchanged. The rebuild
                                // then shows the new On/Off label.
                                BrisalixBridgeConfig current = client.getBridgeConfig();
                                client.setIndicatorOptions(!current.showIndicator(),
                                        current.announceStatus());
                                this.rebuildWidgets();
                            })
                    .bounds(x, y, buttonWidth, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.literal(
                            "The status light in the top-left corner while you play.")))
                    .build());
            y += BUTTON_HEIGHT + BUTTON_GAP;
            this.addRenderableWidget(Button.builder(
                            onOff("Connection messages in chat", config.announceStatus()),
                            button -> {
                                BrisalixBridgeConfig current = client.getBridgeConfig();
                                client.setIndicatorOptions(current.showIndicator(),
                                        !current.announceStatus());
                                this.rebuildWidgets();
                            })
                    .bounds(x, y, buttonWidth, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.literal(
                            "The chat message when you join a world or when the connection"
                                    + " changes.")))
                    .build());
            y += BUTTON_HEIGHT + BUTTON_GAP;
        }

        // This screen is passed as the parent, so the log screen's Back returns here.
        this.addRenderableWidget(Button.builder(
                        Component.literal("View log"),
                        button -> FabricHudBridge.openScreen(new BrisalixLogScreen(this)))
                .bounds(x, y, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "What the Brisalix mod has been doing: connections, actions and errors.")))
                .build());

        // Pinned to the bottom edge, regardless of how tall the content above is.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose())
                .bounds(x, this.height - BUTTON_HEIGHT - 8, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    /**
     * Adds either a join hint or the dot, label and wrapped announcement, then the port line.
     * Returns the y just below the port line.
     */
    private int addStatus(BrisalixFabricClient client, int y) {
        if (this.shownStatus == null) {
            this.addCentered(Component.literal("Join a world to see the connection status.")
                    .withStyle(ChatFormatting.GRAY), y);
            y += LINE_HEIGHT;
        } else {
            this.addCentered(Component.literal("● ").withStyle(colorOf(this.shownStatus.level()))
                    .append(Component.literal(this.shownStatus.label()).withStyle(ChatFormatting.WHITE)), y);
            y += 12;
            for (String line : BrisalixLogBuffer.wrap(this.shownStatus.announcement(),
                    Math.min(TEXT_WIDTH, this.width - 20), this.font::width)) {
                this.addCentered(Component.literal(line).withStyle(ChatFormatting.GRAY), y);
                y += LINE_HEIGHT;
            }
        }
        y += BUTTON_GAP;
        BrisalixBridgeConfig config = client.getBridgeConfig();
        // A custom or automatic suffix is taken from the config read at init time.
        String portLine = this.shownPort == -1
                ? "Bridge not running (the ports may be in use)"
                : "Bridge port " + this.shownPort
                        + (config.useCustomPort() ? " (custom)" : " (automatic)");
        this.addCentered(Component.literal(portLine).withStyle(ChatFormatting.DARK_GRAY), y);
        return y + LINE_HEIGHT;
    }

    @Override
    public void tick() {
        BrisalixFabricClient client = BrisalixFabricClient.getInstance();
        // Objects.equals also handles a null status on either side. With no client, tick never
        // rebuilds.
        if (client != null && (!Objects.equals(client.currentStatus(), this.shownStatus)
                || client.getActivePort() != this.shownPort)) {
            this.rebuildWidgets();
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all menus.
        FabricHudBridge.openScreen(this.parent);
    }

    /**
     * Centers by measured text width; the widget is 9 px tall, one font line.
     */
    private void addCentered(Component text, int y) {
        int width = this.font.width(text);
        this.addRenderableWidget(new StringWidget((this.width - width) / 2, y, width, 9, text, this.font));
    }

    /**
     * For example, onOff("Connection light", true) renders "Connection light: " followed by a
     * green "On".
     */
    private static Component onOff(String name, boolean on) {
        return Component.literal(name + ": ").append(on
                ? Component.literal("On").withStyle(ChatFormatting.GREEN)
                : Component.literal("Off").withStyle(ChatFormatting.RED));
    }

    /**
     * Package-visible so the pause-menu button and the status line share one level-to-color
     * mapping; the switch covers all three levels.
     */
    static ChatFormatting colorOf(BridgeIndicatorStatus.Level level) {
        return switch (level) {
            case OK -> ChatFormatting.GREEN;
            case WARNING -> ChatFormatting.YELLOW;
            case ERROR -> ChatFormatting.RED;
        };
    }
}
