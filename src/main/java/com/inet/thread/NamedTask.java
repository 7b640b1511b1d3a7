package com.inet.thread;

import com.inet.annotations.InternalApi;

/**
 * A task with a name. The {@link ThreadPool} names the thread that runs the task with this name.
 */
@InternalApi
public interface NamedTask
{

    /**
     * Returns the name of the task.
     *
     * @return the name
     */
    String getTaskName();
}
