package com.obsavex.playerauctions.scheduler.wrapper.task;

/**
 * Platform-neutral handle so callers can cancel tasks without knowing which scheduler made them.
 */
public interface Task {

    void cancel();

    boolean isCancelled();
}
