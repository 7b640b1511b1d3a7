package com.inet.plugin;

import com.inet.annotations.PublicApi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listener for the changes of the extensions of one extension point, see
 * {@link DynamicExtensionManager#registerListener(Class, DynamicExtensionListener)}.
 *
 * @param <T> the type of the extension point
 */
@PublicApi
@FunctionalInterface
public interface DynamicExtensionListener<T>
{
    /**
     * Called when the extensions of the extension point have changed.
     *
     * @param values all current extensions of the extension point
     */
    public void valuesChanged( @Nonnull List<T> values );
}
