// Stand-in for Minecraft: not the real game.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    /** "ns:path" or "path" (namespace minecraft); null when malformed. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        try {
            // A leading colon gives an empty namespace, and so null here, whereas Minecraft reads
            // ":path" as minecraft:path.
            return new Identifier(colon < 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
}
