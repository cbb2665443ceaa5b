// Stand-in for Minecraft's Identifier: a checked "namespace:path" pair.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.chars().allMatch(c -> validChar(c, false)) || !path.chars().allMatch(c -> validChar(c, true))) {
            // Throws IllegalArgumentException; Minecraft throws its own exception type instead.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "path" alone takes the minecraft namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    private static boolean validChar(int c, boolean path) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/';
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
