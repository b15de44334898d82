// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import net.kyori.adventure.audience.Audience;

// The proxy itself; as an Audience, sendMessage(Component) goes to every player on it.
public interface ProxyServer extends Audience {
    ChannelRegistrar getChannelRegistrar();
}
