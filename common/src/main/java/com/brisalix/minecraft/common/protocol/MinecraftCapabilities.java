/*
 * Bundles one choice from each of three two-valued enums with a list of extra hostile entity ids
 * into an immutable record. BASELINE picks the first constant of each enum and an empty list. The
 * compact constructor rejects null components and copies the list.
 */
package com.brisalix.minecraft.common.protocol;

import java.util.List;
import java.util.Objects;

public record MinecraftCapabilities(
        AttributeIdStyle attributeIdStyle,
        SaddleRepresentation saddleRepresentation,
        EnchantmentComponentStyle enchantmentComponentStyle,
        List<String> additionalHostileEntities
) {
    /**
     * Default value: the legacy prefix, entity-NBT and levels-wrapper choices, with no extra
     * hostile entities.
     */
    public static final MinecraftCapabilities BASELINE = new MinecraftCapabilities(
            AttributeIdStyle.LEGACY_GENERIC_PREFIX,
            SaddleRepresentation.LEGACY_ENTITY_NBT,
            EnchantmentComponentStyle.LEVELS_WRAPPER,
            List.of()
    );

    public MinecraftCapabilities {
        attributeIdStyle = Objects.requireNonNull(
                attributeIdStyle,
                "attributeIdStyle"
        );
        saddleRepresentation = Objects.requireNonNull(
                saddleRepresentation,
                "saddleRepresentation"
        );
        enchantmentComponentStyle = Objects.requireNonNull(
                enchantmentComponentStyle,
                "enchantmentComponentStyle"
        );
        // List.copyOf throws on any null element and returns an unmodifiable copy, so later
        // changes to the caller's list never reach the record.
        additionalHostileEntities = List.copyOf(Objects.requireNonNull(
                additionalHostileEntities,
                "additionalHostileEntities"
        ));
    }

    public enum AttributeIdStyle {
        LEGACY_GENERIC_PREFIX,
        FLAT
    }

    public enum SaddleRepresentation {
        LEGACY_ENTITY_NBT,
        EQUIPMENT_NBT
    }

    public enum EnchantmentComponentStyle {
        LEVELS_WRAPPER,
        FLAT
    }
}
