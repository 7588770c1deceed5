// Stand-in for Minecraft's KeyMapping: a named key whose presses are queued until consumed.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** GLFW letter and digit keys carry their ASCII code. */
    public Component getTranslatedKeyMessage() { return Component.literal(String.valueOf((char) key)); }
}
