package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A {@link CompletableFuture} whose asynchronous actions (the <code>...Async</code> methods without an executor) run
 * in the {@link ThreadPool#DEFAULT} in the session that the supplier returns, for example the session of a job. The
 * dependent futures behave the same.
 *
 * @param <T> the result type
 */
@InternalApi
public class ThreadPoolCompletableFuture<T> extends CompletableFuture<T>
{
    /**
     * Shared with every dependent future, so all of them ask the same supplier for the session of
     * their asynchronous actions.
     */
    private final Supplier<? extends RunnableSession<?>> sessionSupplier;

    /**
     * Creates a new incomplete future.
     *
     * @param sessionSupplier supplies the session for the asynchronous actions
     */
    public ThreadPoolCompletableFuture( @Nonnull Supplier<? extends RunnableSession<?>> sessionSupplier )
    {
        this.sessionSupplier = sessionSupplier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Executor defaultExecutor()
    {
        // The supplier is asked once per task, so each task runs in the session it returns at
        // scheduling time, not at construction.
        return task -> ThreadPool.DEFAULT.startSubThread( task, sessionSupplier.get() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <U> CompletableFuture<U> newIncompleteFuture()
    {
        // Makes thenApply, thenCompose and the other dependent stages ThreadPoolCompletableFutures
        // with the same supplier.
        return new ThreadPoolCompletableFuture<>( sessionSupplier );
    }
}
