// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.proxy.messages;

// A channel named "namespace:name".
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    // Splits at the colon; an empty or missing namespace or name is rejected.
    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon <= 0 || colon == identifier.length() - 1) {
            throw new IllegalArgumentException("Expected namespace:name, got " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    /**
     * Velocity's class also compares by namespace and name in equals and hashCode; here identity
     * is used.
     */
    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}
