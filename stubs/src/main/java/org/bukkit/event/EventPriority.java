// Stand-in for the Bukkit API: the stand-in server calls every handler alike, whatever its priority.
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    MONITOR
}
