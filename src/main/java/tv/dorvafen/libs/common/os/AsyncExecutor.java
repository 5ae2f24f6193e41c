/*
 * Holds the shared pool for BackgroundTask: a cached pool makes a thread when none is idle and
 * reuses idle ones.
 */
package tv.dorvafen.libs.common.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that BackgroundTasks run on, named TAG#1, TAG#2, ...
 */
public class AsyncExecutor {
    public static final String TAG = "AsyncExecutor";
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory());
}
