package com.inet.cache.internal;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryListener;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Does the maintenance of the memory and stores the items to the disk.
 */
@InternalApi
public class MemoryObserver {

    final static Logger logger = LogManager.getLogger("Cache");

    private static int entryCount;

    /**
     * One circular list per cache strategy, each with its own head entry. Entries are appended
     * before the head, so the oldest entry follows the head. occasionallyUsed receives entries
     * only from the background move out of normal.
     */
    private final static ExternalDataMapEntry frequentlyChanged = new ExternalDataMapEntry<>();

    private final static ExternalDataMapEntry normal = new ExternalDataMapEntry<>();

    private final static ExternalDataMapEntry occasionallyUsed = new ExternalDataMapEntry<>();

    private final static ExternalDataMapEntry rarelyUsed = new ExternalDataMapEntry<>();

    private final static MemoryObserver monitor = new MemoryObserver();

    /**
     * Volatile so the background threads see adds and repeat their pass.
     */
    private static volatile int modCount;

    /**
     * Earliest entry timeout found by the last background scan. add() wakes the threads only if a
     * new entry expires before this.
     */
    private static long nextWakeTime;

    public final static double GOOD_MEMEORY_THRESHOLD = 0.70;

    public final static double LOW_MEMEORY_THRESHOLD = 0.85;

    static MemoryController thresholds = createThresholds();

    private static Thread[] backgroundThreads;

    private static boolean stopping;

    private static List<MemoryListener> listeners;

    static final int SHUTDOWN_ORDER = 1000000;

    /**
     * The single instance registers a shutdown hook that stops the background threads.
     */
    private MemoryObserver() {
        ShutdownManager.add(new ShutdownFinalizer() {

            @Override
            public void onShutdown() {
                stopMemoryObserver();
            }

            @Override
            public int order() {
                return SHUTDOWN_ORDER;
            }
        });
    }

    public static long getMaxMemory() {
        return thresholds.getMaxMemory();
    }

    private static MemoryController createThresholds() {
        MemoryController controller = new FinalizerMemoryThreshold();
        controller.setPercentageThresholds(GOOD_MEMEORY_THRESHOLD, LOW_MEMEORY_THRESHOLD);
        return controller;
    }

    /**
     * Write unused items from the memory until the limit is reached.
     * 
     * @return exceeding memory size
     */
    static long evictToThreshold() {
        // Frees memory in a fixed order: expired entries first, then rarelyUsed, occasionallyUsed,
        // normal and frequentlyChanged. It stops as soon as the excess is no longer positive. A
        // result of 0 or less means the good threshold is met.
        long exceeding = thresholds.exceedingGoodMemoryThreshold();
        if (exceeding <= 0) {
            return exceeding;
        }
        long firstExceeding = exceeding;
        thresholds.incThreadCount();
        try {
            // check if there was something loaded and the first threshold is
            // hit. So that remove the loaded data as much as required
            synchronized (monitor) {
                if (getEntryCount() == 0) {
                    return exceeding;
                }
                // touch the background thread, if needs to persist cache data
                // with the background to the disk
                // this need to be done before running out of memory
                monitor.notifyAll();
            }
            exceeding -= removeExpired(rarelyUsed);
            exceeding -= removeExpired(normal);
            exceeding -= removeExpired(frequentlyChanged);
            exceeding = evict(rarelyUsed, exceeding, (ExternalDataMapEntry<Object, Object>) null, false);
            if (exceeding > 0) {
                exceeding = evict(occasionallyUsed, exceeding, (ExternalDataMapEntry<Object, Object>) null, false);
            }
            if (exceeding > 0) {
                exceeding = evict(normal, exceeding, (ExternalDataMapEntry<Object, Object>) null, false);
            }
            if (exceeding > 0) {
                exceeding = evict(frequentlyChanged, exceeding, (ExternalDataMapEntry<Object, Object>) null, false);
            }
            // if nothing could be freed we have to delete all entries that we
            // can
            if (firstExceeding == exceeding) {
                long lowThreshold = thresholds.exceedingLowMemoryThreshold();
                if (lowThreshold > 0) {
                    evict(frequentlyChanged, lowThreshold, (ExternalDataMapEntry<Object, Object>) null, true);
                }
            }
        } finally {
            thresholds.decThreadCount();
        }
        return exceeding;
    }

    /**
     * Entries are unlinked while the monitor is held, but expireEntry runs after it is released.
     * Returns the summed memory size of the expired entries.
     */
    private static long removeExpired(ExternalDataMapEntry<?, ?> first) {
        long currentTime = System.currentTimeMillis();
        List<ExternalDataMapEntry<?, ?>> expired = null;
        synchronized (monitor) {
            ExternalDataMapEntry<?, ?> entry = first.getNext();
            while (entry != first) {
                // Read before remove(), because unlinking changes the entry's links.
                ExternalDataMapEntry<?, ?> next = entry.getNext();
                if (entry.isExpiredAt(currentTime)) {
                    remove(entry);
                    if (expired == null) {
                        expired = new ArrayList<>();
                    }
                    expired.add(entry);
                }
                // An entry linked to itself is no longer in a list; following it would loop
                // forever.
                if (next == entry) {
                    break;
                }
                entry = next;
            }
        }
        long memorySize = 0;
        if (expired != null) {
            for (ExternalDataMapEntry entry : expired) {
                ExternalDataMap map = entry.getMap();
                memorySize += entry.getMemorySize();
                map.expireEntry(entry);
            }
        }
        return memorySize;
    }

    private static long minTimeout(long timeout, ExternalDataMapEntry<?, ?> first) {
        synchronized (monitor) {
            ExternalDataMapEntry<?, ?> entry = first.getNext();
            while (entry != first) {
                timeout = Math.min(timeout, entry.timeout());
                entry = entry.getNext();
            }
        }
        return timeout;
    }

    /**
     * Takes entries from the head of a list until the excess drops below 0. Each entry is expired,
     * swapped out, or, if backgroundTarget is set, loaded and moved to that list. Returns what is
     * left of the excess, or -1 while stopping. With Integer.MAX_VALUE the whole list is
     * processed.
     */
    private static <K, V> long evict(ExternalDataMapEntry<K, V> first, long exceeding, ExternalDataMapEntry<K, V> backgroundTarget, boolean all) {
        ExternalDataMapEntry<K, V> last = null;
        ExternalDataMapEntry<K, V> entry = null;
        // entry that was removed from the list and must be expired in its map
        ExternalDataMapEntry<K, V> removed = null;
        while (true) {
            // The entry removed in the previous step is expired outside the monitor. Its size is
            // read before expiring.
            if (removed != null) {
                ExternalDataMap map = removed.getMap();
                long memorySize = removed.getMemorySize();
                map.expireEntry(removed);
                removed = null;
                exceeding -= memorySize;
            }
            if (exceeding < 0) {
                return exceeding;
            }
            synchronized (monitor) {
                if (entry == null) {
                    entry = first.getNext();
                }
                // Stops at an entry without a map, when the walk has not advanced since the last
                // step, or at an entry no longer in a list.
                if (entry.getMap() == null || entry == last || entry.getNext() == entry) {
                    return exceeding;
                }
                // The monitor is released between steps, so the entry may have moved. The walk
                // then restarts from the head.
                if (!entry.isHead(first)) {
                    entry = null;
                    continue;
                }
                last = entry;
                if (entry.isExpired()) {
                    entry = last.getNext();
                    remove(last);
                    removed = last;
                    continue;
                }
                // Memory-only entries have no external copy, so they are removed only when all is
                // true.
                if (entry.getMap().usesMemoryFactory()) {
                    entry = last.getNext();
                    if (all) {
                        remove(last);
                        removed = last;
                    }
                    continue;
                }
                entry = last.getNext();
                remove(last);
            }
            if (stopping) {
                // terminate if we are in the shutdown of the jvm and the cache need to be written to the disk
                return -1;
            }
            try {
                if (backgroundTarget == null) {
                    // swapOut returns the amount subtracted from the excess.
                    exceeding -= last.swapOut();
                } else {
                    // background operation to load the data from the external data source and write it to the disk
                    last.loadData();
                    synchronized (monitor) {
                        // ensure that the entry was not accessed during the load time
                        if (last.getNext() == last) {
                            last.addBefore(backgroundTarget);
                            modCount++;
                            entryCount++;
                        }
                    }
                }
            } catch (Throwable e) {
                if (!stopping) {
                    logger.error(e);
                }
                // ignore
            }
        }
    }

    /**
     * Adds an data item to the memory.
     * 
     * @param entry to add to the observed memory
     */
    public static void add(ExternalDataMapEntry<?, ?> entry) {
        // Called before taking the monitor, so a caller blocked on low memory does not hold it.
        thresholds.blockOnLowMemory();
        synchronized (monitor) {
            if (entry.isPermanent()) {
                return;
            }
            // Adding an entry that is already listed moves it to the tail of its list, and
            // entryCount stays unchanged.
            if (entry.unlink()) {
                entryCount--;
            }
            assignList(entry);
            modCount++;
            entryCount++;
            // Memory-only entries wake the threads only when they expire before the planned wake
            // time.
            if (!entry.getMap().usesMemoryFactory() || entry.timeout() < nextWakeTime) {
                monitor.notifyAll();
            }
        }
        getBackgroundWriter();
    }

    /**
     * Create the background writer if not exits.
     * 
     * @return the background writer
     */
    @Nonnull
    public static Thread[] getBackgroundWriter() {
        // Two threads are created once, under the monitor, the first time an entry is added.
        if (backgroundThreads == null) {
            synchronized (monitor) {
                if (backgroundThreads == null) {
                    backgroundThreads = new Thread[2];
                    for (int i = 0; i < backgroundThreads.length; i++) {
                        backgroundThreads[i] = new BackgroundWriterThread(i + 1);
                        backgroundThreads[i].start();
                    }
                }
            }
        }
        return backgroundThreads;
    }

    private static void assignList(ExternalDataMapEntry<?, ?> entry) {
        // put into the correct list
        switch (entry.getCacheStrategy()) {
        case FrequentlyChanged:
            entry.addBefore(frequentlyChanged);
            break;
        case Normal:
            entry.addBefore(normal);
            break;
        case RarelyUsed:
            entry.addBefore(rarelyUsed);
            break;
        }
    }

    /**
     * Only entries still in a list move to the tail; unlinked entries stay out and entryCount does
     * not change.
     */
    public static void markUse(ExternalDataMapEntry<?, ?> entry) {
        synchronized (monitor) {
            if (entry.unlink()) {
                assignList(entry);
            }
        }
    }

    public static void remove(ExternalDataMapEntry<?, ?> entry) {
        synchronized (monitor) {
            if (entry.unlink()) {
                entryCount--;
            }
        }
    }

    public static int getEntryCount() {
        return entryCount;
    }

    private static class BackgroundWriterThread extends Thread {

        BackgroundWriterThread(int i) {
            super("Heap Cache Writer " + i);
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            int oldModCount;
            int oldEntryCount;
            while (true) {
                oldEntryCount = entryCount;
                thresholds.incThreadCount();
                try {
                    // The pass repeats while entries were added or moved during it.
                    do {
                        oldModCount = modCount;
                        removeExpired(frequentlyChanged);
                        // rarelyUsed entries are swapped out completely, and normal entries are
                        // loaded and moved to occasionallyUsed.
                        evict(rarelyUsed, Integer.MAX_VALUE, (ExternalDataMapEntry<Object, Object>) null, false);
                        evict(normal, Integer.MAX_VALUE, occasionallyUsed, false);
                    } while (oldModCount != modCount);
                } finally {
                    thresholds.decThreadCount();
                }
                notifyListeners(thresholds.exceedingGoodMemoryThreshold());
                try {
                    synchronized (monitor) {
                        if (oldModCount != modCount || oldEntryCount != entryCount) {
                            // skip the remove process if something was added since
                            // we run the last time
                            continue;
                        }
                        // occasionallyUsed is not scanned for timeouts.
                        long wake = minTimeout(Long.MAX_VALUE, frequentlyChanged);
                        wake = minTimeout(wake, rarelyUsed);
                        wake = minTimeout(wake, normal);
                        nextWakeTime = wake;
                        // At least 1 ms, since wait(0) would block without a limit and the
                        // earliest timeout may already have passed.
                        monitor.wait(Math.max(1, wake - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    //finish thread if interrupted
                    logger.debug(getName() + " terminated");
                    stopMemoryObserver();
                    return;
                }
            }
        }
    }

    static void notifyListeners(long exceeding) {
        thresholds.fireMemoryEvents(listeners, exceeding);
    }

    /**
     * Stops the background writer threads that store the data from memory.
     */
    public static void stopMemoryObserver() {
        // Set before the threads are stopped, so a running evict returns -1 at its next step.
        stopping = true;
        Thread[] oldThreads;
        synchronized (monitor) {
            oldThreads = backgroundThreads;
            backgroundThreads = null;
        }
        if (oldThreads != null) {
            for (Thread th : oldThreads) {
                ThreadUtils.stopThread(th);
            }
        }
    }

    /**
     * Check if the jvm is in the low memory state. If it returns false the application should sleep as long as is
     * possible.
     * 
     * @return true if is is ok to run on full speed
     */
    public static boolean checkMemory() {
        return evictToThreshold() <= 0;
    }

    public static void addMemoyListener(MemoryListener listener) {
        synchronized (monitor) {
            // Null until the first listener is added, so fireMemoryEvents may receive null.
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<>();
            }
            listeners.add(listener);
        }
    }

    /**
     * Set the percentage of thresholds of the maximal memory which can be used for the caches of this library.
     * 
     * @param goodMemoryThreshold Memory in percent at which no special memory management is required
     * @param lowMemoryThreshold Notify listener if the tread thinks memory is getting low
     */
    public static void setPercentageThresholds(double goodMemoryThreshold, double lowMemoryThreshold) {
        thresholds.setPercentageThresholds(goodMemoryThreshold, lowMemoryThreshold);
    }
}
