/*
 * Bundles three settings that callers read to choose how to build output: the style of attribute
 * ids, where saddle data is stored, and extra entity ids to treat as hostile. BASELINE picks the
 * legacy form of both enums and no extra entities.
 */
package com.brisalix.minecraft.common.protocol;

import java.util.List;
import java.util.Objects;

public record MinecraftCapabilities(
        AttributeIdStyle attributeIdStyle,
        SaddleRepresentation saddleRepresentation,
        List<String> additionalHostileEntities) {

    public static final MinecraftCapabilities BASELINE = new MinecraftCapabilities(
            AttributeIdStyle.LEGACY_GENERIC_PREFIX,
            SaddleRepresentation.LEGACY_ENTITY_NBT,
            List.of());

    public MinecraftCapabilities {
        attributeIdStyle = Objects.requireNonNull(attributeIdStyle, "attributeIdStyle");
        saddleRepresentation = Objects.requireNonNull(saddleRepresentation, "saddleRepresentation");
        // Null components are rejected here. The list is replaced with an unmodifiable copy, so
        // later changes to the caller's list never show through.
        additionalHostileEntities = List.copyOf(Objects.requireNonNull(additionalHostileEntities, "additionalHostileEntities"));
    }

    public enum AttributeIdStyle {
        LEGACY_GENERIC_PREFIX,
        FLAT
    }

    public enum SaddleRepresentation {
        LEGACY_ENTITY_NBT,
        EQUIPMENT_NBT
    }
}
