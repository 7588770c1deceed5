// Stand-in for Minecraft's Font: fixed width, six pixels a character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * CHAR_WIDTH; }

    public int width(FormattedCharSequence text) { return width(text.text()); }

    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.clamp(width / CHAR_WIDTH, 0, text.length())); }

    /** Wraps at spaces so each line fits the width. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // A single word wider than the width stays whole on its line here; the game breaks
                // it mid-word.
                if (!line.isEmpty() && width(line + " " + word) > width) {
                    lines.add(new FormattedCharSequence(line.toString()));
                    line.setLength(0);
                }
                line.append(line.isEmpty() ? "" : " ").append(word);
            }
            lines.add(new FormattedCharSequence(line.toString()));
        }
        return lines;
    }
}
