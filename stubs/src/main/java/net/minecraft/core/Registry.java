// Stand-in for Minecraft: not the real game.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Holds no list of the game's contents: every well-formed id names an entry made from it. */
public record Registry<T>(Function<Identifier, T> byId, Function<T, Identifier> key) {
    public Optional<T> getOptional(Identifier id) { return Optional.of(byId.apply(id)); }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return getOptional(id).map(v -> new Holder.Reference<>(new ResourceKey<>(id), v));
    }

    public Identifier getKey(T value) { return key.apply(value); }
}
