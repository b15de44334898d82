// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

// A backend server behind the proxy; the proxy implements it.
public interface RegisteredServer {
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
