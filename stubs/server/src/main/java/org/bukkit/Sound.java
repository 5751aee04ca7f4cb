// Stand-in for the Bukkit API: org.bukkit.Sound, the server's named sounds. The plug-in names none (a configured
// name is looked up with valueOf, an unknown one played by its key), so no constant stands here.
package org.bukkit;

public enum Sound {
}
