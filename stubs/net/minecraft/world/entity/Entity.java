// Stand-in for Minecraft's Entity: id, level, position, persistent data and NeoForge data attachments.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class Entity {
    protected final UUID uuid;
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    protected final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public MinecraftServer getServer() { return level.getServer(); }

    /**
     * Always empty in this stub; Minecraft returns the level's registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public Vec3 position() { return position; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }

    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }

    public boolean isAlive() { return !removed; }

    public void discard() { removed = true; }

    public CompoundTag getPersistentData() { return persistentData; }

    protected void setPersistentData(CompoundTag tag) { persistentData = tag; }

    /** Saved attachments as read from the player file, parsed when their type is first asked for. */
    private CompoundTag savedAttachments = new CompoundTag();

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> {
            ResourceLocation id = Registry.of(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).getKey(t);
            return id != null && t.codec() != null && savedAttachments.contains(id.toString()) ? t.codec().parse(NbtOps.INSTANCE, savedAttachments.get(id.toString())).getOrThrow() : t.defaultValue().get();
        });
    }

    /** Attachments with a codec, by their registry id, as the player file keeps them. */
    @SuppressWarnings("unchecked")
    protected CompoundTag saveAttachments() {
        CompoundTag tag = savedAttachments.copy();
        attachments.forEach((type, value) -> {
            ResourceLocation id = Registry.of(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).getKey(type);
            if (id != null && type.codec() != null) tag.put(id.toString(), ((AttachmentType<Object>) type).codec().encodeStart(NbtOps.INSTANCE, value).getOrThrow());
        });
        return tag;
    }

    protected void loadAttachments(CompoundTag tag) {
        savedAttachments = tag.copy();
        attachments.clear();
    }

    public <T> T setData(AttachmentType<T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) attachments.put(type, value);
        return old;
    }
}
