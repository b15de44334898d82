// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.proxy.messages;

// A plugin-message channel.
public interface ChannelIdentifier {
    String getId();
}
