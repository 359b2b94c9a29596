// Stand-in for Minecraft: not the real game.
package net.minecraft.util;

import java.io.File;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.HOST; }

    public enum OS {
        HOST;

        /** No file browser is launched here: the path it would open is printed. */
        public void openFile(File file) { System.out.println("[game] open " + file); }
    }
}
