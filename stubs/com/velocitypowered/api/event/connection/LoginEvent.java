// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.event.connection;

// Sent when a player has logged in, before PostLoginEvent.
public final class LoginEvent {
}
