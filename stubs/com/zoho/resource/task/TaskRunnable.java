// Stand-in for the resource framework's task base: a Runnable whose work is runTask().
package com.zoho.resource.task;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TaskRunnable implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(TaskRunnable.class.getName());

    public abstract void runTask();

    @Override
    public void run() {
        try {
            runTask();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Task " + getClass().getName() + " failed", e);
        }
    }
}
