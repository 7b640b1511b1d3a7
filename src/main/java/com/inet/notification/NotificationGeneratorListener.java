package com.inet.notification;

import com.inet.annotations.InternalApi;

/**
 * Listener for NotificationGenerators.
 * <p>
 * 
 * @see NotificationManager#registerGeneratorListener(NotificationGeneratorListener)
 */
@InternalApi
public interface NotificationGeneratorListener {

    /**
     * Is called when a generator is registered.
     * 
     * @param generator the registered generator
     */
    void generatorRegistered(NotificationGenerator generator);

    /**
     * Is called when a generator is unregistered.
     * 
     * @param generator the unregistered generator
     */
    void generatorUnregistered(NotificationGenerator generator);

}
