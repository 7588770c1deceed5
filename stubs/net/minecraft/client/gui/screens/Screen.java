// Stand-in for Minecraft's Screen: the game's lifecycle (init on setScreen, rebuildWidgets, tick, onClose)
// with its widgets kept in the order they were added.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /**
     * Every call clears and re-adds the widgets; the game runs init only once and afterwards
     * repositions them.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        renderables.clear();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public List<AbstractWidget> widgets() { return renderables; }

    public void tick() {}

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Unlike the game's, renderBackground is not called first.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < renderables.size(); i++) {
            graphics.widget = i;
            renderables.get(i).render(graphics, mouseX, mouseY, partialTick);
        }
        graphics.widget = -1;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    public boolean isPauseScreen() { return true; }
}
