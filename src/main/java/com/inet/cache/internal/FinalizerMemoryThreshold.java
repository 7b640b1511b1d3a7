package com.inet.cache.internal;

import com.inet.cache.MemoryListener;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notices garbage collections through finalizable sentinel objects and evicts cache data until
 * memory is back under the thresholds.
 */
public class FinalizerMemoryThreshold implements MemoryController {

  private long maxMemory;

  /** Ratio of maxMemory above which the memory is low. */
  private double lowMemoryRatio;

  /** Ratio of maxMemory below which the memory is good. */
  private double goodMemoryRatio;

  /** Count of threads using limited memory and don't want to be interrupted. */
  private final AtomicInteger threadCount = new AtomicInteger();

  /** The sentinels. */
  private ArrayDeque<Sentinel> sentinels = new ArrayDeque<>();

  /**
   * The constructor starts a number of sentinels to react on garbage collections
   */
  FinalizerMemoryThreshold() {
    // Be sure maxMemory is initialised.
    this.getMaxMemory();
    //start 10 sentinels and a replacement sentinel
    //the sentinels are finalized within the jvm internal finalizer thread
    for( int i = 0; i < 10; i++ ) {
      // These ten stay reachable through the deque and are not finalized yet.
      sentinels.addLast( new Sentinel() );
    }
    // This one has no reference, so the next collection finalizes it. Its finalize drops the
    // oldest queued sentinel, which then becomes collectable, so the chain continues.
    new Sentinel();
  }

  @Override
  public long getMaxMemory() {
    // The value is worked out once and then cached; 0 means not yet set.
    if( this.maxMemory > 0 ) {
      return this.maxMemory;
    }
    long max = Runtime.getRuntime().maxMemory();
    // Long.MAX_VALUE means the heap has no limit. The limit is then estimated as the current heap
    // plus free physical memory.
    if( max == Long.MAX_VALUE ) {
      max = Runtime.getRuntime().totalMemory();

      OperatingSystemMXBean sunOSMbean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
      max += sunOSMbean.getFreePhysicalMemorySize();
      // limit to the address space of a 32 bit JVM
      if( max > 1424l * 1024 * 1024 && "32".equals( System.getProperty( "sun.arch.data.model" ) ) ) {
        max = 1424l * 1024 * 1024;
      }
    }
    this.maxMemory = max;
    return max;
  }

  @Override
  public long exceedingGoodMemoryThreshold() {
    Runtime r = Runtime.getRuntime();
    // A positive result is the number of bytes used above the good threshold. Example: max 1000
    // MB, ratio 0.6, 700 MB used gives 100 MB.
    return (r.totalMemory() - r.freeMemory()) - (long)(maxMemory * goodMemoryRatio);
  }

  @Override
  public long exceedingLowMemoryThreshold() {
    Runtime r = Runtime.getRuntime();
    return (r.totalMemory() - r.freeMemory()) - (long)(maxMemory * lowMemoryRatio);
  }

  @Override
  public void fireMemoryEvents( List<MemoryListener> memoryListeners, long exccededGoodMemory ) {
    if( memoryListeners == null ) {
      return;
    }

    boolean under = true;
    long implicsPressure = (long)(maxMemory * goodMemoryRatio);

    //fire a low event above the low threshold and a good event up to the good threshold
    Runtime r = Runtime.getRuntime();
    // Used memory is capped at good threshold + exccededGoodMemory. Example: max 1000, good 0.6,
    // low 0.8. With 300 excess and 850 used, the value is 850, giving onLowMemory(50). With 50
    // excess, the cap is 650: it is not above low but above good, so no event is fired. With 500
    // used, onGoodMemory is fired.
    long bytesSincePreviousCall = Math.min( r.totalMemory() - r.freeMemory(), implicsPressure + exccededGoodMemory );
    long exceedingLowMemoryThreshold = bytesSincePreviousCall - (long)(maxMemory * lowMemoryRatio);
    if( exceedingLowMemoryThreshold > 0 ) {
      under = false;
    } else if( bytesSincePreviousCall > implicsPressure ) {
      return;
    }
    for( MemoryListener l : memoryListeners ) {
      if( !under ) {
        l.onLowMemory( exceedingLowMemoryThreshold );
      } else {
        l.onGoodMemory();
      }
    }
  }

  @Override
  public void blockOnLowMemory() {
    //wait while threads are registered and the memory is low
    if( threadCount.get() > 0 && this.exceedingLowMemoryThreshold() > 0 ) {
      synchronized( this ) {
        while( threadCount.get() > 0 && this.exceedingLowMemoryThreshold() > 0 ) {
          try {
            System.gc();
            // The wait is bounded, so improved memory is noticed even without a notify.
            this.wait( 2000 );
          } catch( InterruptedException e ) {
            // Catching the interrupt clears the thread's interrupted flag. It is passed on only
            // wrapped in a RuntimeException.
            throw new RuntimeException( e );
          }
        }
      }
    }
  }

  @Override
  public void incThreadCount() {
    threadCount.incrementAndGet();
  }

  @Override
  public void decThreadCount() {
    // Done under the monitor with notifyAll, so threads waiting in blockOnLowMemory check again at
    // once.
    synchronized( this ) {
      threadCount.decrementAndGet();
      this.notifyAll();
    }
  }

  @Override
  public void setPercentageThresholds( double goodMemoryThreshold, double lowMemoryThreshold ) {
    // Both values are multiplied by maxMemory, so 0.8 means 80% of the maximum.
    goodMemoryRatio = goodMemoryThreshold;
    lowMemoryRatio = lowMemoryThreshold;
  }

  private class Sentinel {
    /**
     * A new sentinel is added before the oldest is removed, so the deque is never empty. The
     * removed sentinel is finalized at a later collection.
     */
    @Override
    protected void finalize() {
      //create next sentinel to ensure that a sentinel is ever active
      sentinels.addLast( new Sentinel() );
      //remove the old one
      sentinels.removeFirst();
      //a garbage collection has run
      MemoryObserver.notifyListeners( MemoryObserver.evictToThreshold() );
    }
  }

}
