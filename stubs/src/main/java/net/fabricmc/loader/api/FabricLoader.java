// Stand-in for Fabric Loader: not the real thing.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** A client; the game folder is -Dbrisalix.gameDir (default run/); mods are the fabric.mod.json files on the class path. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * Fixed to CLIENT here; Fabric Loader reports the side actually running.
     */
    public EnvType getEnvironmentType() { return EnvType.CLIENT; }

    public Path getGameDir() { return Path.of(System.getProperty("brisalix.gameDir", "run")).toAbsolutePath().normalize(); }

    public Path getConfigDir() { return getGameDir().resolve("config"); }

    public Optional<ModContainer> getModContainer(String id) {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    if (id.equals(json.get("id").getAsString())) {
                        Version version = json.get("version")::getAsString;
                        ModMetadata metadata = () -> version;
                        return Optional.of(() -> metadata);
                    }
                }
            }
        } catch (IOException e) {
            // An unreadable file fails the lookup here; Fabric Loader reads mod metadata once at
            // startup.
            throw new UncheckedIOException(e);
        }
        return Optional.empty();
    }
}
