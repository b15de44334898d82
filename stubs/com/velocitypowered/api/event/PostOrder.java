// Stands in for the Velocity API, which no registry reachable here serves: only what WelcomePlugin calls.
package com.velocitypowered.api.event;

// Handlers run in this order: FIRST before NORMAL.
public enum PostOrder {
    FIRST,
    /**
     * Velocity also defines EARLY, LATE and LAST, which this stub lacks.
     */
    NORMAL
}
