/*
 * Shows the global log buffer as a screen that is rebuilt from scratch on every change. init reads
 * the buffer version and a snapshot, wraps each entry into display lines, and adds only the rows
 * that fit above a bottom row of buttons. The scroll position is a count of lines up from the
 * newest, so the bottom stays anchored. tick rebuilds only while that count is zero and the
 * version has moved; the mouse wheel and the Latest button change the count and then rebuild.
 */
package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.common.log.BrisalixLogBuffer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A scrollable view of the log buffer, with buttons to copy it, open the folder the full game log
 * lives in, and jump back to the newest lines. While scrolled up the view stays put instead of
 * following new lines.
 */
@Environment(EnvType.CLIENT)
public final class BrisalixLogScreen extends Screen {
    /**
     * Pixel layout values: TOP is the y of the first log row, below the heading at y 10, and
     * SCROLL_STEP is the number of lines one wheel notch moves.
     */
    private static final int LINE_HEIGHT = 10;
    private static final int TOP = 30;
    private static final int SIDE = 10;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 96;
    private static final int BUTTON_GAP = 4;
    private static final int SCROLL_STEP = 3;

    @Environment(EnvType.CLIENT)
    private record Line(int indent, Component text) {}

    private final Screen parent;
    /**
     * Buffer version read at the last init; tick compares it with the live version to notice new
     * entries.
     */
    private long shownVersion = -1;
    /**
     * Lines scrolled up from the newest, kept within 0..maxScroll; 0 means the view follows new
     * lines.
     */
    private int scrollFromBottom;
    /**
     * Display lines that do not fit, recomputed on each init; 0 disables wheel scrolling.
     */
    private int maxScroll;
    /**
     * Set by the Copy button and never cleared, so each rebuild recreates that button with the
     * "Copied!" label.
     */
    private boolean copied;

    public BrisalixLogScreen(Screen parent) {
        super(Component.literal("Brisalix log"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        var buffer = BrisalixLogBuffer.global();
        // The version is read before the snapshot, so if an entry arrives between the two reads,
        // the next tick sees a changed version and rebuilds once more.
        this.shownVersion = buffer.version();
        List<BrisalixLogBuffer.Entry> entries = buffer.snapshot();

        Component heading = this.title.copy().withStyle(ChatFormatting.BOLD);
        int headingWidth = this.font.width(heading);
        this.addRenderableWidget(new StringWidget((this.width - headingWidth) / 2, 10, headingWidth,
                9, heading, this.font));

        int buttonsY = this.height - BUTTON_HEIGHT - 8;
        // Rows that fit between TOP and 6 px above the buttons, with at least 1. For height 240,
        // buttonsY is 212 and (212-6-30)/10 gives 17 rows.
        int visibleRows = Math.max(1, (buttonsY - 6 - TOP) / LINE_HEIGHT);
        List<Line> lines = displayLines(entries, this.width - 2 * SIDE);
        this.maxScroll = Math.max(0, lines.size() - visibleRows);
        // The saved scroll survives rebuilds and resizes, so it is clamped into the new range. For
        // example, 50 lines with 17 rows give maxScroll 33.
        this.scrollFromBottom = Math.min(this.scrollFromBottom, this.maxScroll);

        if (lines.isEmpty()) {
            this.addText(SIDE, TOP, Component.literal(
                    "Nothing yet. Connections, viewer actions and errors show up here.")
                    .withStyle(ChatFormatting.GRAY));
        }
        // The window ends scrollFromBottom lines before the last one. With 50 lines, scroll 3 and
        // 17 rows, end is 47 and start is 30, so indices 30..46 are shown. With no lines, nothing
        // is added.
        int end = lines.size() - this.scrollFromBottom;
        int start = Math.max(0, end - visibleRows);
        for (int i = start; i < end; i++) {
            Line line = lines.get(i);
            this.addText(SIDE + line.indent(), TOP + (i - start) * LINE_HEIGHT, line.text());
        }
        if (this.scrollFromBottom > 0) {
            Component paused = Component.literal(
                    "Paused, scrolled up " + this.scrollFromBottom + " lines")
                    .withStyle(ChatFormatting.YELLOW);
            // Right-aligned on the heading's row.
            this.addText(this.width - SIDE - this.font.width(paused), 10, paused);
        }

        // Four equal buttons, capped at BUTTON_WIDTH and shrunk to fit narrow windows. At width
        // 300 each is (300-20-12)/4 = 67 px, and the row is centered.
        int buttonWidth = Math.min(BUTTON_WIDTH, (this.width - 2 * SIDE - 3 * BUTTON_GAP) / 4);
        int total = 4 * buttonWidth + 3 * BUTTON_GAP;
        int x = (this.width - total) / 2;

        this.addRenderableWidget(Button.builder(
                        Component.literal(this.copied ? "Copied!" : "Copy log"),
                        button -> {
                            // formatAll reads the buffer at click time, so the copy includes
                            // entries added after this screen was built.
                            this.minecraft.keyboardHandler.setClipboard(
                                    BrisalixLogBuffer.global().formatAll());
                            this.copied = true;
                            button.setMessage(Component.literal("Copied!"));
                        })
                .bounds(x, buttonsY, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "Copy every line, e.g. to send to Brisalix support.")))
                .build());
        x += buttonWidth + BUTTON_GAP;
        this.addRenderableWidget(Button.builder(
                        Component.literal("Open log folder"),
                        button -> FabricHudBridge.openFolder(FabricLoader.getInstance()
                                .getGameDir().resolve("logs")))
                .bounds(x, buttonsY, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "The full game log (latest.log), including other mods.")))
                .build());
        x += buttonWidth + BUTTON_GAP;
        Button latest = this.addRenderableWidget(Button.builder(
                        Component.literal("Latest"),
                        button -> {
                            this.scrollFromBottom = 0;
                            // The rebuild lays out the newest rows; from then on tick follows new
                            // entries.
                            this.rebuildWidgets();
                        })
                .bounds(x, buttonsY, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "Jump to the newest line and follow new ones.")))
                .build());
        // Greyed out while the view is already following.
        latest.active = this.scrollFromBottom > 0;
        x += buttonWidth + BUTTON_GAP;
        this.addRenderableWidget(Button.builder(
                        Component.literal("Back"),
                        button -> this.onClose())
                .bounds(x, buttonsY, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    /** Flattens entries into render-ready lines, word-wrapped to {@code maxWidth} pixels. */
    private List<Line> displayLines(List<BrisalixLogBuffer.Entry> entries, int maxWidth) {
        var lines = new ArrayList<Line>();
        for (BrisalixLogBuffer.Entry entry : entries) {
            MutableComponent prefix = Component.literal(entry.time() + " ")
                    .withStyle(ChatFormatting.DARK_GRAY);
            // INFO entries get no level tag, only the time.
            if (entry.level() != BrisalixLogBuffer.Level.INFO) {
                prefix.append(Component.literal(entry.level() + " ")
                        .withStyle(colorOf(entry.level())));
            }
            int indent = this.font.width(prefix);
            List<String> parts = BrisalixLogBuffer.wrap(entry.message(),
                    Math.max(40, maxWidth - indent), this.font::width);
            for (int i = 0; i < parts.size(); i++) {
                Component text = Component.literal(parts.get(i))
                        .withStyle(colorOf(entry.level()));
                // The prefix is copied so that appending the first part's text leaves the shared
                // prefix unchanged.
                lines.add(i == 0
                        ? new Line(0, prefix.copy().append(text))
                        : new Line(indent, text));
            }
        }
        return lines;
    }

    @Override
    public void tick() {
        // Follow new lines while live; while paused the view stays put.
        if (this.scrollFromBottom == 0
                && BrisalixLogBuffer.global().version() != this.shownVersion) {
            // rebuildWidgets clears the widgets and runs init again.
            this.rebuildWidgets();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Horizontal-only scrolling, or a log that fits on screen, falls back to the default
        // handling.
        if (scrollY == 0 || this.maxScroll == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Wheel up (positive scrollY) moves toward older lines; the result is clamped to
        // 0..maxScroll. Reaching 0 resumes following.
        int next = Math.max(0, Math.min(this.maxScroll,
                this.scrollFromBottom + (scrollY > 0 ? SCROLL_STEP : -SCROLL_STEP)));
        // No rebuild at either edge, but the event is still consumed.
        if (next != this.scrollFromBottom) {
            this.scrollFromBottom = next;
            this.rebuildWidgets();
        }
        return true;
    }

    @Override
    public void onClose() {
        FabricHudBridge.openScreen(this.parent);
    }

    private void addText(int x, int y, Component text) {
        // Widget height 9 is one font line, inside the 10 px LINE_HEIGHT.
        this.addRenderableWidget(new StringWidget(x, y, this.font.width(text), 9, text, this.font));
    }

    private static ChatFormatting colorOf(BrisalixLogBuffer.Level level) {
        return switch (level) {
            case INFO -> ChatFormatting.WHITE;
            case WARN -> ChatFormatting.YELLOW;
            case ERROR -> ChatFormatting.RED;
        };
    }
}
