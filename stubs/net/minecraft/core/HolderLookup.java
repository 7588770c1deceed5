// Stand-in for Minecraft's HolderLookup: the registries handed to saving and parsing.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
