// Stand-in for Minecraft's Button: runs its action when pressed while active.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /**
     * The game's onPress runs the action unchecked; its click and key handlers test active and
     * visible instead.
     */
    public void onPress() {
        if (active && visible) onPress.onPress(this);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, 0xFFFFFFFF);
    }

    @FunctionalInterface
    public interface OnPress { void onPress(Button button); }

    @FunctionalInterface
    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> message); }
}
