// Stand-in for Minecraft's ResourceLocation: a namespace and a path.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation parse(String text) {
        int colon = text.indexOf(':');
        ResourceLocation location = colon < 0 ? new ResourceLocation("minecraft", text) : new ResourceLocation(text.substring(0, colon), text.substring(colon + 1));
        // Throws IllegalArgumentException, not the real ResourceLocationException.
        if (!location.namespace.matches("[a-z0-9_.-]+") || !location.path.matches("[a-z0-9_./-]+")) throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + text);
        return location;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return parse(namespace + ":" + path); }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }
}
