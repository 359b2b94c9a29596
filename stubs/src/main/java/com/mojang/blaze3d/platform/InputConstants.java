// Stand-in for Minecraft: not the real game.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    public enum Type { KEYSYM }

    public record Key(int value) {
        public int getValue() {
            return value;
        }
    }
}
