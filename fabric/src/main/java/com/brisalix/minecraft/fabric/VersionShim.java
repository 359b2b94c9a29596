/*
 * Declares the Minecraft operations whose calls differ between game versions, so the Fabric
 * integration reaches players, entities, levels, items and registries through one set of
 * signatures. The interface holds no state and asks for no call order; each method stands alone.
 * Blocks, biomes, sounds and extra tool checks are named by strings rather than registry objects.
 */
package com.brisalix.minecraft.fabric;

import com.brisalix.minecraft.common.protocol.MinecraftCapabilities;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Version-dependent Minecraft operations used by the Fabric integration.
 */
public interface VersionShim {
    MinecraftCapabilities minecraftCapabilities();

    /**
     * Takes a source and returns one, so callers run commands with the returned stack rather than
     * the one they passed in.
     */
    CommandSourceStack withOwnerPermission(CommandSourceStack source);

    /**
     * The player list comes from the caller, and the server is passed alongside it.
     */
    ServerPlayer findPrimaryPlayer(MinecraftServer server, List<ServerPlayer> players);

    ServerLevel level(ServerPlayer player);

    boolean isClientSide(Level level);

    boolean isSnowball(Projectile projectile);

    boolean isArrow(Projectile projectile);

    void markVelocityChanged(Entity entity);

    String playerName(ServerPlayer player);

    void tame(TamableAnimal entity, ServerPlayer tamer);

    Set<String> tags(Entity entity);

    boolean isDay(ServerLevel level);

    void teleportEntity(Entity entity, ServerLevel level, double x, double y, double z);

    void clearPersistentAnger(NeutralMob mob);

    void hurtByMinion(LivingEntity target, ServerPlayer controller, Mob minion, float damage);

    void resetBeeSting(Mob bee);

    /**
     * The block arrives as an identifier string; what an unknown identifier yields is left to the
     * implementation.
     */
    BlockState resolveBlockState(String blockId);

    /**
     * Inventory, armor and offhand come back as three separate lists, so a scan of everything a
     * player carries has to walk all three.
     */
    List<ItemStack> inventoryItems(ServerPlayer player);

    List<ItemStack> armorItems(ServerPlayer player);

    List<ItemStack> offhandItems(ServerPlayer player);

    void setSelectedItem(ServerPlayer player, ItemStack stack);

    void clearSpawnpoint(ServerPlayer player);

    void setSpawnpointHere(ServerPlayer player);

    /**
     * Compares a biome holder with an identifier given as text rather than with another holder.
     */
    boolean matchesBiome(Holder<Biome> biome, String biomeId);

    void teleportPlayer(ServerPlayer player, ServerLevel level, double x, double y, double z);

    boolean isCurseEnchantment(Holder<Enchantment> enchantment);

    int selectedSlot(ServerPlayer player);

    void playSound(ServerPlayer player, String soundPath, float volume, float pitch);

    /**
     * Checks extra items against a tool category by item path (the identifier without its
     * namespace), alongside whatever categories the caller already matches.
     */
    boolean matchesAdditionalToolCategory(String itemPath, String category);

    /**
     * Like matchesAdditionalToolCategory, this takes an item path as a plain string.
     */
    boolean isAdditionalRepairableTool(String itemPath);

    boolean isAdditionalRangedOrHeavyWeapon(String itemPath);

    void loadChunk(ServerLevel level, ChunkPos position);
}
