package com.inet.notification;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Manager that notifies generators.
 */
public class NotificationManager {

    private static NotificationManager instance;

    /**
     * Keyed by generator ID, so registering a second generator with the same ID replaces the first
     * one.
     */
    private ConcurrentHashMap<GUID, NotificationGenerator> generators = new ConcurrentHashMap<>();

    /**
     * A plain HashSet, so every access is made while holding the lock on this set.
     */
    private Set<NotificationGeneratorListener> generatorListeners = new HashSet<>();

    private NotificationManager() {
    }

    /**
     * Get the current instance of NotificationManager.
     * 
     * @return the NotificationManager
     */
    public static NotificationManager getInstance() {
        // The second check under the class lock stops two threads that both saw null from creating
        // two instances.
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sends a notification to the requested user.
     *
     * @param recipient the id of the recipient user
     * @param notification to send
     */
    public void sendNotification(GUID recipient, Notification notification) {
        // Public sends may reach web dispatchers. Only registerGenerator passes false.
        dispatchNotification(recipient, notification, true);
    }

    /**
     * Sends a notification to the requested user.
     *
     * @param recipient the id of the recipient user
     * @param notification to send
     * @param webNotification true if notification can be send also to a web interface.
     */
    private void dispatchNotification(GUID recipient, Notification notification, boolean webNotification) {
        List<NotificationDispatcher> dispatcherList = ServerPluginManager.getInstance()
                .get(NotificationDispatcher.class);
        // Without dispatchers the recipient's account and settings are never read.
        if (dispatcherList.isEmpty()) {
            return;
        }
        String settings = UserManager.getInstance().getUserAccount(recipient).getValue(
                UsersAndGroups.FIELD_NOTIFICATIONSETTINGS);
        // Default when the account has no stored settings or the JSON cannot be parsed: no
        // per-group states, so each dispatcher falls back to its default below.
        NotificationSettings notificationSettings = new NotificationSettings(null, true);
        if (!StringFunctions.isEmpty(settings)) {
            try {
                notificationSettings = new Json().fromJson(settings, NotificationSettings.class);
            } catch (JsonException je) {
                // ignore
            }
        }
        for (NotificationDispatcher dispatcher : dispatcherList) {
            // Null means the user made no choice for this dispatcher and this notification group.
            Boolean dispatching = null;
            Map<String, Map<String, Boolean>> groupDipatchingState = notificationSettings.getActiveStatesMap();
            // A stored user choice for the grouping key and the dispatcher's extension name wins
            // over every default.
            if (notification.getGroupingKey() != null && groupDipatchingState != null) {
                Map<String, Boolean> dispatchingState = groupDipatchingState.get(notification.getGroupingKey());
                if (dispatchingState != null) {
                    Boolean active = dispatchingState.get(dispatcher.getExtensionName());
                    if (active != null) {
                        dispatching = active;
                    }
                }
            }
            if (dispatching == null) {
                // no user setting: use the default state
                if (dispatcher.isForWebNotifications()) {
                    // Default rule: web dispatchers are on unless the notification's group says
                    // otherwise, and all other dispatchers are off.
                    if (notification.getGroupingKey() != null) {
                        NotificationGroup group = null;
                        try {
                            // A failed lookup by name is treated like an unknown group, which
                            // leaves web dispatching on.
                            group = ServerPluginManager.getInstance().getSingleInstanceByName(NotificationGroup.class,
                                    notification.getGroupingKey(), false);
                        } catch (IllegalStateException e) {
                            // ignore
                        }
                        if (group != null) {
                            dispatching = group.isDefaultActiveForWebnotifications();
                        } else {
                            dispatching = true;
                        }
                    } else {
                        dispatching = true;
                    }
                } else {
                    dispatching = false;
                }
            }
            // When webNotification is false, web dispatchers are skipped even if the user enabled
            // them.
            if (dispatching && (!dispatcher.isForWebNotifications() || webNotification)) {
                dispatcher.dispatchNotification(recipient, notification);
            }
        }
    }

    /**
     * Get the unique IDs of all generators.
     * 
     * @return set of generator IDs
     */
    public Set<GUID> getGeneratorIds() {
        // A copy, so callers get a snapshot that is not changed by later registrations.
        return new HashSet<>(generators.keySet());
    }

    /**
     * Get a specific generator.
     * 
     * @param id the id of the generator.
     * @return the generator
     */
    public NotificationGenerator getGenerator(GUID id) {
        return generators.get(id);
    }

    /**
     * Registers a generator.<br>
     * A generator can make notifications. So a generator has a unique id.<br>
     * Refer {@link NotificationGenerator} for more information.
     *
     * @param generator that should be added
     */
    public void registerGenerator(@Nonnull NotificationGenerator generator) {
        // Stored before the listeners are called, so a listener can already find the generator
        // through getGenerator.
        generators.put(generator.getId(), generator);
        synchronized (generatorListeners) {
            for (NotificationGeneratorListener listener : generatorListeners) {
                listener.generatorRegistered(generator);
            }
        }
        // the target users get the notification from the dispatchers that are not for web notifications,
        // the web notifications of a generator are shown to the current user by the listeners
        Set<GUID> targetUserIds = generator.getTargetUserIds();
        if (targetUserIds != null) {
            for (GUID recipient : targetUserIds) {
                // Each recipient gets a separately created notification, marked as coming from a
                // generator.
                Notification notification = generator.createNotification();
                notification.setFromGenerator(true);
                dispatchNotification(recipient, notification, false);
            }
        }
    }

    /**
     * Unregisters a generator by ID.
     * 
     * @param id the id of the generator to remove.
     */
    public void unregisterGenerator(@Nonnull GUID id) {
        // Unknown IDs return early, so listeners are only told about generators that were actually
        // registered.
        NotificationGenerator generator = generators.remove(id);
        if (generator == null) {
            return;
        }
        synchronized (generatorListeners) {
            for (NotificationGeneratorListener listener : generatorListeners) {
                listener.generatorUnregistered(generator);
            }
        }
    }

    /**
     * Registers a listener to get continuous updates if the notifications are returned
     * 
     * @param listener the listener
     */
    public void registerGeneratorListener(NotificationGeneratorListener listener) {
        synchronized (generatorListeners) {
            generatorListeners.add(listener);
        }
    }

    /**
     * Unregister a listener.
     * 
     * @param listener the listener to remove
     * @see #registerGeneratorListener(NotificationGeneratorListener)
     */
    public void unregisterGeneratorListener(NotificationGeneratorListener listener) {
        synchronized (generatorListeners) {
            generatorListeners.remove(listener);
        }
    }
}
