// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Tasks run on the server's main thread, counted in the ticks that the server calls tickAll for. */
public abstract class BukkitRunnable implements Runnable {
    private static final List<BukkitRunnable> TASKS = new ArrayList<>();
    private long ticksLeft, period;

    public void runTaskLater(Plugin plugin, long delay) {
        schedule(delay, -1);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        schedule(delay, period);
    }

    /**
     * An already scheduled task is scheduled again here; Bukkit throws IllegalStateException
     * instead.
     */
    private void schedule(long delay, long period) {
        ticksLeft = Math.max(1, delay);
        this.period = period;
        TASKS.add(this);
    }

    public void cancel() {
        TASKS.remove(this);
    }

    public static void tickAll() {
        for (BukkitRunnable task : List.copyOf(TASKS)) {
            if (!TASKS.contains(task) || --task.ticksLeft > 0)
                continue;
            if (task.period < 0)
                TASKS.remove(task);
            else
                task.ticksLeft = Math.max(1, task.period);
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public static void cancelAll() {
        TASKS.clear();
    }
}
