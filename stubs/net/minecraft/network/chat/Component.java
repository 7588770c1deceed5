// Stand-in for Minecraft's Component: literal or translated text, resolved through the stand-in Language.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public class Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text, key, fallback;
    private final Object[] args;
    final List<Component> siblings = new ArrayList<>();

    Component(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public static MutableComponent empty() { return literal(""); }

    public static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }

    public static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, null, args); }

    public static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(null, key, fallback, new Object[0]); }

    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : format());
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    private String format() {
        String pattern = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) value = "%";
            else {
                // Any letter acts like %s here, while the real component accepts only %s and %%.
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument becomes empty text, while the real component falls back to
                // showing the raw pattern.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                value = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }
}
