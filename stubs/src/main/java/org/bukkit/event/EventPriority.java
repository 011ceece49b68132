// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    NORMAL, HIGH
}
