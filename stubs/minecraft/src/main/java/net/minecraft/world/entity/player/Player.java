// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(UUID uuid, String name, Level level) {
        super(uuid, level);
        this.name = name;
    }

    public String getScoreboardName() { return name; }

    /**
     * Minecraft returns the player's abilities mayBuild flag; this stub only checks spectator
     * mode.
     */
    public boolean mayBuild() { return !isSpectator(); }

    public boolean mayInteract(Level level, BlockPos pos) { return level.getWorldBorder().isWithinBounds(pos); }
}
