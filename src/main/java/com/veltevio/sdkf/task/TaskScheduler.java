/*
 * A process-wide single-thread executor, so tasks never overlap and run in due order. schedule
 * runs a task once after a delay. scheduleRepeating first runs a task after one period and then
 * once per period. A fixed-rate run that overruns delays the next run instead of running beside
 * it.
 */
package com.veltevio.sdkf.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Runs tasks on one background thread.
public class TaskScheduler {

    private static final TaskScheduler instance = new TaskScheduler();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static TaskScheduler getInstance() {
        return instance;
    }

    public void schedule(Runnable task, long delayMillis) {
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void scheduleRepeating(Runnable task, long periodMillis) {
        executor.scheduleAtFixedRate(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
