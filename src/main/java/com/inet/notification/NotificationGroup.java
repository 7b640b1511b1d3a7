package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

import java.net.URL;

/**
 * Interface for grouping notifications. Group can have a parent group, so structures can be build.
 * <p>
 * You can make your own group by implementing this interface.
 */
@InternalApi
public interface NotificationGroup extends NamedExtension {

    /**
     * Key for super group.
     *
     * @return key of the direct parent group.
     */
    public LocalizedKey gatParentGroup();

    /**
     * Localized name of the group.
     *
     * @return User visible name.
     */
    public String getDisplayName();

    /**
     * Icon of the group.
     * If no icon is defined the parent icon is used for rendering.
     *
     * @return url or null
     */
    public URL getIconURL();

    /**
     * Check if the dispatching of the notifications for web and is always activated as default.
     * The default group will be used for messages without a group, so they can be disabled also by the
     * user.
     *
     * @return true if messages of this group can be directly dispatched to web.
     */
    public boolean isDefaultActiveForWebnotifications();
}
