// Stand-in for the Bukkit API: the stand-in server has no ticks, so a task runs at once.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    /**
     * Runs at once on the caller's thread. Bukkit runs the task on the main thread on the next
     * tick.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        task.run();
    }
}
