// Stand-in for Minecraft's AbstractContainerMenu: the stand-in has no open containers to sync.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {}
}
