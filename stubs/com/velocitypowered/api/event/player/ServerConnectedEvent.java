// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

// Sent each time a player has connected to a backend server, the first one or a switch.
public final class ServerConnectedEvent {
    private final Player player;
    private final RegisteredServer server;

    /**
     * Velocity's event also carries the previous server; this stub omits it.
     */
    public ServerConnectedEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }
}
