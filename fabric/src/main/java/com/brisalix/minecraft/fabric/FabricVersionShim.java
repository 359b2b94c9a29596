/*
 * Implements the VersionShim calls for one Minecraft API as a single shared instance, so the rest
 * of the mod reaches players, levels, entities, registries and inventories through the interface.
 * Most methods are direct delegations. The rest resolve string ids through the built-in
 * registries, returning null or false on bad input, find the singleplayer owner, and expose
 * equipment slots as live lists.
 */
package com.brisalix.minecraft.fabric;

import com.brisalix.minecraft.common.protocol.MinecraftCapabilities;
import com.brisalix.minecraft.fabric.mixin.BeeMinionAccessor;
import com.mojang.authlib.GameProfile;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

/**
 * The Fabric implementation of the version-dependent game calls.
 */
public final class FabricVersionShim implements VersionShim {
    private static final MinecraftCapabilities MINECRAFT_CAPABILITIES = new MinecraftCapabilities(
            MinecraftCapabilities.AttributeIdStyle.FLAT,
            MinecraftCapabilities.SaddleRepresentation.EQUIPMENT_NBT,
            MinecraftCapabilities.EnchantmentComponentStyle.FLAT,
            List.of("minecraft:creaking", "minecraft:parched", "minecraft:zombie_nautilus")
    );
    public static final FabricVersionShim INSTANCE = new FabricVersionShim();

    @Override public MinecraftCapabilities minecraftCapabilities() { return MINECRAFT_CAPABILITIES; }

    private FabricVersionShim() {}

    @Override
    public CommandSourceStack withOwnerPermission(CommandSourceStack source) {
        return source.withPermission(LevelBasedPermissionSet.OWNER);
    }

    @Override
    public ServerPlayer findPrimaryPlayer(MinecraftServer server, List<ServerPlayer> players) {
        // A dedicated server has no singleplayer profile, so the result is null there. Otherwise
        // the first player in list order whose UUID or name matches is returned, or null if none
        // does.
        GameProfile profile = server.getSingleplayerProfile();
        if (profile == null) {
            return null;
        }
        UUID id = profile.id();
        String name = profile.name();
        for (ServerPlayer player : players) {
            if ((id != null && id.equals(player.nameAndId().id()))
                    || (name != null && name.equals(player.nameAndId().name()))) {
                return player;
            }
        }
        return null;
    }

    @Override
    public ServerLevel level(ServerPlayer player) {
        return player.level();
    }

    @Override
    public boolean isClientSide(Level level) {
        return level.isClientSide();
    }

    @Override
    public boolean isSnowball(Projectile projectile) {
        return projectile instanceof Snowball;
    }

    @Override
    public boolean isArrow(Projectile projectile) {
        return projectile instanceof AbstractArrow;
    }

    @Override
    public void markVelocityChanged(Entity entity) {
        // Flags the entity so the server sends its current motion to clients.
        entity.hurtMarked = true;
    }

    @Override
    public String playerName(ServerPlayer player) {
        return player.nameAndId().name();
    }

    @Override
    public void tame(TamableAnimal animal, ServerPlayer owner) {
        animal.setOwner(owner);
        animal.setTame(true, true);
    }

    @Override
    public Set<String> tags(Entity entity) {
        // This is the set the flipped-entity sync checks for brisalix_flipped.
        return entity.entityTags();
    }

    @Override
    public boolean isDay(ServerLevel level) {
        return level.isBrightOutside();
    }

    @Override
    public void teleportEntity(Entity entity, ServerLevel level, double x, double y, double z) {
        // An empty relative set makes x, y and z absolute. Yaw and pitch are kept.
        entity.teleportTo(level, x, y, z, Collections.emptySet(), entity.getYRot(), entity.getXRot(), true);
    }

    @Override
    public void clearPersistentAnger(NeutralMob mob) {
        mob.setPersistentAngerTarget(null);
        mob.setPersistentAngerEndTime(-1L);
    }

    @Override
    public void hurtByMinion(LivingEntity target, ServerPlayer owner, Mob minion, float damage) {
        // The damage is attributed to the minion through a mob-attack source and applied through
        // the owner's level.
        target.hurtServer(level(owner), owner.damageSources().mobAttack(minion), damage);
    }

    @Override
    public void resetBeeSting(Mob mob) {
        // Anything that is not a bee is ignored. For a bee, the stung flag is cleared through the
        // mixin accessor.
        if (mob instanceof Bee bee) {
            ((BeeMinionAccessor) bee).brisalix$setHasStung(false);
        }
    }

    @Override
    public BlockState resolveBlockState(String blockId) {
        // Malformed text or an unregistered id gives null. A bare path such as "stone" resolves in
        // the minecraft namespace and gives that block's default state.
        Identifier id = Identifier.tryParse(blockId);
        if (id == null) {
            return null;
        }
        return BuiltInRegistries.BLOCK.getOptional(id)
                .map(Block::defaultBlockState)
                .orElse(null);
    }

    @Override
    public List<ItemStack> inventoryItems(ServerPlayer player) {
        // Non-equipment slots only; armor and offhand come from the two methods below.
        return player.getInventory().getNonEquipmentItems();
    }

    @Override
    public List<ItemStack> armorItems(ServerPlayer player) {
        // Order is feet, legs, chest, head, so index 0 is the boots slot.
        return equipmentItems(player, EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);
    }

    @Override
    public List<ItemStack> offhandItems(ServerPlayer player) {
        return equipmentItems(player, EquipmentSlot.OFFHAND);
    }

    @Override
    public void setSelectedItem(ServerPlayer player, ItemStack stack) {
        player.getInventory().setSelectedItem(stack);
    }

    @Override
    public void clearSpawnpoint(ServerPlayer player) {
        // A null config removes the respawn point.
        player.setRespawnPosition(null, false);
    }

    @Override
    public void setSpawnpointHere(ServerPlayer player) {
        // Uses the current dimension, block position and yaw, with pitch fixed at 0.
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(
                        level(player).dimension(), player.blockPosition(), player.getYRot(), 0.0F),
                true
        ), false);
    }

    @Override
    public boolean matchesBiome(Holder<Biome> biome, String biomeId) {
        Identifier id = Identifier.tryParse(biomeId);
        // A malformed biome id gives false instead of throwing.
        return id != null && biome.is(id);
    }

    @Override
    public void teleportPlayer(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        player.teleportTo(level, x, y, z, Collections.emptySet(), player.getYRot(), player.getXRot(), true);
    }

    /**
     * An enchantment with no registry key counts as not a curse; minecraft:binding_curse does
     * count.
     */
    @Override
    public boolean isCurseEnchantment(Holder<Enchantment> enchantment) {
        // An enchantment counts as a curse when its id ends in _curse.
        return enchantment.unwrapKey()
                .map(key -> key.identifier().getPath().endsWith("_curse"))
                .orElse(false);
    }

    @Override
    public int selectedSlot(ServerPlayer player) {
        return player.getInventory().getSelectedSlot();
    }

    @Override
    public void playSound(ServerPlayer player, String soundPath, float volume, float pitch) {
        // The path is always looked up in the minecraft namespace, and an unknown sound throws
        // instead of playing nothing. A null excluded player lets every nearby listener hear it,
        // this player included.
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", soundPath);
        Holder.Reference<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.get(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown sound id: " + id));
        level(player).playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.MASTER, volume, pitch);
    }

    /**
     * "spear" and "iron_spear" match, but "spearhead" does not.
     */
    @Override
    public boolean matchesAdditionalToolCategory(String itemPath, String category) {
        // Spears are the only additional tool family; the category is not consulted.
        return "spear".equals(itemPath) || itemPath.endsWith("_spear");
    }

    @Override
    public boolean isAdditionalRepairableTool(String itemPath) {
        // This and the next method reuse the spear rule, so spears count both as repairable tools
        // and as ranged or heavy weapons.
        return matchesAdditionalToolCategory(itemPath, "spear");
    }

    @Override
    public boolean isAdditionalRangedOrHeavyWeapon(String itemPath) {
        return matchesAdditionalToolCategory(itemPath, "spear");
    }

    @Override
    public void loadChunk(ServerLevel level, ChunkPos chunk) {
        // Called only to load the chunk; the returned chunk is discarded. Takes chunk coordinates,
        // not block coordinates.
        level.getChunk(chunk.x(), chunk.z());
    }

    /**
     * A live view over the given equipment slots of the player; writes go straight back
     * to the matching slot, so mutating the list mutates the player.
     */
    private static List<ItemStack> equipmentItems(ServerPlayer player, EquipmentSlot... slots) {
        // Fixed size: add and remove are not overridden and throw UnsupportedOperationException.
        // An index outside the slots array throws ArrayIndexOutOfBoundsException.
        return new AbstractList<>() {
            @Override
            public ItemStack get(int index) {
                return player.getItemBySlot(slots[index]);
            }

            @Override
            public ItemStack set(int index, ItemStack element) {
                EquipmentSlot slot = slots[index];
                // Returns the stack held before the write, as List.set requires.
                ItemStack previous = player.getItemBySlot(slot);
                player.setItemSlot(slot, element);
                return previous;
            }

            @Override
            public int size() {
                return slots.length;
            }
        };
    }
}
