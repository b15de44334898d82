// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

// Sent once the player is connected to the proxy.
public final class PostLoginEvent {
    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
