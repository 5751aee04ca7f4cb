// Stand-in for the Bukkit API: org.bukkit.event.Listener, a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
