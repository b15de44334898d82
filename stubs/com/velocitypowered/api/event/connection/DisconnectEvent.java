// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

// Sent when the player leaves the proxy.
public final class DisconnectEvent {
    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
