// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.event.proxy;

// Sent once when the proxy has loaded its plug-ins.
public final class ProxyInitializeEvent {
}
