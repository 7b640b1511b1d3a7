package com.inet.thread.job.manager;

import com.inet.cache.internal.MemoryObserver;

/**
 * A memory observer which uses finalize() in the garbage collector to check for low memory.
 */
public class MemoryObsFinalizer {

	public static enum MemoryState {
		LOW, GOOD
	}

	/**
	 * This value controls, how long the memory state must be stable to really announce a low memory problem.
	 */
	private static final int SECONDS_REQUIRED_TO_CONSIDER_STATE_TO_BE_CONSTANT_OVER_TIME = 3;
	/**
	 * 13% of the maximum memory in MB, computed once at class load. Example: 4096 MB gives 532 MB.
	 */
	public static final long MEM_LOW_THRESHOLD = (int)(maxMemoryMB() * 0.13);

	private long lastChangeTime = 0;
	private MemoryState state;
	private MemoryObserverListener listener;

	public MemoryObsFinalizer(MemoryObserverListener listener) {
		this.listener = listener;
		state = computeState();
		// The sentinel is created without a reference so the garbage collector finalizes it. Each
		// finalize creates the next one, giving one memory check per collection that reaches it.
		new FinalizerSentinel();
	}

	private class FinalizerSentinel {
		@Override
		protected void finalize() throws Throwable {
			// The next sentinel is created first so the chain continues even if updateState or the
			// listener throws.
			new FinalizerSentinel();
			updateState();
			switch (memoryState()) {
				case GOOD:
					listener.onGoodMemory();
					break;
				case LOW:
					listener.onLowMemory();
					break;
			}
		}
	}

	/**
	 * Updates the internal state of this Observer. Will take note of any state change to
	 * always know the time of last state change. JUD of state change stored in following field: {@link #lastChangeTime}
	 */
	private void updateState() {
		MemoryState current = computeState();
		if (state != current) {
			lastChangeTime = System.currentTimeMillis();
			state = current;
		}
	}

	private MemoryState computeState() {
		if (freeMemory() < MEM_LOW_THRESHOLD) {
			return MemoryState.LOW;
		}
		return MemoryState.GOOD;
	}

	public long freeMemory() {
		Runtime runtime = Runtime.getRuntime();

		long max = runtime.maxMemory();
		long usedByCache = listener.memoryUsedByCache();
		long usedByVm = runtime.totalMemory() - runtime.freeMemory();
		// Memory held by the cache counts as free because it could be released. Example: max 4096
		// MB, VM used 3000 MB, cache 1000 MB gives 2000 MB used and 2096 MB free.
		long usedWithoutCache = usedByVm - usedByCache;

		JobManager.LOGGER.debug(String.format("Observer: used=%d (%d %%), really used(VM)=%d, could be freed = %d",
				usedWithoutCache / 1024 / 1024,
				(usedWithoutCache * 100) / max,
				usedByVm / 1024 / 1024,
				usedByCache / 1024 / 1024
		));
		return (max - usedWithoutCache) / 1024 / 1024;
	}

	public long maxMemory() {
		return maxMemoryMB();
	}

	public static long maxMemoryMB() {
		return MemoryObserver.getMaxMemory() / 1024 / 1024;
	}

	public MemoryState memoryState() {
		/* Assume, that the memory is "GOOD" as long, as it wasn't stable for the required seconds */
		boolean isInAStableState = (System.currentTimeMillis() - lastChangeTime) >= (SECONDS_REQUIRED_TO_CONSIDER_STATE_TO_BE_CONSTANT_OVER_TIME * 1000);

		return isInAStableState ? state : MemoryState.GOOD;
	}
}
