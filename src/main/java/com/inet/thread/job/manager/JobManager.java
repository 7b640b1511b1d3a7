package com.inet.thread.job.manager;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ErrorCodeObject;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.NamedTask;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.thread.ThreadPool;
import com.inet.thread.job.AlreadyFinishedException;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.PausableJob;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.TerminatedByPausing;
import com.inet.thread.job.manager.queue.ManageableJobQueue;
import com.inet.thread.job.manager.queue.TakeOnePerUserQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs submitted jobs on the thread pool and moves each job between runningJobs, pausedJobs and
 * jobQueue. Starting depends on weight and memory. Changes to these collections are made while
 * holding the monitor of this manager.
 */
public class JobManager {
  
  public static final Logger LOGGER = LogManager.getLogger("JobManager");
  
  /**
   * Time until the next long running job was paused.
   */
  static final ConfigValue<Integer> timeUntilNextJobPaused = new ConfigValue<Integer>(ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED) {
    // A negative configured value falls back to 5000 ms between two pauses; 0 allows a pause on
    // every low memory event.
    public Integer valueOrDefault() {
      Integer timeUntilNextJobPasused = super.get();
      if (timeUntilNextJobPasused < 0) {
        timeUntilNextJobPasused = 5000;
      }
      return timeUntilNextJobPasused;
    }

    // Routed through valueOrDefault so every reader gets the corrected value.
    @Override
    public Integer get() {
      return valueOrDefault();
    }
  };
  
  /**
   * Maximal parallel running jobs per server instance.
   */
  public static final ConfigValue<Integer> THREAD_POOL_MAX_SIZE = new ConfigValue<Integer>(ConfigKey.JOB_CONCURRENT_TASKS) {
    public Integer valueOrDefault() {
      Integer concurrentTasks = super.get();
      // Values below 1 are replaced by the application's default number of jobs, at least 1, and
      // that value is written back to the config.
      if (concurrentTasks < 1) {

        // use default value here
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        if (pluginManager.getState() == ServerPluginManager.ServerPluginManagerState.INIT) {
          ApplicationDescription applicationDescription = pluginManager.getSingleInstance(ApplicationDescription.class);
          concurrentTasks = Integer.valueOf(applicationDescription.getDefaultNumberOfJobs());
          if (concurrentTasks < 1) {
            concurrentTasks = 1;
          }
          super.setValue(concurrentTasks.toString());
        } else {
          // Outside the INIT state nothing is written back and 1 is used.
          concurrentTasks = 1; // avoid exception before config is loaded 
        }
      }
      return concurrentTasks;
    }
    
    @Override
    public Integer get() {
      return valueOrDefault();
    }
  };
  
  /**
   * The weight all running jobs share. Each job gets MAX_WEIGHT / pool size, e.g. 1000 / 3 = 333,
   * so three such jobs sum to 999 and a fourth does not fit.
   */
  public static final int MAX_WEIGHT = 1000;

  private final List<ManageableJob<?, ?>> runningJobs; // stores the currently running jobs
  private List<ManageableJob<?, ?>> pausedJobs = new ArrayList<>(); // stores the paused jobs 

  private ManageableJobQueue jobQueue; // Stores the waiting jobs

  private ThreadPool threadPool = ThreadPool.DEFAULT; // the threadpool for the jobs

  private long lastPauseTime = 0L; // last time a long running job has been paused

  private MemoryObsFinalizer memoryObserver;

  private boolean stopped;

  /**
   * Creates a new JobManager.
   */
  JobManager() {
    runningJobs = new ArrayList<>(5);
    // The queue only gets a read-only view of the running jobs, so it sees them as they change but
    // cannot modify them.
    jobQueue = new TakeOnePerUserQueue(Collections.unmodifiableList(runningJobs));
    
    memoryObserver = createMemoryObserver(new MemoryObserverListener() {
      @Override
      public void onLowMemory() {
        logMemoryState(MemoryObsFinalizer.MemoryState.LOW);
        pauseLongRunningJob();
      }

      @Override
      public void onGoodMemory() {
        logMemoryState(MemoryObsFinalizer.MemoryState.GOOD);
        startPendingJobs(null);
      }

      @Override
      public long memoryUsedByCache() {
        List<ManageableJob<?, ?>> copiedJobs;
        // Copied under the lock so the memory sizes are summed without holding it.
        synchronized (JobManager.this) {
          copiedJobs = new ArrayList<>(runningJobs);
        }
        return copiedJobs.stream().mapToLong(job -> job.job().memorySize()).sum();
      }
    });
  }

  private void logMemoryState(MemoryObsFinalizer.MemoryState memoryState) {
    if (LOGGER.isInfo()) {
      LOGGER.debug("Memory State is " + memoryState);
      LOGGER.info(String.format("Running jobs %d, waiting=%d", runningJobs.size(), jobQueue.size()));
    }
  }

  private void checkNotStopped() {
    if (stopped) {
      throw new IllegalStateException("This JobManager was stopped.");
    }
  }

  /**
   * Submits a job for execution and return a CompletableFuture representing the job.
   *
   * @param job user job
   * @param <RT> result type
   * @return future for the result
   */
  public synchronized <RT> CompletableFuture<RT> submitJob(Job<RT> job) {
    checkNotStopped();
    return registerJob(createManageableJob(job)).getFuture();
  }
  
  /**
   * Submits a job for execution and return a JobSubmitData representing the job.
   *
   * @param job user job
   * @param <RT> result type
   * @return the uuid and the future for the result
   */
  public synchronized <RT> JobSubmitData<RT> submitManagedJob(Job<RT> job) {
    checkNotStopped();
    return registerJob(createManageableJob(job));
  }

  private <RT> ManageableJob<RT, ?> createManageableJob(Job<RT> job) {
    ManageableJob<RT, ?> manageableJob;
    if (job instanceof PausableJob) {
      // The weight is fixed from the pool size at creation; later only pauseLongRunningJob
      // rewrites it.
      manageableJob = new PausableManageableJob((PausableJob<?>) job, weightPerJob(THREAD_POOL_MAX_SIZE.get()));
    } else {
      manageableJob = new ManageableJob<RT, Job<RT>>(job, weightPerJob(THREAD_POOL_MAX_SIZE.get()));
    }
    return manageableJob;
  }
  
  /**
   * Submits a job for termination.
   * 
   * @param jobUUID the job uuid
   */
  public synchronized void terminateJob(String jobUUID) {
    checkNotStopped();
    terminateJobBy(jobUUID, TerminatedBy.byAdmin());
  }
  
  synchronized void terminateJobBy(String jobUUID, TerminatedBy terminatedBy) {
    // An unknown uuid is ignored.
    Optional<ManageableJob<?, ?>> job = findJob(jobUUID);
    
    job.ifPresent((j) -> terminateRunningJob(j, terminatedBy));
  }

  private synchronized <RT> JobSubmitData<RT> registerJob(ManageableJob<RT, ?> job) {
    LOGGER.debug("Submitted job " + job.job().name());
    // The future may be completed from outside; this callback brings the manager's bookkeeping in
    // line.
    job.setJobManagerInternal(new JobManagerCompleteCallback<RT>() {

      @SuppressWarnings("synthetic-access")
      @Override
      public void whenComplete(RT result, Throwable ex) {
        synchronized (JobManager.this) {
          // Cancelling a job that is not yet done terminates it as a client termination. The case
          // falls through to return, so a cancellation never reaches failJob or finishJob.
          if (ex instanceof CancellationException) {
            // if job is already registered this will be removed from runningJobs
            switch (job.manageableJobState()) {
              case READY:
              case WAITING:
              case STARTED:
              case STARTING:
              case PAUSED:
              case PAUSING:
                terminateRunningJob(job, TerminatedBy.byClient());
              default:
                return;
            }
          }
          // The state checks keep a completion made by the manager itself from being counted
          // twice.
          if (ex != null && !job.is(ManageableJobState.FAILED)) {
            LOGGER.warn(String.format("Job %s was completedExceptionally from outside JobManager. JobManager will count the Job as FAILED.", job.job().name()));
            failJob(job, ex);
          }
          if (result != null && !job.is(ManageableJobState.FINISHED)) {
            LOGGER.warn(String.format("Job %s was completed from outside JobManager. JobManager will count the job as FINISHED", job.job().name()));
            finishJob(job, result);
          }
        }
      }
    });

    // Order matters: the job must be queued before attachToParentJob, which may start it at once;
    // startPendingJobs then starts whatever else fits.
    jobQueue.add(job);

    attachToParentJob(job);

    startPendingJobs(null);
    sendWaitingPositions(false);
    return new JobSubmitData<RT>(job.uuid(), job.completableFuture());
  }

  private synchronized void attachToParentJob(ManageableJob<?, ?> job) {
    LOGGER.debug("[Sub] Job Session is " + job.job().getSession());
    // Only a thread that has a session can belong to a running parent job.
    if (!SessionLocator.exists()) {

      // When the manager is not used by a job thread, then everything should be fine
      LOGGER.debug("[Sub] has no Session");
      return;
    }

    // Collect all parent session
    Collection<RunnableSession<?>> parentSessions = threadPool.getParentSessionsForCurrentThread();

    // Try to find a running job with one of these sessions
    for (RunnableSession<?> parentSession : parentSessions) {
      // Sessions are compared by identity; the first parent session owned by a running job wins.
      Optional<ManageableJob<?, ?>> foundParentJob = runningJobs.stream().filter(j -> j.job().getSession() == parentSession).findFirst();
      if (foundParentJob.isPresent()) {
        // We found the parent job
        job.setParentJob((foundParentJob.get()));
        break;
      }
    }

    if (job.getParentJob() != null) {
      if (canStartSubJob(job)) {
        LOGGER.debug(String.format("Start Job %s now because is a sub job of %s", job.job().name(), job.getParentJob().job().name()));
        // A sub job is started here without the weight and memory checks of canStartJob.
        startJob(job);
      }
    } else {
      // We could not find a parent job for this job.
      LOGGER.debug("[Sub] does not match a running job's session");
    }

  }

  private synchronized boolean canStartSubJob(@Nonnull ManageableJob<?, ?> job) {
    if (job.getParentJob() == null) {
      LOGGER.debug("[Sub] [Start] has no parent job");
      return false;
    }

    List<ManageableJob<?, ?>> subJobs = job.getParentJob().getSubJobs();
    if (subJobs.isEmpty()) {
      // This should never occur. It is an inconsistent state!
      // We'll start this job in order to not block the whole system.
      LOGGER.warn("Inconsistent job hierarchy: " + job + " is a child process of " + job.getParentJob() + " but is not registered a in it's list of children");
      // Starting the job here keeps it from waiting for a parent that does not list it.
      return true;
    }

    ManageableJob firstJob = subJobs.get(0);
    // Sub jobs of one parent run one at a time in list order: the first starts at once, any other
    // only when no sibling is running.
    if (firstJob == job) {
      // first job can start immediately
      LOGGER.debug("[Sub] [Start] is first job");
      return true;
    } else {
      // search for first job that does not finish yet
      for (ManageableJob j : subJobs) {
        if (runningJobs.contains(j)) {
          LOGGER.debug("[Sub] [Start] already running");
          return false; 
        }
      }
      return true;
    }
  }

  /**
   * Called when the Job is finished with an error or finished.
   */
  private synchronized void startPendingJobs(ManageableJob<?, ?> finishedJob) {
    try {
      // When a sub job ends, the next sibling starts if none is running, again without
      // canStartJob.
      if (finishedJob != null && finishedJob.getParentJob() != null) {

        // Select the nextSubprocess. So remove the finishedJob from the parent and use the next child
        ManageableJob<?, ?> parentJob = finishedJob.getParentJob();
        parentJob.removeSubJob(finishedJob);
        List<ManageableJob<?, ?>> subJobs = parentJob.getSubJobs();
        if (!subJobs.isEmpty()) {
          boolean found = false;
          for (ManageableJob<?, ?> j : subJobs) {
            if (runningJobs.contains(j)) {
              found = true;
            }
          }
          if (!found) {
            ManageableJob<?, ?> nextJob = subJobs.get(0);
            startJob(nextJob);
          }
        }
      }

      // While memory is not GOOD nothing else starts unless nothing runs; onGoodMemory calls this
      // again later.
      if (memoryObserver.memoryState() != MemoryObsFinalizer.MemoryState.GOOD && !runningJobs.isEmpty()) {
        System.gc();
        return;
      }

      // Read once, and each started job's estimate is subtracted. E.g. 800 MB free and a first job
      // estimated at 300 MB leave 500 MB for the next check.
      long freeMemoryAtStartup = memoryObserver.freeMemory();

      ManageableJob<?, ?> nextJob;
      // startJob removes the job from the queue or paused list, so the loop ends only when nothing
      // waits or canStartJob refuses.
      while ((nextJob = peekNextJob()) != null) {
        if (!canStartJob(nextJob, freeMemoryAtStartup)) {
          return;
        }
        startJob(nextJob);
        freeMemoryAtStartup -= nextJob.estimatedMemory();
      }

    } catch (Throwable t) {
      LOGGER.fatal("Cannot Start new Jobs");
      LOGGER.fatal(t);
    }
  }

  /**
   * Returns the next job from the paused jobs and waiting jobs and takes the most priority.
   * 
   * @return the next job
   */
  private synchronized ManageableJob<?, ?> peekNextJob() {
    // paused job should always have more priority than waiting jobs
    if (!pausedJobs.isEmpty()) {
      // Paused jobs are inserted at index 0, so the most recently paused one continues first.
      return pausedJobs.get(0);
    }
    return jobQueue.getNextWaitingJobToExecute();
  }

  /**
   * Send the waiting position to the waiting jobs.
   * 
   * @param skipFirst <tt>true</tt>, when the first positioins is skipped because this jobs is starting now
   */
  private synchronized void sendWaitingPositions(boolean skipFirst) {
    // Positions count from 0; with skipFirst the job at position 0 gets no update.
    int pos = -1;
    for (ManageableJob<?, ?> job : jobQueue) {
      pos++;
      if (skipFirst && pos == 0) {
        continue;
      }
      job.sendStatusChangeIfWaitingPositionChanged(pos);
    }
  }

  private synchronized boolean canStartJob(ManageableJob<?, ?> nextJob, long freeMemoryAtStartup) {

    // up to now only job without sub-job are counted
    if (runningJobs.size() >= THREAD_POOL_MAX_SIZE.get()) {
      if (runningJobs.stream().filter(j -> isRunnableNow(j)).count() >= THREAD_POOL_MAX_SIZE.get()) {
        return false;
      }
    }

    LOGGER.debug("Check if can START: " + nextJob.job().name());

    // A job whose pause has not completed cannot be started again yet.
    if (nextJob.manageableJobState() == ManageableJobState.PAUSING) {
      LOGGER.debug("Cannot START: Job's State is Pausing");
      return false;
    }

    // With nothing running any job starts regardless of weight and memory.
    if (runningJobs.isEmpty()) {
      return true;
    }
    
    // after this line there is at least one job running so the memory state should be good
    if (memoryObserver.memoryState() != MemoryObsFinalizer.MemoryState.GOOD) {
      LOGGER.debug("Cannot START: State is not GOOD");
      return false;
    }
    
    int weightSum = runningJobs.stream().mapToInt(ManageableJob::weight).sum();
    
    int jobWeight = nextJob.weight();
    // E.g. three jobs of 333 leave 1000 - 999 = 1, too little for another 333.
    if (MAX_WEIGHT - weightSum < jobWeight) {
      LOGGER.debug(String.format("Cannot START: job has weight %d, which is too much", jobWeight));
      return false;
    }

    // The estimate must fit into the free memory above the low memory threshold.
    if (freeMemoryAtStartup - MemoryObsFinalizer.MEM_LOW_THRESHOLD < nextJob.estimatedMemory()) {
      LOGGER.debug(String.format("Cannot START: job requires %d MB", nextJob.estimatedMemory()));
      return false;
    }

    long memoryOfRunningJobs = runningJobs.stream().mapToInt(ManageableJob::estimatedMemory).sum();
    // Also checks against the maximum memory minus the estimates of all running jobs, independent
    // of what they use now.
    if ((memoryObserver.maxMemory() - MemoryObsFinalizer.MEM_LOW_THRESHOLD) - memoryOfRunningJobs < nextJob.estimatedMemory()) {
      LOGGER.debug(String.format("Cannot START: job requires %d MB, which we do not have considering estimations of running jobs", nextJob.estimatedMemory()));
      return false;
    }
    return true;
  }

  /**
   * Check is a job is runnable. A job is only runnable when it is running and none of its sub jobs is running. This helps to determine if a new job should be started.
   * 
   * @param job to check
   * @return <code>true</code> when runnable
   */
  private synchronized boolean isRunnableNow(@Nonnull ManageableJob<?, ?> job) {
    if (!runningJobs.contains(job)) {
      return false;
    }
    List<ManageableJob<?, ?>> subJobs = job.getSubJobs();
    if (subJobs.isEmpty()) {
      return true;
    }
    for (ManageableJob s : subJobs) {
      if (runningJobs.contains(s)) {
        return false;
      }
    }
    return true;
  }

  private synchronized <RT> void startJob(ManageableJob<RT, ?> job) {
    LOGGER.info(String.format("Starting job %s.", job.job().name()));
    RunnableSession<?> session = job.job().getSession();

    ThreadPool.Work work;
    if (job.getParentJob() != null) {
      // A sub job's thread is started with the parent job's session as well.
      work = threadPool.startSubThread(new JobRunner<RT>(job), session, job.getParentJob().job().getSession());
    } else {
      work = threadPool.startMainThread(new JobRunner<RT>(job), session, null);
    }

    // The lists change only after the thread was requested, all under the lock, so the runner's
    // synchronized blocks see the job as running.
    runningJobs.add(job);
    jobQueue.remove(job);
    pausedJobs.remove(job);
    sendWaitingPositions(false);

    job.onStarting(work);
  }
  
  private synchronized void terminateRunningJob(ManageableJob<?, ?> job, TerminatedBy terminatedBy) {
    LOGGER.info("Terminate the job " + job.job().name() + " by "+terminatedBy.getType());
    
    // Its possible that a client calls terminate on a job that is not jet registered as a running job
    // therefore we are moving the job to the running jobs
    if (!runningJobs.contains(job)) {
      // remove from non runningList
      jobQueue.remove(job);
      pausedJobs.remove(job);
      runningJobs.add(job);
      // renumbering the indexes
      sendWaitingPositions(false);
    }
    
    ThreadPool.Work work = null;
    // Set before the state switch so the runner or pauser thread that later finds TERMINATING can
    // read the reason.
    job.setTerminatedBy(terminatedBy);
    
    switch (job.manageableJobState()) {
      case FAILED:
      case FINISHED:
      case TERMINATED:
      case TERMINATING:
        return;
      // No thread here: the runner finds TERMINATING after prepare and terminates the job itself.
      case STARTING:
        break;
      case READY:
      case WAITING:
      case STARTED:
      case PAUSED:
      case PAUSING:
        if (job.manageableJobState() == ManageableJobState.PAUSING) {
          // The pauser's finally block terminates the job once pause returns.
          if (job.stateOfPause() == ManageableJob.ThreadState.RUNNING) {
            // the pause is still running, the pauser thread terminates the job when it ends
            break;
          }
        }
        // Terminating runs in its own thread, so job.terminate is called without holding the
        // manager's lock.
        work = ThreadPool.DEFAULT.startSubThread(() -> {
          Thread.currentThread().setName("Terminate Thread for " + job.job().name());
          doTerminate(job);
          startPendingJobs(job);
        }, job.job().getSession());
        break;
      default:
        return;
    }
    job.onTerminating(work);
  }

  private void doTerminate(ManageableJob<?, ?> job) {
    try {
      // The finally block removes and marks the job even if terminate throws.
      job.job().terminate(job.getTerminatedBy());
    } finally {
      synchronized (this) {
        runningJobs.remove(job);
        LOGGER.info("Job terminated " + job.job().name());
        job.onTerminate();
      }
    }
  }
  
  private int weightPerJob(int instanceNumber) {
    // Integer division; callers pass at least 1.
    return MAX_WEIGHT / instanceNumber;
  }
  
  private synchronized <RT> void finishJob(ManageableJob<RT, ?> job, RT res) {
    LOGGER.info("Job finished " + job.job().name());
    runningJobs.remove(job);
    jobQueue.remove(job);
    pausedJobs.remove(job);
    job.onFinish(res);
    // Waiting positions are sent after the next jobs started, so started jobs are no longer
    // counted.
    startPendingJobs(job);

    sendWaitingPositions(false);
  }

  private synchronized void failJob(ManageableJob<?, ?> job, Throwable t) {
    LOGGER.error(ErrorCodeObject.create(String.format("Job failed %s: %s : %s", job.job().name(), t.getClass().getName(), t.getMessage()), t));
    LOGGER.error(t);

    runningJobs.remove(job);
    jobQueue.remove(job);
    pausedJobs.remove(job);

    job.onFailed(t);

    startPendingJobs(job);
    sendWaitingPositions(false);
  }
  
  private synchronized void pauseLongRunningJob() {
    long currentTimeMillis = System.currentTimeMillis();

    // At most one pause per configured interval, 5000 ms by default.
    boolean pauseRunningJob = currentTimeMillis - lastPauseTime >= timeUntilNextJobPaused.get();

    // A single running job is never paused.
    if (pauseRunningJob && runningJobs.size() > 1) {
      // Searches from the most recently started job. Only top level pausable jobs qualify; a
      // starting or terminating one ends this attempt without updating lastPauseTime, so the next
      // low memory event tries again.
      for (int i = runningJobs.size() - 1; i >= 0; i--) {
        ManageableJob<?, ?> job = runningJobs.get(i);
        if (job instanceof PausableManageableJob && job.getParentJob() == null) {
          if (job.is(ManageableJobState.STARTING)) {
            LOGGER.debug("Pause the job later because is still starting: " + job.job().name());
            return;
          }
          if (job.is(ManageableJobState.TERMINATING)) {
            LOGGER.debug("Pause the job later because is already terminating: " + job.job().name());
            return;
          }
        
          // Weights are spread over one job fewer, e.g. 3 running jobs get 1000 / 2 = 500 each, so
          // fewer jobs start after the pause.
          int weightPerJob = weightPerJob(runningJobs.size() - 1);
          runningJobs.stream().forEach(j -> j.setWeight(weightPerJob));
          pauseJob((PausableManageableJob<?>) job);
          lastPauseTime = currentTimeMillis;
          return;
        }
      }
    }
  }
  
  private synchronized <RT> void pauseJob(PausableManageableJob<RT> job) {
    
    LOGGER.info("Pause the job " + job.job().name());
    // pause() blocks until the job is paused and can race with call() returning; the ThreadState
    // each side records decides the outcome.
    ThreadPool.Work startPause = ThreadPool.DEFAULT.startSubThread(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("Pauser Thread for " + ((PausableJob<?>)job.job()).name());
        try {
          ((PausableJob<?>) job.job()).pause();

          synchronized (JobManager.this) {
            job.pauseFinishedWith(ManageableJob.ThreadState.RETURNED);

            // Check if the client already requested termination
            if (!job.is(ManageableJobState.TERMINATING) || !job.is(ManageableJobState.TERMINATING)) {
              // the job is paused

              if (job.stateOfCall() != ManageableJob.ThreadState.RUNNING) {
                // if the call method has been already returned or called, when pause has been already called, then we mark the job paused
                markJobPaused(job);
              }

              // The pause has freed a slot, so waiting jobs may start.
              startPendingJobs(null);
            }
          }
        } catch (AlreadyFinishedException t1) {
          // The call has already reached the end of the call method and returned, so we can mark the job as finished
          synchronized (JobManager.this) {
            // The call method may currently run
            job.pauseFinishedWith(ManageableJob.ThreadState.ALREADY_FINISHED);

            // Contradicting ends of call() fail the job; a returned call finishes it with the
            // result the runner stored. While call() still runs none of these match and the runner
            // decides when it returns.
            if (!job.is(ManageableJobState.TERMINATED)) {
              if (job.stateOfCall() == ManageableJob.ThreadState.TERMINATED_BY_PAUSING) {
                failJob(job, new IllegalStateException("Pause cannot end with ALREADY_FINISHED when call() ended with TERMINATED_BY_PAUSING.", t1));
              }
              if (job.stateOfCall() == ManageableJob.ThreadState.THREW) {
                failJob(job, new IllegalStateException("Pause cannot end with ALREADY_FINISHED when call() threw an exception.", t1));
              }
              if (job.stateOfCall() == ManageableJob.ThreadState.RETURNED) {
                LOGGER.debug("Job threw AlreadyFinished " + ((PausableJob<?>)job.job()).name());
                finishJob(job, job.getResultOfCallWhilePausing());
              }
            }
          }
        } catch (Throwable t) {
          synchronized (JobManager.this) {
            job.pauseFinishedWith(ManageableJob.ThreadState.THREW);
            // Any other error of pause fails the job unless it is terminated or terminating.
            if (!job.is(ManageableJobState.TERMINATED)) {
              if (!job.is(ManageableJobState.TERMINATING)) {
                // The job is terminating and thrown probably a TerminatedByPausingException
                failJob(job, t);
              }
            }
          }
        } finally {
          boolean terminateTheJob = false;
          synchronized (JobManager.this) {
            // Cleared so the stored result does not outlive this pause.
            job.setResultOfCallWhilePausing(null);
            if (job.is(ManageableJobState.TERMINATING)) {
              terminateTheJob = true;
            }
          }
          if (terminateTheJob) {
            LOGGER.debug("Terminate the job now because terminate() was called while pausing " + ((PausableJob<?>)job.job()).name());
            // Called outside the lock; doTerminate takes it itself.
            doTerminate(job);
          }
        }
      }
    }, job.job().getSession());
    
    // Moved to the paused list while pause still runs; canStartJob refuses it as long as it is
    // PAUSING.
    runningJobs.remove(job);
    pausedJobs.add(0, job);
    
    job.onPausing(startPause);
  }

  private static JobManager instance;
  private static JobObserver jobObserver;

  /**
   * Returns the default JobManager.
   *
   * @return default JobManager
   */
  public static synchronized JobManager instance() {
    // Created lazily together with its observer.
    if (instance == null) {
      instance = new JobManager();
      jobObserver = new JobObserver(instance);
    }
    return instance;
  }

  /**
   * Stops the default JobManager.
   * 
   */
  public static synchronized void stop() {
    if (jobObserver != null) {
      jobObserver.shutdown();
    }
    if (instance != null) {
      // terminateJob checks stopped, so all jobs are terminated before the flag is set.
      instance.informationAboutJobs().stream().forEach(info -> instance.terminateJob(info.getUuid()));
      instance.stopped = true;
    }
    // The next instance() call creates a new manager.
    instance = null;
  }

  /**
   * Adds a listener that is notified when a job was done.
   * 
   * @param jobDoneListener if a job was done
   */
  public void addJobDoneListener(@Nonnull JobDoneListener jobDoneListener) {
    if (jobDoneListener == null) {
      throw new IllegalArgumentException("I said NOT NULL!");
    }
    // The listeners are static on ManageableJob and thus shared by all manager instances.
    ManageableJob.jobDoneListeners.add(jobDoneListener);
  }
  
  /**
   * Removes a listener that is notified when a job was done.
   * 
   * @param jobDoneListener if a job was done
   */
  public void removeJobDoneListener(@Nonnull JobDoneListener jobDoneListener) {
    ManageableJob.jobDoneListeners.remove(jobDoneListener);
  }

  
  /**
   * Only for internal use. Creates the memory observer.
   * 
   * @param memoryChecker listener for memory changes
   * @return MemoryObsFinalizer
   */
  MemoryObsFinalizer createMemoryObserver(MemoryObserverListener memoryChecker) {
    return new MemoryObsFinalizer(memoryChecker);
  }
  
  public List<JobInfo> informationAboutJobs() {
    checkNotStopped();
    List<JobInfo> jobList = new ArrayList<>();
    
    List<ManageableJob<?, ?>> jobs = new ArrayList<>();
    
    // running jobs get the waiting position 0, all others are counted from 1
    int counter = 1;
    synchronized (this) {

      runningJobs.stream().forEach(jobs::add);
      pausedJobs.stream().forEach(jobs::add);
      counter -= runningJobs.size();

      for (ManageableJob<?, ?> manageableJob : jobQueue) {
        jobs.add(manageableJob);
      }
    }

    for (ManageableJob<?, ?> manageableJob : jobs) {
      jobList.add(jobInfo(manageableJob, counter++));
    }
    return jobList;
  }
  
  private JobInfo jobInfo(ManageableJob<?, ?> manageableJob, int waiting) {
    // Negative or zero positions are reported as 0.
    return JobInfo.from(manageableJob, threadPool.getStackTraces(manageableJob.job().getSession()), waiting < 1 ? 0 : waiting);
  }
  
  /**
   * Its only caller, terminateJobBy, holds the lock while the lists are searched.
   */
  private Optional<ManageableJob<?, ?>> findJob(String jobUUID) {
    // is the job running
    for (ManageableJob<?, ?> job : runningJobs) {
      if (job.uuid().equals(jobUUID)) {
        return Optional.of(job);
      }
    }
    // is the job waiting
    for (ManageableJob<?, ?> job : jobQueue) {
      if (job.uuid().equals(jobUUID)) {
        return Optional.of(job);
      }
    }
    // is the job paused
    for (ManageableJob<?, ?> job : pausedJobs) {
      if (job.uuid().equals(jobUUID)) {
        return Optional.of(job);
      }
    }
    return Optional.empty();
  }
  
  /**
   * A copy so the caller can iterate without holding the lock.
   */
  synchronized List<ManageableJob<?, ?>> copyRunningJobs() {
    return new ArrayList<>(runningJobs);
  }
  
  private synchronized void markJobPaused(ManageableJob<?, ?> job) {
    LOGGER.debug("Job PAUSED " + job.job().name());
    job.onPaused();
  }

  /**
   * Runner to call a job.
   * 
   * @param <RT> return type of the called job
   */
  private class JobRunner<RT> implements NamedTask, Callable<RT> {

    private ManageableJob<RT, ?> job;

    private JobRunner(ManageableJob<RT, ?> job) {
      this.job = job;
    }

    @Override
    public RT call() throws Exception {
      LOGGER.debug(("Job call started for " + job.job().name()));

      // Keeps a failed prepare from marking the job as started in the finally block.
      Throwable jobFailedExceptionString = null;

      try {
        try {
          job.job().prepare();
        } catch (Throwable t) {
          jobFailedExceptionString = t;
          throw t;
        } finally {
          LOGGER.debug(("Job prepare done for " + job.job().name()));
          boolean terminateTheJob = false;
          // A termination requested during prepare is carried out here, since terminateRunningJob
          // starts no thread for STARTING.
          synchronized (JobManager.this) {
            if (job.is(ManageableJobState.TERMINATING)) {
              terminateTheJob = true;
            } else if (jobFailedExceptionString == null) {
              // prepare throws a exception when a job has failed, so we cannot mark as started
              job.onStart();
            }
          }

          if (terminateTheJob) {
            LOGGER.debug("Terminate the job now because terminate() was called while starting " + job.job().name());
            doTerminate(job);
            startPendingJobs(job);
            return null;
          }
        }

        LOGGER.debug(String.format("Started job %s, it requies %d MB.", job.job().name(), job.estimatedMemory()));
        // Runs without the lock so other jobs can be managed meanwhile.
        RT res = job.job().call();
        synchronized (JobManager.this) {
          job.callFinishedWith(ManageableJob.ThreadState.RETURNED);
          // STARTED is a normal end; in PAUSING the outcome depends on how far the pauser thread
          // got.
          if (job.is(ManageableJobState.STARTED)) {
            finishJob(job, res);
          }
          if (job.is(ManageableJobState.PAUSING)) {
            switch (job.stateOfPause()) {
              case ALREADY_FINISHED:
                LOGGER.debug("Job Already Finished " + job.job().name());
                finishJob(job, res);
                break;
              case RUNNING:
                LOGGER.debug("Job call returned with result " + job.job().name());
                // Kept for the pauser thread, which finishes the job with it on
                // AlreadyFinishedException.
                job.setResultOfCallWhilePausing(res);
                break;
              case RETURNED:
                markJobPaused(job);
                break;
              default:
                throw new IllegalStateException(job.stateOfPause().toString());
            }
          }
          startPendingJobs(job);
        }

        LOGGER.debug("Job call ended " + job.job().name());
        return res;
      } catch (TerminatedByPausing t) {
        synchronized (JobManager.this) {
          job.callFinishedWith(ManageableJob.ThreadState.TERMINATED_BY_PAUSING);

          // Ending by pausing without a pause request is inconsistent and fails the job.
          if (job.is(ManageableJobState.STARTED)) {
            failJob(job, new IllegalStateException("Call() cannot end with TERMINATED_BY_PAUSING if no pausing was triggered", t));
          }
          
          if (job.is(ManageableJobState.PAUSING)) {
            switch (job.stateOfPause()) {
              case ALREADY_FINISHED:
                failJob(job, new IllegalStateException("Call() cannot end with TERMINATED_BY_PAUSING if pause ended with ALREADY_FINISHED"));
                break;
              case RETURNED:
                markJobPaused(job);
                break;
              default:
            }
          }
        }
        LOGGER.debug("Job call ended by pausing " + job.job().name());
        // Rethrown so the thread that runs this task sees how the call ended.
        throw t;
      } catch (Throwable t) {
        synchronized (JobManager.this) {
          job.callFinishedWith(ManageableJob.ThreadState.THREW);

          // STARTING is included because a failed prepare lands here without onStart.
          if (job.is(ManageableJobState.STARTED) || job.is(ManageableJobState.STARTING)) {
            failJob(job, t);
          } else {
            if (job.is(ManageableJobState.PAUSING)) {
              switch (job.stateOfPause()) {
                case ALREADY_FINISHED:
                  failJob(job, t);
                  break;
                case RETURNED:
                  markJobPaused(job);
                  break;
                default:
              }
            }
          }
        }
        LOGGER.debug("Job call got exception: " + job.job().name());
        LOGGER.debug(t);
        throw t;
      }
    }

    @Override
    public String getTaskName() {
      // The job's own task name is preferred over its display name.
      if (job.job() instanceof NamedTask) {
        return ((NamedTask) job.job()).getTaskName();
      }
      return job.job().name();
    }

  }

  /**
   * Contains the information that is fired when a job is submitted.
   * 
   * @param <RT> the result type of the job
   */
  public class JobSubmitData<RT> {

    private String uuid;
    private CompletableFuture<RT> future;

    private JobSubmitData(String uuid, CompletableFuture<RT> future) {
      this.uuid = uuid;
      this.future = future;
    }

    public String getUuid() {
      return uuid;
    }
    
    public CompletableFuture<RT> getFuture() {
      return future;
    }
    
    /**
     * Get information about the job.
     * 
     * @return the information about the job or null when the job was already terminated
     */
    @Nullable
    public JobInfo getJobInfo() {
      checkNotStopped();
      
      ManageableJob<?, ?> searchedJob = null;
      // Counts the queue position from 1; running and paused jobs keep 0.
      int anzWaiting = 0;
      
      synchronized (JobManager.this) {
        for (ManageableJob<?, ?> job : runningJobs) {
          if (job.uuid().equals(uuid)) {
            searchedJob = job;
          }
        }
        if (searchedJob == null) {
          for (ManageableJob<?, ?> job : pausedJobs) {
            if (job.uuid().equals(uuid)) {
              searchedJob = job;
            }
          }
        }
        if (searchedJob == null) {
          for (ManageableJob<?, ?> job : jobQueue) {
            anzWaiting++;
            if (job.uuid().equals(uuid)) {
              searchedJob = job;
              break;
            }
          }
        }
      }
      
      if (searchedJob != null) {
        return jobInfo(searchedJob, anzWaiting);
      }
      
      // The uuid is in no list, e.g. because the job is done.
      return null;
    }
  }

}
