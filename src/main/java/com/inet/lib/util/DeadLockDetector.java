package com.inet.lib.util;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * A JVM dead lock detector. This detector determines, if the Swing Event-Queue is running. When an event posted to
 * the queue is not processed within detectorInterval milliseconds, a thread dump is written to the predefined
 * directory.
 * 
 */
public class DeadLockDetector {

    /**
     * The Deadlock monitor task which does the 'hard' work of regularly testing the EventQueue for still running
     * behaviour. If no tick was processed between two invocations, a thread dump is written.
     */
    private class MonitorTask implements Runnable {

        private long delay = 1000;

        public void setDelay(long delay) {
            this.delay = delay;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            Thread.currentThread().setName("DeadLock Detector");

            try {
                // An interrupt during the initial delay ends the loop before the first tick is
                // posted.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                running = false;
            }

            // Each pass posts a new tick to the EventQueue, sleeps, and then checks whether that
            // tick was recorded.
            while (running) {
                // Add a SnapshotTask to the EventQueue
                SnapshotTask s = new SnapshotTask(nextTick());
                EventQueue.invokeLater(s);

                // Wait ...
                try {
                    Thread.sleep(detectorInterval);
                } catch (InterruptedException e) {
                    running = false;
                }

                // Fix the priority of this worker and set it to the last known
                // priority of the EventQueue
                if (s != null && s.getEventQueuePriority() > Integer.MIN_VALUE) {
                    try {
                        // Set the new minimum priority
                        if (Thread.currentThread().getPriority() != s.getEventQueuePriority()) {
                            // The monitor follows the last priority reported by the event dispatch
                            // thread. If a SecurityException occurs, the current priority is kept.
                            Thread.currentThread().setPriority(s.getEventQueuePriority());
                        }
                    }
                    // Ignore this in a reduced security setup
                    catch (SecurityException e) {
                        // Contaner might not allow to do such things
                    }
                }

                // Analyze the monitor results
                if (detectDeadlock()) {
                    /* Now wait a minute instead of the typical 'detectorInterval' milliseconds before
                     * writing further dumps. */
                    try {
                        // While the queue stays stuck, every later pass finds the counters unequal
                        // again. With the default interval, that gives one dump about every 70 s
                        // (60000 + 10000 ms).
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
            }
            // This is also reached after stop(), and running stays false until reset().
            running = false;
        }
    }

    /**
     * Snaphot task, that simply stores the last known tick value.
     */
    private class SnapshotTask implements Runnable {

        private final long tick;

        private int priority = Integer.MIN_VALUE;

        private SnapshotTask(long tick) {
            this.tick = tick;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // recordTick is synchronized with nextTick, so the tick written here is not mixed with
            // a concurrent increment.
            recordTick(tick);
            // The priority is only recorded when this runs on the event dispatch thread.
            if (SwingUtilities.isEventDispatchThread()) {
                priority = Thread.currentThread().getPriority();
            }
        }

        /**
         * Gets the priority of the EventQueue thread. This is only valid when invoked by the MonitorTask. Means it is
         * valid in all subsequent calls after the run method of this object had been invoked.
         * 
         * @return basically the {@link #priority} field.
         */
        public int getEventQueuePriority() {
            // Returns Integer.MIN_VALUE until run has executed on the event dispatch thread.
            return priority;
        }
    }

    public static final String THREAD_DUMP_PREFIX = "thread_dump_";

    private long tickCount = 0;

    private long lastTickSeen = 0;

    private String outputDir = null;

    /**
     * The default interval is 10 seconds.
     */
    private int detectorInterval = 10 * 1000;

    private Thread monitorThread = null;

    private boolean running = true;

    private static DeadLockDetector defaultInstance = null;

    /**
     * Create an DeadLockDetector for a given output directory. If the directory is <b>null</b> the dumps are written
     * to <code>System.err</code>.
     * 
     * @param outputDir the output directory for all thread dumps.
     */
    private DeadLockDetector(String outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * Create an DeadLockDetector for the temp directory.
     */
    private DeadLockDetector() {
        this(getTempDirectory());
    }

    /**
     * Read the temp directory from the system properties. This can be null.
     * 
     * @return the temp directory.
     */
    private static String getTempDirectory() {
        try {
            String sysTmp = System.getProperty("java.io.tmpdir");
            if (sysTmp != null) {
                File f = new File(sysTmp);
                // A missing or unwritable temp directory yields null, so dumps go to System.err.
                if (!f.exists() || !f.canWrite())
                    sysTmp = null;
            }
            return sysTmp;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Reset to initial state. Required for {@link #startMonitoring(long)}.
     */
    private void reset() {
        // Both counters start at 0, so no dump is written before the first tick is posted.
        tickCount = 0;
        lastTickSeen = 0;
        running = true;
    }

    /**
     * Stop monitoring.
     */
    public void stop() {
        // The interrupt wakes any sleep, so the loop sees running false without waiting out the
        // interval.
        running = false;
        if (monitorThread != null)
            monitorThread.interrupt();
    }

    /**
     * Start monitoring with unbound running.
     * 
     * @param delay minimum time to first scan in ms
     */
    public void start(long delay) {
        // This method does not stop an earlier monitor thread. startMonitoring stops and joins it
        // before calling here.
        reset();
        MonitorTask t = new MonitorTask();
        t.setDelay(delay);
        monitorThread = new Thread(t);
        monitorThread.start();
    }

    /**
     * Increment and get next tick.
     * 
     * @return next tick
     */
    private synchronized long nextTick() {
        return ++tickCount;
    }

    /**
     * Save the latest tick processed by the EventQueue.
     * 
     * @param tick the latest known tick.
     */
    private synchronized void recordTick(long tick) {
        lastTickSeen = tick;
    }

    /**
     * Try to detect a deadlock.
     * 
     * @return <code>true</code> if a deadlock has been found.
     */
    private boolean detectDeadlock() {
        // The values are equal only when the queue has run the latest snapshot. For example,
        // tickCount 5 and lastTickSeen 4 means tick 5 was not processed within detectorInterval,
        // so a dump is written.
        if (lastTickSeen != tickCount) {
            dumpThreads();
            return true;
        } else {
            return false;
        }
    }

    // The stream, where information is written on
    private OutputStream openDumpStream() {
        if (outputDir != null) {
            // Writes one file per dump, named thread_dump_ followed by the current milliseconds
            // and .txt.
            File f = new File(new File(outputDir), THREAD_DUMP_PREFIX + System.currentTimeMillis() + ".txt");
            try {
                return new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                // fall back to System.err
            }
        }
        return System.err;
    }

    /** Dump all threads to the output stream. */
    private void dumpThreads() {
        OutputStream out = openDumpStream();
        PrintWriter w = new PrintWriter(out);

        // This is the main part here: Print a stack backtrace for each thread
        Map<Thread, StackTraceElement[]> thread2TraceMap = Thread.getAllStackTraces();

        w.println("Begin of thread dump, time is " + DateFormat.getInstance().format(new Date()));
        // System properties may not be readable
        try {
            w.println("Operating System: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
            w.println("JVM Version     : " + System.getProperty("java.version"));
        } catch (SecurityException e) {
            // Contaner might not allow to do such things
        }
        w.println();
        
        if (thread2TraceMap != null) {
            for (Map.Entry<Thread, StackTraceElement[]> e : thread2TraceMap.entrySet()) {
                Thread t = e.getKey();
                StackTraceElement[] stm = e.getValue();

                if (t != null) {
                    w.println("Thread: '" + t.getName() + "', State is '" + t.getState().toString() + "'");
                }
                if (stm != null) {
                    for (StackTraceElement st : stm) {
                        w.println("\t" + st);
                    }
                }
                w.println();
            }
        }

        w.println("End of thread dump");
        // System.err is only flushed, because closing it would close the process-wide error
        // stream. A dump file is closed.
        if (out == System.err) {
            w.flush();
        } else {
            w.close();
        }

    }

    /**
     * Start the Deadlock detector thread.
     *
     * @param delay minimum time to first scan in ms
     */
    public static void startMonitoring(long delay) {
        if (defaultInstance == null) {
            defaultInstance = new DeadLockDetector();
        } else {
            defaultInstance.stop();
            // Joining waits until the old loop has ended, so two monitor threads never share the
            // counters. If the wait is interrupted, the caller's interrupt status is restored.
            Thread old = defaultInstance.monitorThread;
            if (old != null) {
                try {
                    old.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            defaultInstance.reset();
        }
        defaultInstance.start(delay);
    }

    /**
     * The default instance of the Deadlock detector.
     * 
     * @return the global instance.
     */
    public static DeadLockDetector getDefaultInstance() {
        if (defaultInstance == null)
            defaultInstance = new DeadLockDetector();
        return defaultInstance;
    }

    /**
     * The default instance of the Deadlock detector with an output directory
     * 
     * @param outputDir the output directory, used only if the instance is created
     * @return the global instance.
     */
    public static DeadLockDetector getDefaultInstance(String outputDir) {
        // When an instance already exists, outputDir is ignored.
        if (defaultInstance == null)
            defaultInstance = new DeadLockDetector(outputDir);
        return defaultInstance;
    }

    public int getDetectorInterval() {
        return detectorInterval;
    }

    /**
     * Set the detector interval.
     * 
     * @param detectorInterval intervall in ms.
     */
    public void setDetectorInterval(int detectorInterval) {
        this.detectorInterval = detectorInterval;
    }

    /**
     * Retrieve the output directory.
     * 
     * @return the output directory.
     */
    public String getOutputDirectory() {
        return outputDir;
    }

}
