// Stand-in for Minecraft's DeltaTracker: the partial tick handed to GUI layers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
