// Stand-in for Minecraft's EditBox: holds text up to its maximum length.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    /**
     * The game's setValue also applies a filter, moves the cursor and notifies a responder.
     */
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    public String getValue() { return value; }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, "[" + value + "]", getX() + 4, getY() + 6, 0xFFE0E0E0, true);
    }
}
