// Stand-in for Minecraft's GuiGraphics: records the text and textures drawn, in order, so a screen or
// the HUD can be printed.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** A drawn text at its position; widget is the index of the widget drawing it, or -1. */
    public record Text(int x, int y, String text, int widget) {}

    private final PoseStack pose = new PoseStack();
    public final List<Text> texts = new ArrayList<>();
    public final List<String> textures = new ArrayList<>();
    public int widget = -1;

    public PoseStack pose() { return pose; }

    public void setColor(float red, float green, float blue, float alpha) {}

    /**
     * fill, setColor and renderTooltip record nothing here, though the game draws them, so printed
     * output holds only strings and blitted textures.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        textures.add(texture.toString());
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text((int) (x + pose.x()), (int) (y + pose.y()), text, widget));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.text(), x, y, color, shadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {}
}
