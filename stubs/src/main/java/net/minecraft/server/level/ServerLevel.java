// Stand-in for Minecraft: not the real game.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** A flat world (stone below y 64, air above, plains) whose changed blocks and biomes are kept in maps. */
public class ServerLevel extends Level {
    private static final BlockState STONE = new Block(Identifier.withDefaultNamespace("stone")).defaultBlockState();
    private static final BlockState AIR = new Block(Identifier.withDefaultNamespace("air")).defaultBlockState();
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("plains")), new Biome());
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, Holder<Biome>> biomes = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    @Override public boolean isClientSide() { return false; }

    public MinecraftServer getServer() { return server; }

    public ResourceKey<Level> dimension() { return dimension; }

    public long getGameTime() { return gameTime; }

    public void tick() { gameTime++; }

    public boolean isBrightOutside() { return gameTime % 24000 < 12000; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, pos.getY() < 64 ? STONE : AIR); }

    /**
     * Flags are ignored, no neighbours update and the result is always true; Minecraft returns
     * false for an unchanged state or an out-of-world position.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        setBlock(pos, AIR, 3);
        if (drop) {
            // Drops one item named after the block, unlike Minecraft, which rolls the block's loot
            // table (stone gives cobblestone).
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(new Item(state.block().id(), 0))));
        }
        return true;
    }

    /**
     * Always 64, for any heightmap type and after any block change; Minecraft reads the chunk's
     * heightmap.
     */
    public int getHeight(Heightmap.Types type, int x, int z) { return 64; }

    public int getMinY() { return -64; }

    public int getLogicalHeight() { return 384; }

    public Holder<Biome> getBiome(BlockPos pos) { return biomes.getOrDefault(pos, PLAINS); }

    /** Paints one position with a biome, as world generation would. */
    public void setBiome(BlockPos pos, Holder<Biome> biome) { biomes.put(pos, biome); }

    public boolean canSeeSky(BlockPos pos) {
        return IntStream.range(pos.getY() + 1, 320).allMatch(y -> getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir());
    }

    /** The chunks of the flat world are always loaded. */
    public void getChunk(int x, int z) {}

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public List<Entity> getAllEntities() { return entities; }

    public Entity getEntity(UUID id) {
        return entities.stream().filter(e -> e.getUUID().equals(id)).findFirst().orElse(null);
    }

    /**
     * Adds any entity, even one already present; Minecraft refuses a duplicate UUID and returns
     * false.
     */
    public boolean addFreshEntity(Entity entity) { return entities.add(entity); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /**
     * Radius and steps are ignored: any painted position counts at any distance, unlike
     * Minecraft's bounded search.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> filter, BlockPos origin, int radius, int horizontalStep, int verticalStep) {
        return biomes.entrySet().stream().filter(e -> filter.test(e.getValue()))
                .min(Comparator.comparingInt(e -> Math.abs(e.getKey().getX() - origin.getX())
                        + Math.abs(e.getKey().getY() - origin.getY()) + Math.abs(e.getKey().getZ() - origin.getZ())))
                .map(e -> new Pair<>(e.getKey(), e.getValue()))
                .orElse(filter.test(PLAINS) ? new Pair<>(origin, PLAINS) : null);
    }

    /**
     * Prints the sound instead of sending it to nearby players.
     */
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        System.out.printf("[server] sound %s volume %.1f pitch %.1f%n", sound.value().location(), volume, pitch);
    }
}
