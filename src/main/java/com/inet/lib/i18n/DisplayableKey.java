package com.inet.lib.i18n;

import com.inet.annotations.InternalApi;

/**
 * An object with a key that identifies it and a name to show to the user, for example in a list to choose from.
 * @param <K> the type of the key
 */
@InternalApi
public interface DisplayableKey<K> {

    /**
     * Returns the key that identifies the object.
     * @return the key
     */
    public K getKey();

    /**
     * Returns the name of the object to show to the user, in the locale of the current thread.
     * @return the display name
     */
    public String getDisplayName();
}
