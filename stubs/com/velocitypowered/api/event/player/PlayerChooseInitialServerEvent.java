// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

// Sent when the proxy picks the first server of a player; initialServer is null when none was chosen.
public final class PlayerChooseInitialServerEvent {
    private final Player player;
    private final RegisteredServer initialServer;

    public PlayerChooseInitialServerEvent(Player player, RegisteredServer initialServer) {
        this.player = player;
        this.initialServer = initialServer;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Velocity's event also has setInitialServer; this stub lacks it.
     */
    public Optional<RegisteredServer> getInitialServer() {
        return Optional.ofNullable(initialServer);
    }
}
