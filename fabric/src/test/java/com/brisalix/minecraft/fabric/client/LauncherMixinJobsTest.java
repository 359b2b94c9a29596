/*
 * Runs its checks in classes defined by MixinClassLoader, so the game code they reach carries the
 * mod's mixins. Each test sets the game folder property, then reflectively calls a static step on
 * the loader's copy of Woven. It unwraps InvocationTargetException so that the step's own
 * assertion error fails the test. start() boots the game and connects a BrowserSource only while
 * the static source is still null, so later steps on the same class reuse them.
 */
package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.fabric.client.LauncherClientJobsTest.BrowserSource;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.MixinClassLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.brisalix.minecraft.fabric.client.LauncherClientJobsTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The jobs that run through the mod's mixins, on the launcher with the mixins applied as Fabric Loader does. */
class LauncherMixinJobsTest {
    /**
     * Passed to the launcher through the brisalix.gameDir property before each step.
     */
    @TempDir
    static Path game;

    @Test
    void guardianMinionStrikesAThreatSparesItsOwnerAndIsCleared() throws Throwable {
        woven("minion");
    }

    @Test
    void longTitleIsDrawnSmallerThanAShortOne() throws Throwable {
        woven("titles");
    }

    /** Runs a step of {@link Woven} in the classes that the launcher's loader defines and weaves. */
    private static void woven(String step) throws Throwable {
        System.setProperty("brisalix.gameDir", game.toString());
        try {
            // Woven is loaded by name through the loader's loadClass and the step is called
            // statically, so none of this class's own Woven state is used.
            MixinClassLoader.get().loadClass(Woven.class.getName()).getMethod(step).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause makes the step's assertion failure the test's failure, not the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    public static final class Woven {
        private static BrowserSource source;

        public static void minion() throws Exception {
            start();
            // A guardian wolf named Ann must target and kill a zombie summoned beside its owner,
            // must not hurt the owner, and must be removed when minions are cleared.
            source.execute("m1", "minecraft.entity.minion",
                    "{\"operation\":\"spawn-viewer-minion\",\"entity\":\"wolf\",\"behavior\":\"guardian\",\"name\":\"Ann\"}");
            // Waiting for this log message ensures the wolf exists before it is looked up.
            source.awaitMessage("server_log", "message", "Spawned viewer minion.");
            ServerPlayer owner = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
            Mob wolf = (Mob) entity(owner, "minecraft:wolf");
            Main.type("/summon minecraft:zombie ~1 ~ ~");
            LivingEntity zombie = (LivingEntity) entity(owner, "minecraft:zombie");
            await(() -> wolf.getTarget() == zombie);
            await(() -> !zombie.isAlive());

            // hurt returns false and health stays at 20, so the wolf's attack on its owner is
            // refused.
            assertFalse(owner.hurt(owner.damageSources().mobAttack(wolf), 4));
            assertEquals(20, owner.getHealth());

            source.execute("m2", "minecraft.entity.minion", "{\"operation\":\"clear-viewer-minions\"}");
            source.awaitMessage("server_log", "message", "Cleared 1 viewer minion(s).");
            assertTrue(wolf.isRemoved());
        }

        public static void titles() throws Exception {
            start();
            float shortScale = drawnScale("Hi");
            assertTrue(drawnScale("A title that is far wider than the screen it is drawn on") < shortScale);
        }

        private static void start() throws Exception {
            // The port returned by start is used for the shared source.
            if (source == null) source = new BrowserSource(LauncherClientJobsTest.start(Path.of(System.getProperty("brisalix.gameDir"))));
        }

        private static Entity entity(ServerPlayer owner, String type) {
            // Returns the first entity whose registry key matches, e.g. "minecraft:wolf", and
            // throws if there is none.
            return owner.level().getAllEntities().stream()
                    .filter(entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals(type))
                    .findFirst().orElseThrow();
        }

        /** Sends the title by execute and returns the scale that hud draws it at. */
        private static float drawnScale(String title) throws InterruptedException {
            // The title text also serves as the correlation id.
            source.execute(title, "minecraft.client.title", "{\"title\":\"" + title + "\"}");
            // The hud is checked up to 100 times, 50 ms apart.
            for (int i = 0; i < 100; i++) {
                for (String line : Main.type("hud").split("\n")) {
                    // A hud line ending in the title carries its scale after the word "scale", and
                    // the regex keeps that token, so "... scale 0.75 Hi" yields 0.75.
                    if (line.endsWith(" " + title)) return Float.parseFloat(line.replaceFirst(".* scale (\\S+) .*", "$1"));
                }
                Thread.sleep(50);
            }
            return fail("'" + title + "' was not drawn");
        }
    }
}
