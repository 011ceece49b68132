// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.event;

/** Every event here carries its cancelled state, which the console server reports. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
