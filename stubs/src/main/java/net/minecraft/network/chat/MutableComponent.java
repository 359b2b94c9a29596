// Stand-in for Minecraft: not the real game.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final List<ChatFormatting> style = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    public MutableComponent withStyle(ChatFormatting format) { style.add(format); return this; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    public List<ChatFormatting> getStyle() { return style; }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text);
        copy.style.addAll(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    /**
     * Gives the plain text, unlike Minecraft, whose toString prints a debug form of the contents,
     * siblings and style.
     */
    @Override public String toString() { return getString(); }
}
