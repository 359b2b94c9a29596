// Stand-in for Fabric Loader's game class loader: not the real Fabric Loader.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Defines the game's and the mods' classes from the class path and passes their bytes through
 * Mixin's transformer. The JDK's classes, Mixin, ASM, Guava, gson, logging, joml, JUnit and this
 * package come from the parent loader.
 */
public final class MixinClassLoader extends ClassLoader {
    private static final String[] PARENT_PACKAGES = {"org.spongepowered.", "org.objectweb.asm.", "com.google.",
            "org.apache.", "org.slf4j.", "org.joml.", "org.junit.", "org.opentest4j.", MixinClassLoader.class.getPackageName() + "."};
    private static MixinClassLoader instance;
    private final IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    private MixinClassLoader(IMixinTransformer transformer) {
        super(MixinClassLoader.class.getClassLoader());
        this.transformer = transformer;
    }

    /**
     * The loader, made on first use: Mixin started for the client side with the mixin configs that
     * the fabric.mod.json files on the class path name.
     */
    public static synchronized MixinClassLoader get() throws IOException, ClassNotFoundException {
        if (instance != null) return instance;
        MixinBootstrap.init();
        // Always the client side, where Fabric Loader's launcher sets the side from the
        // environment it starts in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : mods()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        Set<Config> configs = Set.copyOf(Mixins.getConfigs());
        instance = new MixinClassLoader(((MixinGameService) MixinService.getService()).startDefaultPhase());
        // Mixin prepares its configs when it first transforms a class, the launcher's; then every mixin is
        // applied to its targets now, so that one that fails stops the start with Mixin's error.
        Class.forName("net.minecraft.client.main.Main", false, instance);
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) Class.forName(target, false, instance);
        }
        return instance;
    }

    /** The fabric.mod.json files on the class path. */
    public static List<JsonObject> mods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(MixinClassLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(in).getAsJsonObject());
            }
        }
        return mods;
    }

    /** The loader that defines the game's classes: this one once it is made. */
    static ClassLoader game() {
        return instance != null ? instance : MixinClassLoader.class.getClassLoader();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || url.getProtocol().equals("jrt")) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                found = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(found);
            return found;
        }
    }
}
