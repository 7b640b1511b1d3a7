package com.inet.persistence;

import com.inet.annotations.InternalApi;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Class to provide notifications when the maintenance mode starts or ends.
 * <p>
 * The life cycle is as follows:
 * <ol>
 * <li>{@link MaintenanceMode#start()} - set state to {@link #PREPARE} and
 * broadcast via {@link MaintenanceModeListener#prepare()}, then set state to
 * {@link #SHUTDOWN}, broadcast via {@link MaintenanceModeListener#shutdown()}
 * and finally set the state to {@link #IN_PROGRESS}.</li>
 * <li>The method {@link MaintenanceMode#start()} returns as soon as all
 * listeners have finished.</li>
 * <li>Do whatever changes are required.</li>
 * <li>{@link MaintenanceMode#finish()} - set state to {@link #NONE} and
 * broadcast via {@link MaintenanceModeListener#finish()}</li>
 * </ol>
 */
@InternalApi
public enum MaintenanceMode
{

  /**
   * No maintenance mode, running persistence.
   */
  NONE,
  /**
   * Prepare the shutdown of the current persistence.
   */
  PREPARE,
  /**
   * The current persistence is shutting down.
   */
  SHUTDOWN,
  /**
   * Maintenance mode is running.
   */
  IN_PROGRESS;

  private static MaintenanceMode state = NONE;

  private static List<MaintenanceModeListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Add a listener that is informed about maintenance mode state changes.
   * @param listener Listener to add. If the listener is already attached the
   *          listener is called twice
   */
  public static void addListener( @Nonnull MaintenanceModeListener listener )
  {
    listeners.add( listener );
  }

  @Nonnull
  private static MaintenanceModeListener[] snapshotListeners()
  {
    // Copy the list once per broadcast, so listeners added while a broadcast runs are called only
    // at the next start() or finish().
    MaintenanceModeListener[] array = listeners.toArray( new MaintenanceModeListener[0] );
    // The calling order is the natural order of the listeners. Sorting needs them to be mutually
    // Comparable, or it throws ClassCastException.
    Arrays.sort( array );
    return array;
  }

  /**
   * Start of the maintenance mode. This is a blocking call.
   */
  public static void start()
  {
    // The same snapshot serves both phases, so every listener that got prepare() also gets
    // shutdown().
    MaintenanceModeListener[] listeners = snapshotListeners();
    // The state is set before each broadcast, so listeners calling getState() see the phase they
    // are in.
    state = PREPARE;
    for( MaintenanceModeListener maintenanceModeListener : listeners )
    {
      maintenanceModeListener.prepare();
    }
    state = SHUTDOWN;
    for( MaintenanceModeListener maintenanceModeListener : listeners )
    {
      maintenanceModeListener.shutdown();
    }
    // If a listener throws, later listeners are skipped and the state stays at the current phase.
    state = IN_PROGRESS;
  }

  /**
   * End of the maintenance mode.
   */
  public static void finish()
  {
    MaintenanceModeListener[] listeners = snapshotListeners();
    state = NONE;
    for( MaintenanceModeListener maintenanceModeListener : listeners )
    {
      maintenanceModeListener.finish();
    }
  }

  /**
   * @return current state.
   */
  @Nonnull
  public static MaintenanceMode getState()
  {
    return state;
  }
}
