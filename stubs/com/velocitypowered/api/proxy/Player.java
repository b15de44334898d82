// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.proxy;

import java.util.UUID;

// A player connected to the proxy; the proxy implements it.
public interface Player {
    UUID getUniqueId();

    String getUsername();
}
