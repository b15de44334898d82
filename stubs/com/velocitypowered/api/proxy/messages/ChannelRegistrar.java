// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.proxy.messages;

// Where a plug-in registers the plugin-message channels it uses; the proxy implements it.
public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);
}
