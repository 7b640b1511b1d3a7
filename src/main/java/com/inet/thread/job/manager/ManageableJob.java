/*
 * Tracks one submitted job through its life for the job manager. The on... callbacks change its
 * state, record the running Work objects, and send state-change and job-done events through one
 * static EventDispatcher that all jobs share. The result reaches callers through a
 * CompletableFuture wrapper: completing the wrapper also completes an internal tracker, and that
 * tracker hands the result or error to the callback given to setJobManagerInternal, so that
 * callback has to be set before the wrapper completes. Jobs can form a parent/sub-job tree, and a
 * job with any sub jobs reports a tenth of its weight and estimated memory.
 */
package com.inet.thread.job.manager;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.EventDispatcher;
import com.inet.thread.RunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.thread.ThreadPoolCompletableFuture;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * A manageable job is a job which the {@link JobManager} can pause and terminate.
 *
 * @param <RT> The return type of the underlying job
 * @param <JT> The underlying job itself
 */
public class ManageableJob<RT, JT extends Job<RT>> {

	/**
	 * Records how the call thread and the pause thread ended and is stored in stateOfCall and
	 * stateOfPause. callFinishedWith rejects ALREADY_FINISHED and RUNNING, and pauseFinishedWith
	 * rejects TERMINATED_BY_PAUSING and RUNNING, so each thread can end only with the values that
	 * fit it.
	 */
	public static enum ThreadState {
		/** the work returned correctly, no exception occurred */
		RETURNED,
		/** this thread was the last thread waiting for the result and it finished, but some other thread was faster */
		ALREADY_FINISHED,
		/** an exception was thrown during call */
		THREW,
		/** the work for call is currently running */
		RUNNING,
		/** the thread was terminated by the call of pause() */
		TERMINATED_BY_PAUSING,
	}

	/**
	 * Divisor used by weight() and estimatedMemory() while sub jobs exist. For example, a raw
	 * weight of 500 with one sub job reports 50. Integer division means a raw weight of 5 reports
	 * 0.
	 */
	private static final int RUNNING_TO_IDLE_FACTOR = 10;
	/**
	 * Dispatches the state change, completion and job done events of all jobs.
	 */
	private static final EventDispatcher eventDispatcher = new EventDispatcher();

	/** the job this object manages. */
	private final JT job;
	/**
	 * Random UUID drawn once in the constructor and never changed.
	 */
	private final String uuid;
	/**
	 * Kept within 0..1000 because every write goes through setWeight.
	 */
	private int weight; //raw weight, weight() reduces it if this job has sub jobs
	/**
	 * Starts as READY and is changed only through setState by the on... callbacks.
	 */
	@Nonnull private ManageableJobState state;
	private final long submitTime;
	/**
	 * -1 is the sentinel for "not started", which startTime() turns into an empty Optional.
	 * onStart overwrites it each time it runs.
	 */
	private long startTime = -1;
	/**
	 * Stays null unless the job's session is a BaseRunnableSession. When it is null, onFinish
	 * completes the future without opening a user account scope.
	 */
	private GUID userAccountID;
	private final String clientIp;
	/**
	 * Read only when the completion tracker completes, not at construction, so it may be assigned
	 * after the constructor has run.
	 */
	private JobManagerCompleteCallback<RT> jobManagerCallback;
	/**
	 * null means no pause thread is running. onPausing sets it to RUNNING, pauseFinishedWith sets
	 * the final value and onPaused clears it.
	 */
	private ThreadState stateOfPause = null;
	/**
	 * null means no call thread is running. onStart sets it to RUNNING, callFinishedWith sets the
	 * final value and onPaused clears it.
	 */
	private ThreadState stateOfCall = null;
	/** If this job was terminated or finished it will return this object if call was already finished */
	private RT resultOfCallWhilePausing;
	/** -1 means not waiting in the queue at this moment */
	private int indexInWaitingQueue = -1;
	private TerminatedBy terminatedBy;

	/** List of JobListener that should get informed, when a Job is done */
	static final List<JobDoneListener> jobDoneListeners = new CopyOnWriteArrayList<>();

	private ManageableJob<?, ?> parentJob;
	private CompletableFutureWrapper future;
	/**
	 * Changed only inside this object's synchronized methods. Whether it is empty decides the
	 * divide-by-ten in weight() and estimatedMemory().
	 */
	private List<ManageableJob<?, ?>> subJobs = new ArrayList<>();

	/**
	 * The three Work handles are stored by onStarting, onPausing and onTerminating so that
	 * hardKill can cancel whichever of them were set.
	 */
	private ThreadPool.Work<RT> mainWork;
	private ThreadPool.Work<Object> terminateWork;
	private ThreadPool.Work<Object> pauseWork;

	/**
	 * Steps run in this order: the weight is checked first, so a bad value throws before anything
	 * is registered. Then the timestamps and id are set, the future is wrapped and hooked to the
	 * callback, and the user and client address are read from the job. JobStore.add comes last,
	 * and onStarting depends on it because it looks the job up again with JobStore.get.
	 */
	ManageableJob(JT job, int defaultWeight) {
		state = ManageableJobState.READY;
		this.job = job;
		setWeight(defaultWeight);

		submitTime = System.currentTimeMillis();
		uuid = UUID.randomUUID().toString();

		// The delegate is built from a supplier of the job's session, so the
		// ThreadPoolCompletableFuture can reach that session later.
		future = new CompletableFutureWrapper(new ThreadPoolCompletableFuture<>(job::getSession));

		// The tracker completes when complete, completeExceptionally or cancel is called on the
		// wrapper. This hook then forwards the result or the error to jobManagerCallback.
		future.completionTracker.whenComplete((result, error) -> {
			jobManagerCallback.whenComplete(result, error);
		});

		RunnableSession session = job.getSession();
		// Only a BaseRunnableSession gives an account ID. Any other session type leaves
		// userAccountID null.
		if (session instanceof BaseRunnableSession) {
			userAccountID = UserManager.getInstance().getCurrentUserAccountID((BaseRunnableSession)session);
		}

		clientIp = job.clientAddress();

		JobStore.add(job);
	}

	public void setJobManagerInternal(JobManagerCompleteCallback<RT> jobManagerInternal) {
		this.jobManagerCallback = jobManagerInternal;
	}

	/**
	 * Unique id to reference the job.
	 *
	 * @return a random UUID string that identifies this job.
	 */
	public String uuid() {
		return uuid;
	}

	/**
	 * The moment, when this job was submitted for execution for the first time
	 *
	 * @return moment of submit in JUD "{@link System#currentTimeMillis()}"
	 */
	public long submitDate() {
		return submitTime;
	}

	/**
	 * @return the moment, when this job was started for the first time, or an empty optional if it wasn't yet started.
	 */
	public Optional<Long> startTime() {
		// Returns an Optional instead of -1 so callers never see the sentinel.
		return startTime == -1 ? Optional.empty() : Optional.of(startTime);
	}

	private void updateStartTime() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Modality of a job that is referred to when computing a job's consideration priority.
	 *
	 * @return Range is defined between 0 and 1000.
	 */
	public int weight() {
		// Computed from the raw field on every call, so adding or removing sub jobs changes the
		// result at once.
		return subJobs.size() > 0 ? weight / RUNNING_TO_IDLE_FACTOR : weight;
	}

	public void setWeight(int weight) {
		// Both limits are inclusive, so 0 and 1000 are accepted and -1 or 1001 throw.
		if (weight < 0) {
			throw new IllegalArgumentException("weight must not be negative");
		}
		if (weight > 1000) {
			throw new IllegalArgumentException("weight must not be greater than 1000");
		}

		this.weight = weight;
	}

	public void setTerminatedBy(TerminatedBy terminatedBy) {
		this.terminatedBy = terminatedBy;
	}

	public TerminatedBy getTerminatedBy() {
		return terminatedBy;
	}

	@Nonnull
	public ManageableJobState manageableJobState() {
		return state;
	}

	public boolean is(ManageableJobState manageableJobState) {
		// Compares with equals on the non-null state, so passing null returns false.
		return state.equals(manageableJobState);
	}

	public JT job() {
		return job;
	}

	/**
	 * Marks the call thread as RUNNING and clears the queue position. The value -1 is reported to
	 * the job as position 0. The start log carries the time the job waited between submit and
	 * start.
	 */
	public void onStart() {
		setState(ManageableJobState.STARTED);
		updateStartTime();
		stateOfCall = ThreadState.RUNNING;
		notifyWaitingPosition(-1);
		JobManagerEventLog.JobStart.log(this, System.currentTimeMillis() - submitTime);
	}

	/**
	 * Stores the main Work for hardKill and resets progress to 0. The JobStore lookup needs the
	 * registration done in the constructor.
	 */
	public void onStarting(ThreadPool.Work<RT> work) {
		this.mainWork = work;

		JobStore.get(job).getJobProgressUpdater().updateProgress(0);
		setState(ManageableJobState.STARTING);
		notifyWaitingPosition(-1);
		JobManagerEventLog.JobQueued.log(this);
	}

	/**
	 * The future is completed exceptionally on the dispatcher thread, so waiters may be released
	 * after this method returns. The done listeners receive the same error through JobInfo.
	 */
	public void onFailed(Throwable error) {
		setState(ManageableJobState.FAILED);
		eventDispatcher.dispatchEvent(() -> future.completeExceptionally(error));
		notifyWaitingPosition(-1);
		notifyJobDone(error);
		JobManagerEventLog.JobFailed.log(this, StringFunctions.getUserFriendlyErrorMessage(error));
	}

	/**
	 * Clears both thread states so that a later resume starts fresh. It reports the stored queue
	 * index, which onPausing set to -1, so this reports position 0 unless
	 * sendStatusChangeIfWaitingPositionChanged changed the index in between.
	 */
	public void onPaused() {
		setState(ManageableJobState.PAUSED);
		stateOfCall = null;
		stateOfPause = null;
		notifyWaitingPosition(indexInWaitingQueue);
		JobManagerEventLog.JobPaused.log(this);
	}

	/**
	 * Stores the pause Work for hardKill and marks the pause thread as RUNNING until
	 * pauseFinishedWith records how it ended.
	 */
	public void onPausing(ThreadPool.Work<Object> pauseWork) {
		this.pauseWork = pauseWork;

		setState(ManageableJobState.PAUSING);
		stateOfPause = ThreadState.RUNNING;
		notifyWaitingPosition(-1);
	}

	private void setState(ManageableJobState state) {
		this.state = state;
	}

	public CompletableFuture<RT> completableFuture() {
		return future;
	}

	/**
	 * The future is completed on the dispatcher, and when the job has a user account the
	 * completion runs inside that account's scope. The logged duration is measured from startTime.
	 */
	public void onFinish(RT result) {
		setState(ManageableJobState.FINISHED);
		eventDispatcher.dispatchEvent(() -> {
			/* If the job has a user, the result is completed within that user's account scope. */
			if (userAccountID != null) {
				// try-with-resources closes the scope only after complete returns, so dependents
				// that run synchronously inside complete still see the user account.
				try (UserAccountScope scope = UserAccountScope.create(userAccountID)) {
					future.complete(result);
				}
			} else {
				future.complete(result);
			}
		});
		notifyWaitingPosition(-1);
		notifyDone();
		JobManagerEventLog.JobFinished.log(this, System.currentTimeMillis() - startTime);
	}

	/**
	 * Cancels the delegate directly instead of calling the wrapper's cancel. This leaves the
	 * completion tracker untouched, so jobManagerCallback is not called from here. Done listeners
	 * are notified with no error.
	 */
	public void onTerminate() {
		setState(ManageableJobState.TERMINATED);
		eventDispatcher.dispatchEvent(() -> future.delegate.cancel(false));
		notifyWaitingPosition(-1);
		notifyDone();
	}

	/**
	 * Stores the terminate Work so hardKill can cancel it, and clears the queue position.
	 */
	public void onTerminating(ThreadPool.Work<Object> terminateWork) {
		this.terminateWork = terminateWork;

		setState(ManageableJobState.TERMINATING);
		notifyWaitingPosition(-1);
	}

	/**
	 * Same divide-by-ten rule as weight(): an estimate of 200 with sub jobs present reports 20.
	 */
	public int estimatedMemory() {
		int estimatedMemory = job.estimatedMemory();
		return subJobs.size() > 0 ? estimatedMemory / RUNNING_TO_IDLE_FACTOR : estimatedMemory;
	}

	public GUID userAccountID() {
		return userAccountID;
	}

	public String getClientIp() {
		return clientIp;
	}

	public ThreadState stateOfCall() {
		return stateOfCall;
	}

	public ThreadState stateOfPause() {
		return stateOfPause;
	}

	/**
	 * Records how the call thread ended. Only RETURNED, THREW or TERMINATED_BY_PAUSING are
	 * accepted, and null is also let through.
	 */
	public void callFinishedWith(ThreadState state) {
		if (state == ThreadState.ALREADY_FINISHED) {
			throw new IllegalArgumentException("Call cannot end with ALREADY_FINISHED");
		}
		if (state == ThreadState.RUNNING) {
			throw new IllegalArgumentException("RUNNING is not finished");
		}
		stateOfCall = state;
	}

	/**
	 * Records how the pause thread ended. Only RETURNED, ALREADY_FINISHED or THREW are accepted,
	 * and null is also let through.
	 */
	public void pauseFinishedWith(ThreadState state) {
		if (state == ThreadState.TERMINATED_BY_PAUSING) {
			throw new IllegalArgumentException("Pause cannot end with TERMINATED_BY_PAUSE");
		}
		if (state == ThreadState.RUNNING) {
			throw new IllegalArgumentException("RUNNING is not finished");
		}
		stateOfPause = state;
	}

	public RT getResultOfCallWhilePausing() {
		return resultOfCallWhilePausing;
	}

	public void setResultOfCallWhilePausing(RT resultOfCallWhilePausing) {
		this.resultOfCallWhilePausing = resultOfCallWhilePausing;
	}

	/**
	 * Sends an event only when the index differs from the stored one, so repeated queue scans with
	 * an unchanged position produce no duplicate events.
	 */
	public void sendStatusChangeIfWaitingPositionChanged(int indexInWaitingQueue) {
		if (indexInWaitingQueue != this.indexInWaitingQueue) {
			notifyWaitingPosition(indexInWaitingQueue);
		}
	}

	/**
	 * The index is stored at once, while the event runs later on the dispatcher. The state is
	 * copied into a local first so that the event reports the state at the time of the call, even
	 * if another transition happens before it runs.
	 */
	private void notifyWaitingPosition(int waitingPosition) {
		this.indexInWaitingQueue = waitingPosition;
		ManageableJobState state = this.state;
		eventDispatcher.dispatchEvent(() -> {
			try {
				if (JobManager.LOGGER.isDebug())
					JobManager.LOGGER.debug(String.format("State for %s is %s (%d)", job.name(), state.toString(), (waitingPosition + 1)));
				// The position is passed to the job 1-based, so index 0 becomes 1 and -1 (not
				// waiting) becomes 0.
				job.jobStateChanged(state, waitingPosition + 1);
			} catch (Throwable e) {
				JobManager.LOGGER.error("Job StatusChangeListener threw exception:");
				JobManager.LOGGER.error(e);
			}
		});
	}

	private void notifyDone() {
		notifyJobDone(null);
	}

	private void notifyJobDone(Throwable error) {
		// JobInfo is built now, on the calling thread, so listeners see the job as it was at this
		// transition rather than when the event runs.
		JobInfo info = JobInfo.from(this, error);
		eventDispatcher.dispatchEvent(() -> {
			for (JobDoneListener listener : jobDoneListeners) {
				try {
					listener.jobDone(info);
				} catch (Throwable T) {
					JobManager.LOGGER.error("JobDoneListener threw exception:");
					JobManager.LOGGER.error(T);
				}
			}
		});
	}

	public ManageableJob<?, ?> getParentJob() {
		return parentJob;
	}

	/**
	 * Works together with addSubJob. Setting parent p calls p.addSubJob(this), which calls
	 * setParentJob(p) again. On that second call p already equals parentJob, so isNew is false and
	 * the recursion stops after one round.
	 */
	public void setParentJob(@Nonnull ManageableJob<?, ?> parent) {
		boolean isNew = parent != parentJob;
		parentJob = parent;
		if (isNew) {
			parent.addSubJob(this);
		}
	}

	private synchronized void addSubJob(@Nonnull ManageableJob<?, ?> job) {
		// The contains check keeps a job from being listed twice, because addSubJob runs again on
		// each new parent assignment.
		if (!subJobs.contains(job)) {
			subJobs.add(job);
		}
		job.setParentJob(this);
	}

	public synchronized void removeSubJob(@Nonnull ManageableJob<?, ?> job) {
		subJobs.remove(job);
	}

	public boolean hasSubJobs() {
		return subJobs.size() > 0;
	}

	@Nonnull
	public synchronized List<ManageableJob<?, ?>> getSubJobs() {
		// Returns a copy made under the lock, so callers can iterate while sub jobs are added or
		// removed.
		return new ArrayList<>(subJobs);
	}

	/**
	 * Each Work is cancelled on its own. When a cancel returns false only a warning is logged and
	 * the next Work is still tried. Works that were never recorded are skipped.
	 */
	public void hardKill() {
		/* Kill Work associated with this job */
		if ((mainWork != null) && !mainWork.cancel()) {
			JobManager.LOGGER.warn("[Hard Kill] Cannot stop Main-Thread of " + job().name());
		}
		if ((pauseWork != null) && !pauseWork.cancel()) {
			JobManager.LOGGER.warn("[Hard Kill] Cannot stop Pause-Thread of " + job().name());
		}
		if ((terminateWork != null) && !terminateWork.cancel()) {
			JobManager.LOGGER.warn("[Hard Kill] Cannot stop Terminate-Thread of " + job().name());
		}
	}

	/**
	 * All calls to this future are redirected to the delegate, except "cancel", which only cancels the completion
	 * tracker. Completing this future also completes the completion tracker.
	 */
	private class CompletableFutureWrapper extends CompletableFuture<RT> {

		/**
		 * The initializer's future is replaced at once by the constructor argument.
		 */
		private CompletableFuture<RT> delegate = new CompletableFuture<>();
		/**
		 * Internal future that only this class completes. Its completion drives jobManagerCallback
		 * through the hook set up in the ManageableJob constructor.
		 */
		private CompletableFuture<RT> completionTracker = new CompletableFuture<>();

		private CompletableFutureWrapper(CompletableFuture<RT> delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean isDone() {
			return delegate.isDone();
		}

		@Override
		public RT get() throws InterruptedException, ExecutionException {
			return delegate.get();
		}

		@Override
		public RT get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return delegate.get(timeout, unit);
		}

		@Override
		public RT join() {
			return delegate.join();
		}

		@Override
		public RT getNow(RT valueIfAbsent) {
			return delegate.getNow(valueIfAbsent);
		}

		@Override
		public boolean complete(RT value) {
			// The tracker is completed first, so the jobManagerCallback hook registered on it runs
			// before the delegate completes and before any of the delegate's dependents run.
			completionTracker.complete(value);

			return delegate.complete(value);
		}

		@Override
		public boolean completeExceptionally(Throwable ex) {
			// Same order as complete: the tracker and its callback see the error before the
			// delegate's dependents do.
			completionTracker.completeExceptionally(ex);

			return delegate.completeExceptionally(ex);
		}

		@Override
		public <U> CompletableFuture<U> thenApply(Function<? super RT, ? extends U> fn) {
			// This and the other chaining methods return the delegate's stages, so dependents are
			// attached to the delegate, never to the wrapper or to the tracker.
			return delegate.thenApply(fn);
		}

		@Override
		public <U> CompletableFuture<U> thenApplyAsync(Function<? super RT, ? extends U> fn) {
			return delegate.thenApplyAsync(fn);
		}

		@Override
		public <U> CompletableFuture<U> thenApplyAsync(Function<? super RT, ? extends U> fn, Executor executor) {
			return delegate.thenApplyAsync(fn, executor);
		}

		@Override
		public CompletableFuture<Void> thenAccept(Consumer<? super RT> action) {
			return delegate.thenAccept(action);
		}

		@Override
		public CompletableFuture<Void> thenAcceptAsync(Consumer<? super RT> action) {
			return delegate.thenAcceptAsync(action);
		}

		@Override
		public CompletableFuture<Void> thenAcceptAsync(Consumer<? super RT> action, Executor executor) {
			return delegate.thenAcceptAsync(action, executor);
		}

		@Override
		public CompletableFuture<Void> thenRun(Runnable action) {
			return delegate.thenRun(action);
		}

		@Override
		public CompletableFuture<Void> thenRunAsync(Runnable action) {
			return delegate.thenRunAsync(action);
		}

		@Override
		public CompletableFuture<Void> thenRunAsync(Runnable action, Executor executor) {
			return delegate.thenRunAsync(action, executor);
		}

		@Override
		public <U, V> CompletableFuture<V> thenCombine(CompletionStage<? extends U> other, BiFunction<? super RT, ? super U, ? extends V> fn) {
			return delegate.thenCombine(other, fn);
		}

		@Override
		public <U, V> CompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super RT, ? super U, ? extends V> fn) {
			return delegate.thenCombineAsync(other, fn);
		}

		@Override
		public <U, V> CompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super RT, ? super U, ? extends V> fn, Executor executor) {
			return delegate.thenCombineAsync(other, fn, executor);
		}

		@Override
		public <U> CompletableFuture<Void> thenAcceptBoth(CompletionStage<? extends U> other, BiConsumer<? super RT, ? super U> action) {
			return delegate.thenAcceptBoth(other, action);
		}

		@Override
		public <U> CompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super RT, ? super U> action) {
			return delegate.thenAcceptBothAsync(other, action);
		}

		@Override
		public <U> CompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super RT, ? super U> action, Executor executor) {
			return delegate.thenAcceptBothAsync(other, action, executor);
		}

		@Override
		public CompletableFuture<Void> runAfterBoth(CompletionStage<?> other, Runnable action) {
			return delegate.runAfterBoth(other, action);
		}

		@Override
		public CompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action) {
			return delegate.runAfterBothAsync(other, action);
		}

		@Override
		public CompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action, Executor executor) {
			return delegate.runAfterBothAsync(other, action, executor);
		}

		@Override
		public <U> CompletableFuture<U> applyToEither(CompletionStage<? extends RT> other, Function<? super RT, U> fn) {
			return delegate.applyToEither(other, fn);
		}

		@Override
		public <U> CompletableFuture<U> applyToEitherAsync(CompletionStage<? extends RT> other, Function<? super RT, U> fn) {
			return delegate.applyToEitherAsync(other, fn);
		}

		@Override
		public <U> CompletableFuture<U> applyToEitherAsync(CompletionStage<? extends RT> other, Function<? super RT, U> fn, Executor executor) {
			return delegate.applyToEitherAsync(other, fn, executor);
		}

		@Override
		public CompletableFuture<Void> acceptEither(CompletionStage<? extends RT> other, Consumer<? super RT> action) {
			return delegate.acceptEither(other, action);
		}

		@Override
		public CompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends RT> other, Consumer<? super RT> action) {
			return delegate.acceptEitherAsync(other, action);
		}

		@Override
		public CompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends RT> other, Consumer<? super RT> action, Executor executor) {
			return delegate.acceptEitherAsync(other, action, executor);
		}

		@Override
		public CompletableFuture<Void> runAfterEither(CompletionStage<?> other, Runnable action) {
			return delegate.runAfterEither(other, action);
		}

		@Override
		public CompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action) {
			return delegate.runAfterEitherAsync(other, action);
		}

		@Override
		public CompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action, Executor executor) {
			return delegate.runAfterEitherAsync(other, action, executor);
		}

		@Override
		public <U> CompletableFuture<U> thenCompose(Function<? super RT, ? extends CompletionStage<U>> fn) {
			return delegate.thenCompose(fn);
		}

		@Override
		public <U> CompletableFuture<U> thenComposeAsync(Function<? super RT, ? extends CompletionStage<U>> fn) {
			return delegate.thenComposeAsync(fn);
		}

		@Override
		public <U> CompletableFuture<U> thenComposeAsync(Function<? super RT, ? extends CompletionStage<U>> fn, Executor executor) {
			return delegate.thenComposeAsync(fn, executor);
		}

		@Override
		public CompletableFuture<RT> whenComplete(BiConsumer<? super RT, ? super Throwable> action) {
			return delegate.whenComplete(action);
		}

		@Override
		public CompletableFuture<RT> whenCompleteAsync(BiConsumer<? super RT, ? super Throwable> action) {
			return delegate.whenCompleteAsync(action);
		}

		@Override
		public CompletableFuture<RT> whenCompleteAsync(BiConsumer<? super RT, ? super Throwable> action, Executor executor) {
			return delegate.whenCompleteAsync(action, executor);
		}

		@Override
		public <U> CompletableFuture<U> handle(BiFunction<? super RT, Throwable, ? extends U> fn) {
			return delegate.handle(fn);
		}

		@Override
		public <U> CompletableFuture<U> handleAsync(BiFunction<? super RT, Throwable, ? extends U> fn) {
			return delegate.handleAsync(fn);
		}

		@Override
		public <U> CompletableFuture<U> handleAsync(BiFunction<? super RT, Throwable, ? extends U> fn, Executor executor) {
			return delegate.handleAsync(fn, executor);
		}

		@Override
		public CompletableFuture<RT> toCompletableFuture() {
			return delegate.toCompletableFuture();
		}

		@Override
		public CompletableFuture<RT> exceptionally(Function<Throwable, ? extends RT> fn) {
			return delegate.exceptionally(fn);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Only the tracker is cancelled, through the outer field that points to this same
			// wrapper. The callback receives a CancellationException, while the delegate stays
			// uncompleted and any waiters keep waiting. The method returns true on every call.
			future.completionTracker.cancel(true);
			return true;
		}

		@Override
		public boolean isCancelled() {
			// Reports the delegate, so after the wrapper's own cancel this still returns false
			// unless onTerminate cancelled the delegate.
			return delegate.isCancelled();
		}

		@Override
		public boolean isCompletedExceptionally() {
			return delegate.isCompletedExceptionally();
		}

		@Override
		public void obtrudeValue(RT value) {
			// Obtruding changes only the delegate and never touches the tracker, so
			// jobManagerCallback is not told about forced values.
			delegate.obtrudeValue(value);
		}

		@Override
		public void obtrudeException(Throwable ex) {
			delegate.obtrudeException(ex);
		}

		@Override
		public int getNumberOfDependents() {
			return delegate.getNumberOfDependents();
		}

		@Override
		public String toString() {
			// The prefix marks the wrapper in logs while still showing the delegate's completion
			// state.
			return "Wrapper of :" + delegate.toString();
		}
	}
}
