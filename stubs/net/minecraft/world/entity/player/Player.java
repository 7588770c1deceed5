// Stand-in for Minecraft's Player: profile, inventory, hands, sneaking and the saved player data.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand; }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        // Spawns 1.3 above the feet with no throw or pickup delay; Minecraft drops it from just
        // below eye height, tossed forward.
        ItemEntity entity = new ItemEntity(level(), position().x(), position().y() + 1.3, position().z(), stack);
        level().entities.add(entity);
        return entity;
    }

    public void displayClientMessage(Component message, boolean actionBar) {}

    public boolean hasPermissions(int level) { return false; }

    /** Writes the player's data as the player file holds it: UUID, inventory, NeoForge data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", getUUID());
        // Pos is one compound of x, y and z inside a list, where Minecraft writes a list of three
        // doubles, so a real player file loads no position here.
        tag.put("Pos", position3());
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.put("NeoForgeData", getPersistentData().copy());
        tag.put("neoforge:attachments", saveAttachments());
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_COMPOUND);
        if (!pos.isEmpty()) setPos(pos.getCompound(0).getDouble("x"), pos.getCompound(0).getDouble("y"), pos.getCompound(0).getDouble("z"));
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        setPersistentData(tag.getCompound("NeoForgeData").copy());
        loadAttachments(tag.getCompound("neoforge:attachments"));
    }

    private ListTag position3() {
        CompoundTag xyz = new CompoundTag();
        xyz.putDouble("x", position().x());
        xyz.putDouble("y", position().y());
        xyz.putDouble("z", position().z());
        ListTag list = new ListTag();
        list.add(xyz);
        return list;
    }
}
