// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    void setPersistentAngerTarget(UUID target);

    void setPersistentAngerEndTime(long gameTime);
}
