// Stand-in for the resource framework's task executors: one thread pool per executor name; the
// number of threads is the system property task.<name>.threads (default 2).
package com.zoho.resource.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

    public enum ExecutorConstants {
        SignOutExecutor
    }

    private static final Map<ExecutorConstants, TaskExecutor> EXECUTORS = new ConcurrentHashMap<>();

    private final ExecutorService pool;

    private TaskExecutor(String name) {
        AtomicInteger count = new AtomicInteger();
        pool = Executors.newFixedThreadPool(Integer.getInteger("task." + name + ".threads", 2), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static TaskExecutor getInstance(ExecutorConstants executor) {
        return EXECUTORS.computeIfAbsent(executor, e -> new TaskExecutor(e.name()));
    }

    public void submitTask(TaskRunnable task) {
        pool.execute(task);
    }
}
