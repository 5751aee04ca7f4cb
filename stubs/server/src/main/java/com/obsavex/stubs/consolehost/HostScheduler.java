// Stand-in for the server's scheduler (BukkitScheduler and Paper's global/region/async/entity schedulers):
// sync tasks run on the main thread tick by tick, async ones on a pool, one at a time so that runs repeat exactly.
package com.obsavex.stubs.consolehost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time only moves when the host says so (advance). settle() runs the main thread until quiet: due
 * sync tasks, then queued async work one job at a time. A second job (or a sync task) starts while
 * jobs are running only when every running job has been blocked for a while (waiting on the main
 * thread, say), so nothing deadlocks and ordinary runs stay in one order.
 */
final class HostScheduler implements BukkitScheduler {
    private static final int STUCK_POLLS = 10;
    /**
     * settle() gives up after this many sync tasks while time stands still, because a task that
     * keeps rescheduling itself with no delay would otherwise keep it in one tick forever; on a
     * server such a chain runs one task per tick.
     */
    private static final int SETTLE_LIMIT = 100_000;

    private final HostServer server;
    private final Object lock = new Object();
    private final PriorityQueue<HostTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((HostTask t) -> t.due).thenComparingLong(t -> t.seq));
    private final Map<Integer, HostTask> tasks = new HashMap<>();
    private final ArrayDeque<Job> asyncQueue = new ArrayDeque<>();
    private final List<Job> running = new ArrayList<>();
    private final ExecutorService pool;
    private final Thread watchdog;
    private long tick;
    private int nextId = 1;
    private long nextSeq;
    private int stuckPolls;
    private int mainStuckPolls;
    private volatile boolean mainWorking;
    private volatile boolean shutdown;

    final GlobalRegionScheduler global = new Global();
    final AsyncScheduler async = new Async();
    final RegionScheduler region = new Region();

    private static final class Job {
        final Runnable body;
        volatile Thread thread;

        Job(Runnable body) {
            this.body = body;
        }
    }

    HostScheduler(HostServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Async Task Thread #" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        this.watchdog = new Thread(this::watch, "Scheduler watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    long currentTick() {
        synchronized (lock) {
            return tick;
        }
    }

    /** Set while the main thread runs a host line or a task (not while it waits for async work). */
    void working(boolean working) {
        mainWorking = working;
    }

    // ---- scheduling -------------------------------------------------------------------------

    HostTask schedule(Plugin plugin, HostTask.Kind kind, boolean async, long delay, long period,
                      Consumer<HostTask> action, Entity entity, Runnable retired) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        long repeat = period == 0 ? 1 : period < 0 ? -1 : period;
        synchronized (lock) {
            HostTask task = new HostTask(this, nextId++, nextSeq++, plugin, kind, async, repeat, action, entity, retired);
            tasks.put(task.id, task);
            // With a delay of 0, the task is due in the current tick, so the running or next
            // settle() runs it before time moves; Bukkit's runTask runs it on the next server tick
            // instead.
            task.due = tick + Math.max(0, delay);
            if (async && task.due <= tick) {
                enqueueAsync(task);
            } else {
                queue.add(task);
            }
            lock.notifyAll();
            return task;
        }
    }

    /** Queues one run of the task as an async job; a repeating task is put back for its next run. */
    private void enqueueAsync(HostTask task) {
        asyncQueue.add(new Job(() -> runAsync(task)));
        if (task.period > 0) {
            task.due = tick + task.period;
            queue.add(task);
        }
    }

    /** Host work off the main thread (the chat event), queued like an async task. */
    void runHostAsync(Runnable body) {
        synchronized (lock) {
            asyncQueue.add(new Job(body));
            lock.notifyAll();
        }
    }

    void cancel(HostTask task) {
        synchronized (lock) {
            task.cancelled = true;
            tasks.remove(task.id);
            queue.remove(task);
        }
    }

    @Override
    public void cancelTask(int taskId) {
        HostTask task;
        synchronized (lock) {
            task = tasks.get(taskId);
        }
        if (task != null) cancel(task);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        cancelTasks(plugin, HostTask.Kind.BUKKIT);
    }

    /** Null kind: every task of the plug-in. */
    void cancelTasks(Plugin plugin, HostTask.Kind kind) {
        synchronized (lock) {
            for (HostTask task : new ArrayList<>(tasks.values())) {
                if (task.owner.equals(plugin) && (kind == null || task.kind == kind)) cancel(task);
            }
        }
    }

    // ---- running ----------------------------------------------------------------------------

    private void runBody(HostTask task) {
        if (task.entity != null && !task.entity.isValid()) {
            cancel(task);
            if (task.retired != null) guarded(task, task.retired);
            return;
        }
        guarded(task, () -> task.action.accept(task));
    }

    private void guarded(HostTask task, Runnable body) {
        try {
            body.run();
        } catch (Throwable ex) {
            server.getLogger().log(Level.WARNING, "Plugin " + task.owner.getDescription().getFullName()
                    + " generated an exception while executing task " + task.id, ex);
        }
    }

    private void runAsync(HostTask task) {
        if (task.cancelled) return;
        runBody(task);
        if (task.period <= 0) finish(task);
    }

    private void runSync(HostTask task) {
        mainWorking = true;
        try {
            runBody(task);
        } finally {
            mainWorking = false;
            synchronized (lock) {
                if (task.period > 0 && !task.cancelled) {
                    task.due = tick + task.period;
                    queue.add(task);
                } else {
                    finish(task);
                }
            }
        }
    }

    private void finish(HostTask task) {
        synchronized (lock) {
            task.finished = true;
            tasks.remove(task.id);
        }
    }

    /** The next sync task due now; due async tasks are moved to the async queue on the way. */
    private HostTask pollDue() {
        while (true) {
            HostTask task = queue.peek();
            if (task == null || task.due > tick) return null;
            queue.poll();
            if (task.cancelled) continue;
            if (task.async) {
                enqueueAsync(task);
                continue;
            }
            return task;
        }
    }

    private void dispatch(Job job) {
        running.add(job);
        stuckPolls = 0;
        mainStuckPolls = 0;
        pool.execute(() -> {
            job.thread = Thread.currentThread();
            try {
                job.body.run();
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Exception in async work", ex);
            } finally {
                job.thread = null;
                synchronized (lock) {
                    running.remove(job);
                    stuckPolls = 0;
                    lock.notifyAll();
                }
            }
        });
    }

    /** True if every running job's thread is waiting or blocked (not runnable). */
    private boolean jobsBlocked() {
        for (Job job : running) {
            Thread thread = job.thread;
            if (thread == null) return false;
            Thread.State state = thread.getState();
            if (state == Thread.State.RUNNABLE || state == Thread.State.NEW) return false;
        }
        return true;
    }

    /** Runs the main thread until no task is due now and no async work is running or queued. */
    void settle() {
        int ran = 0;
        while (!shutdown) {
            HostTask next;
            synchronized (lock) {
                boolean free = running.isEmpty();
                if (!free) {
                    stuckPolls = jobsBlocked() ? stuckPolls + 1 : 0;
                    free = stuckPolls >= STUCK_POLLS;
                }
                next = free ? pollDue() : null;
                if (next == null) {
                    // Queued async work starts only here, one job at a time (or from the watchdog
                    // once the main thread is stuck), whereas Bukkit's scheduler hands each due
                    // async task to its pool at once, so several run side by side there.
                    if (free && !asyncQueue.isEmpty()) {
                        dispatch(asyncQueue.poll());
                        continue;
                    }
                    if (running.isEmpty()) return;
                    try {
                        lock.wait(1);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                stuckPolls = 0;
            }
            runSync(next);
            if (++ran >= SETTLE_LIMIT) {
                server.getLogger().severe("The main thread did not settle after " + ran + " tasks in tick " + tick);
                return;
            }
        }
    }

    /** Moves time forward, running each tick that has something due until quiet. */
    void advance(long ticks) {
        long target;
        synchronized (lock) {
            target = tick + Math.max(0, ticks);
        }
        while (true) {
            synchronized (lock) {
                if (tick >= target) return;
                HostTask head = queue.peek();
                // Time jumps straight to the next due tick, and empty ticks are skipped: at tick 5
                // with target 20 and the head due at 12, tick becomes 12, settle() runs, and the
                // loop repeats until 20.
                tick = head == null ? target : Math.max(tick + 1, Math.min(target, head.due));
            }
            settle();
        }
    }

    /** Starts queued async work when the main thread is stuck inside a task waiting for it. */
    private void watch() {
        while (!shutdown) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                return;
            }
            Thread main = server.mainThread;
            synchronized (lock) {
                if (main == null || !mainWorking || asyncQueue.isEmpty()) {
                    mainStuckPolls = 0;
                    continue;
                }
                Thread.State state = main.getState();
                boolean mainBlocked = state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING
                        || state == Thread.State.BLOCKED;
                mainStuckPolls = mainBlocked && (running.isEmpty() || jobsBlocked()) ? mainStuckPolls + 1 : 0;
                if (mainStuckPolls >= STUCK_POLLS) dispatch(asyncQueue.poll());
            }
        }
    }

    void shutdown() {
        shutdown = true;
        watchdog.interrupt();
        pool.shutdownNow();
    }

    // ---- BukkitScheduler ----------------------------------------------------------------------

    private HostTask bukkit(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        return schedule(plugin, HostTask.Kind.BUKKIT, async, delay, period, t -> task.run(), null, null);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return bukkit(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(plugin, task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(plugin, task, true, delay, period);
    }

    // ---- Paper / Folia schedulers -------------------------------------------------------------

    private ScheduledTask folia(Plugin plugin, HostTask.Kind kind, boolean async, long delay, long period,
                                Consumer<ScheduledTask> task, Entity entity, Runnable retired) {
        return schedule(plugin, kind, async, delay, period, t -> task.accept(t.folia()), entity, retired).folia();
    }

    /** Real time to ticks (50 ms each), rounded up. */
    private static long ticks(long time, TimeUnit unit) {
        // Paper's async scheduler waits in real time, but here the delay becomes ticks and only
        // passes through advance(); for example, 120 ms gives (120 + 49) / 50 = 3 ticks.
        return (unit.toMillis(time) + 49) / 50;
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public void execute(Plugin plugin, Runnable run) {
            schedule(plugin, HostTask.Kind.GLOBAL, false, 0, -1, t -> run.run(), null, null);
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return folia(plugin, HostTask.Kind.GLOBAL, false, 0, -1, task, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return folia(plugin, HostTask.Kind.GLOBAL, false, delayTicks, -1, task, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            return folia(plugin, HostTask.Kind.GLOBAL, false, initialDelayTicks, Math.max(1, periodTicks), task, null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            HostScheduler.this.cancelTasks(plugin, HostTask.Kind.GLOBAL);
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return folia(plugin, HostTask.Kind.ASYNC, true, 0, -1, task, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return folia(plugin, HostTask.Kind.ASYNC, true, ticks(delay, unit), -1, task, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            return folia(plugin, HostTask.Kind.ASYNC, true, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)),
                    task, null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            HostScheduler.this.cancelTasks(plugin, HostTask.Kind.ASYNC);
        }
    }

    private final class Region implements RegionScheduler {
        /**
         * The world and chunk are ignored, and the task runs on the main thread like a global one,
         * while Folia runs it on the thread of the region that owns that chunk.
         */
        @Override
        public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
            return folia(plugin, HostTask.Kind.REGION, false, 0, -1, task, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                        long delayTicks) {
            return folia(plugin, HostTask.Kind.REGION, false, delayTicks, -1, task, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                            long initialDelayTicks, long periodTicks) {
            return folia(plugin, HostTask.Kind.REGION, false, initialDelayTicks, Math.max(1, periodTicks), task, null, null);
        }
    }

    /** The scheduler of one entity: its tasks retire (run `retired` instead) once the entity is gone. */
    EntityScheduler forEntity(Entity entity) {
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                if (!entity.isValid()) return false;
                schedule(plugin, HostTask.Kind.ENTITY, false, delay, -1, t -> run.run(), entity, retired);
                return true;
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                if (!entity.isValid()) return null;
                return folia(plugin, HostTask.Kind.ENTITY, false, delayTicks, -1, task, entity, retired);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                if (!entity.isValid()) return null;
                return folia(plugin, HostTask.Kind.ENTITY, false, initialDelayTicks, Math.max(1, periodTicks), task,
                        entity, retired);
            }
        };
    }
}
