// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit.scheduler;

public class BukkitTask {
    private final int taskId;
    final long dueTick;
    final Runnable task;

    BukkitTask(int taskId, long dueTick, Runnable task) {
        this.taskId = taskId;
        this.dueTick = dueTick;
        this.task = task;
    }

    public int getTaskId() {
        return taskId;
    }
}
