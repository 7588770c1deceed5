// Stand-in for Minecraft's Language: reads every assets/*/lang/en_us.json found on the class path.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
            try {
                var roots = Language.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) instance.load(roots.nextElement());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private void load(URL root) throws IOException {
        // Only folder entries on the class path are read; language files inside jars stay unread,
        // unlike the real game.
        if (!root.getProtocol().equals("file")) return;
        try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
            for (Path file : namespaces.map(n -> n.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    public boolean has(String key) { return entries.containsKey(key); }
}
