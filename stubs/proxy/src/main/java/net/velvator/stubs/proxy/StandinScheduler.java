// Stand-in for the BungeeCord proxy: the task scheduler. Delays and periods are real; a timer
// (ScheduledExecutorService) starts each run on a pooled thread, so a blocking task holds no other.
package net.velvator.stubs.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandinScheduler implements TaskScheduler {

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "timer"));
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "task"));
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private class Task implements ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable task;
        private final long period;
        private final TimeUnit unit;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable task, long period, TimeUnit unit) {
            this.owner = owner;
            this.task = task;
            this.period = period;
            this.unit = unit;
        }

        void start(long delay) {
            timer.schedule(() -> workers.execute(this::run), delay, unit);
        }

        private void run() {
            if (cancelled) return;
            try {
                task.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task " + id + " encountered an exception", t);
            }
            // A period starts after the run ends, so runs of one task never overlap.
            if (period > 0 && !cancelled) start(period);
            else tasks.remove(id);
        }

        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }
        @Override public void cancel() { StandinScheduler.this.cancel(id); }
    }

    @Override
    public void cancel(int id) {
        // An id with no live task is ignored here, where BungeeCord's scheduler rejects it with an
        // IllegalArgumentException.
        Task t = tasks.remove(id);
        if (t != null) t.cancelled = true;
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int n = 0;
        for (Task t : tasks.values())
            if (t.owner == plugin) { cancel(t.id); n++; }
        return n;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(owner, task, period, unit);
        tasks.put(t.id, t);
        t.start(delay);
        return t;
    }

    @Override
    public Unsafe unsafe() {
        // Throws here, whereas BungeeCord's scheduler returns an Unsafe whose getExecutorService
        // hands out the plugin's executor service.
        throw new UnsupportedOperationException();
    }
}
