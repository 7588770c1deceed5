// Stand-in for Minecraft's Window: a fixed GUI-scaled size.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width, height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() { return width; }

    public int getGuiScaledHeight() { return height; }
}
