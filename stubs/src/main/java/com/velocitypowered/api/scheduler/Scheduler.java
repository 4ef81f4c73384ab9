// Stand-in for the Velocity API: runs plug-in tasks, here only repeating ones.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder repeat(long time, TimeUnit unit);

        void schedule();
    }
}
