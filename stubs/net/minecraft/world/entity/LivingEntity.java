// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/**
 * Built from a level and UUID, unlike the game's, which takes an entity type and level.
 */
public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid) { super(level, uuid); }
}
