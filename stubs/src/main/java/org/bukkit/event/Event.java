// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit.event;

/** Base of every event; the server honours a cancelled one by not doing what it stands for. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
