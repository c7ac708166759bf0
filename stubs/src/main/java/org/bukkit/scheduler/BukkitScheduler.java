// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

/** Runs tasks on game ticks, 20 a second; time passes only when the server lets ticks pass. */
public class BukkitScheduler {
    private final Map<Integer, BukkitTask> tasks = new TreeMap<>();
    private long currentTick;
    private int nextTaskId = 1;

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        BukkitTask scheduled = new BukkitTask(nextTaskId++, currentTick + delay, task);
        tasks.put(scheduled.getTaskId(), scheduled);
        return scheduled;
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /** Each due task runs once, unless a task that ran before it in the same tick cancelled it. */
    public void runTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (BukkitTask task : new ArrayList<>(tasks.values())) {
                if (task.dueTick <= currentTick && tasks.remove(task.getTaskId()) != null) {
                    task.task.run();
                }
            }
        }
    }
}
