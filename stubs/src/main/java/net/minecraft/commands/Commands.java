// Stand-in for Minecraft: not the real game.
package net.minecraft.commands;

import com.google.gson.JsonParser;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Vanilla commands are printed and reported to the source as a success. Only {@code summon} (also
 * behind {@code execute at|positioned ... run}) and {@code title} are carried out.
 */
public class Commands {
    private static final Pattern AT = Pattern.compile("execute at (\\S+) run (.+)");
    private static final Pattern POSITIONED = Pattern.compile("execute positioned (\\S+) (\\S+) (\\S+) run (.+)");
    private static final Pattern SUMMON = Pattern.compile("summon (\\S+)(?: (\\S+) (\\S+) (\\S+))?(?: (\\{.*}))?");
    private static final Pattern TAGS = Pattern.compile("Tags:\\[(.*?)]");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern TITLE = Pattern.compile("title \\S+ (title|subtitle) (.+)");

    /**
     * Every command is reported as a success with result 1, even one that matched nothing;
     * Minecraft reports the actual result or a failure.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        System.out.println("[server] /" + command);
        carryOut(source, position(source.entity()), command);
        if (source.callback() != null) source.callback().onResult(true, 1);
    }

    private static void carryOut(CommandSourceStack source, Vec3 at, String command) {
        Matcher m;
        if ((m = AT.matcher(command)).matches()) {
            String name = m.group(1);
            // Only @s or an exact online player name is resolved here, unlike Minecraft's full
            // entity selectors; an unmatched name runs nothing.
            Entity entity = name.equals("@s") ? source.entity() : source.server().getPlayerList().getPlayers().stream()
                    .filter(player -> player.nameAndId().name().equals(name)).findFirst().orElse(null);
            if (entity != null) carryOut(source, position(entity), m.group(2));
        } else if ((m = POSITIONED.matcher(command)).matches()) {
            carryOut(source, new Vec3(coordinate(m.group(1), at.x), coordinate(m.group(2), at.y), coordinate(m.group(3), at.z)), m.group(4));
        } else if ((m = SUMMON.matcher(command)).matches()) {
            summon(source.level(), m, at);
        } else if ((m = TITLE.matcher(command)).matches()) {
            // Only a JSON string works here; Minecraft also takes text component objects, which
            // make getAsString throw in this stub.
            Component text = Component.literal(JsonParser.parseString(m.group(2)).getAsString());
            Hud hud = Minecraft.getInstance().gui.hud;
            if (m.group(1).equals("title")) hud.setTitle(text);
            else hud.setSubtitle(text);
        }
    }

    /** Adds the entity with the NBT's Tags and Invulnerable:1b; other NBT keys are not read. */
    private static void summon(ServerLevel level, Matcher summon, Vec3 at) {
        Identifier id = Identifier.tryParse(summon.group(1));
        if (id == null) return;
        EntityType<?> type = new EntityType<>(id);
        Entity entity = switch (id.toString()) {
            case "minecraft:bee" -> new Bee(type, level);
            case "minecraft:wolf", "minecraft:cat", "minecraft:parrot" -> new TamableAnimal(type, level) {};
            case "minecraft:zombie", "minecraft:skeleton", "minecraft:creeper", "minecraft:spider" -> new Monster(type, level);
            case "minecraft:tnt", "minecraft:firework_rocket" -> new Entity(type, level) {};
            // Any other well-formed id becomes a plain mob here, whereas Minecraft rejects an id
            // that names no entity type.
            default -> new Mob(type, level) {};
        };
        if (summon.group(2) != null) {
            at = new Vec3(coordinate(summon.group(2), at.x), coordinate(summon.group(3), at.y), coordinate(summon.group(4), at.z));
        }
        entity.setPos(at.x, at.y, at.z);
        String nbt = summon.group(5) == null ? "" : summon.group(5);
        Matcher tags = TAGS.matcher(nbt);
        if (tags.find()) {
            for (Matcher tag = QUOTED.matcher(tags.group(1)); tag.find(); ) entity.entityTags().add(tag.group(1));
        }
        entity.setInvulnerable(nbt.contains("Invulnerable:1b"));
        level.addFreshEntity(entity);
    }

    private static Vec3 position(Entity entity) {
        return entity == null ? new Vec3(0, 0, 0) : new Vec3(entity.getX(), entity.getY(), entity.getZ());
    }

    /** An absolute coordinate, or one relative to {@code base} ("~" or "~2.5"). */
    private static double coordinate(String token, double base) {
        if (!token.startsWith("~")) return Double.parseDouble(token);
        return token.length() == 1 ? base : base + Double.parseDouble(token.substring(1));
    }

    private static final class Monster extends PathfinderMob implements Enemy {
        Monster(EntityType<?> type, Level level) { super(type, level); }
    }
}
