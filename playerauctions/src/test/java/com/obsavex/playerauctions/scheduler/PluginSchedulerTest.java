/*
 * Starts a console-hosted server with a plug-in jar built from SchedulerTestPlugin and takes the
 * scheduler that plug-in made. It then checks which scheduler type is chosen and how tasks run,
 * wait, repeat and are cancelled. Ticks are advanced with host wait lines, so each assertion
 * counts runs after a known number of ticks.
 */
package com.obsavex.playerauctions.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.scheduler.wrapped.task.PluginTask;
import com.obsavex.stubs.consolehost.ConsoleHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginSchedulerTest {

    private ConsoleHost host;
    private PluginScheduler<?, ?> scheduler;

    @BeforeEach
    void startServer(@TempDir Path dir) throws Exception {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        String main = SchedulerTestPlugin.class.getName();
        try (OutputStream file = Files.newOutputStream(plugins.resolve("scheduler.jar"));
             JarOutputStream jar = new JarOutputStream(file);
             InputStream plugin = SchedulerTestPlugin.class.getResourceAsStream("SchedulerTestPlugin.class")) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: SchedulerTest\nversion: '1'\nmain: " + main + "\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(main.replace('.', '/') + ".class"));
            plugin.transferTo(jar);
        }
        this.host = ConsoleHost.start(dir);
        // The plug-in extends OlziePluginAPI and makes its scheduler in onEnable, so the scheduler
        // is there once the host has started.
        this.scheduler = ((OlziePluginAPI) Bukkit.getPluginManager().getPlugin("SchedulerTest")).getPluginScheduler();
    }

    @AfterEach
    void stopServer() {
        this.host.stop();
    }

    @Test
    void serverWithoutRegionsOrAsyncChunksGetsTheBukkitScheduler() {
        assertInstanceOf(BukkitPluginScheduler.class, this.scheduler);
    }

    @Test
    void syncTasksRunOnTheMainThreadAndAsyncTasksOffIt() {
        List<String> ran = new ArrayList<>();
        this.scheduler.runTask(() -> ran.add("sync " + Bukkit.isPrimaryThread()));
        this.scheduler.runTaskAsync(task -> ran.add("async " + Bukkit.isPrimaryThread()));
        this.host.run("wait 1");
        // After one tick both tasks have run, the main-thread one reporting true and the async one
        // false, in that order.
        assertEquals(List.of("sync true", "async false"), ran);
    }

    @Test
    void laterTaskWaitsItsTicks() {
        AtomicInteger runs = new AtomicInteger();
        // With a delay of 5 there is no run after 4 ticks and one run after the fifth.
        this.scheduler.runTaskLater(task -> runs.incrementAndGet(), 5);
        this.host.run("wait 4");
        assertEquals(0, runs.get());
        this.host.run("wait 1");
        assertEquals(1, runs.get());
    }

    @Test
    void timerRepeatsUntilItCancelsItself() {
        AtomicInteger runs = new AtomicInteger();
        // Delay 1 and period 2 leave room for many runs in twenty ticks, but the third run cancels
        // its own task, so the count stops at 3.
        this.scheduler.runTaskTimer(task -> {
            if (runs.incrementAndGet() == 3) task.cancel();
        }, 1, 2);
        this.host.run("wait 20");
        assertEquals(3, runs.get());
    }

    @Test
    void timerWithNegativePeriodRunsOnce() {
        AtomicInteger runs = new AtomicInteger();
        // A period of -1 gives a single run after the delay.
        this.scheduler.runTaskTimerAsync(task -> runs.incrementAndGet(), 1, -1);
        this.host.run("wait 20");
        assertEquals(1, runs.get());
    }

    @Test
    void cancelAllTasksDropsPendingTasks() {
        AtomicInteger runs = new AtomicInteger();
        PluginTask task = this.scheduler.runTaskLater(t -> runs.incrementAndGet(), 2);
        // Cancelled before its 2-tick delay passes, the task never runs, reports itself cancelled,
        // and the server is still up afterwards.
        this.scheduler.cancelAllTasks();
        this.host.run("wait 5");
        assertEquals(0, runs.get());
        assertTrue(task.isCancelled());
        assertFalse(this.host.isStopped());
    }
}
