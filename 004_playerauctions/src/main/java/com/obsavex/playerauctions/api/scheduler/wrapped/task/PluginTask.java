/*
 * A handle to a scheduled task: cancel it, check whether it was cancelled, read its numeric id.
 */
package com.obsavex.playerauctions.api.scheduler.wrapped.task;

public interface PluginTask {

    void cancel();

    boolean isCancelled();

    int getTaskId();
}
