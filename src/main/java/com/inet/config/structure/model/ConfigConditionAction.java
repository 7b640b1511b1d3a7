package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An action on a property that depends on a condition, e.g. the property is only enabled if another property has a
 * given value.
 */
@JsonData
public class ConfigConditionAction
{
    /**
     * What happens with the property depending on the condition.
     */
    public enum Action
    {
        /** the property is enabled if the condition is true */
        Enable,
        /** the property is visible if the condition is true */
        Visible,
        /** the property gets the value if the condition is true */
        SetValue
    }

    @Nonnull
    private final Action action;

    @Nonnull
    private final String key;

    @Nonnull
    private final ConfigCondition condition;

    /**
     * Only SetValue uses this value. For Enable and Visible, callers pass null.
     */
    @Nullable
    private final String value;

    /**
     * Create new condition action
     * 
     * @param action the action
     * @param key the key of the property
     * @param condition the condition
     * @param value the value for {@link Action#SetValue}, else null
     */
    public ConfigConditionAction( @Nonnull Action action, @Nonnull String key, @Nonnull ConfigCondition condition, @Nullable String value )
    {
        // Nothing checks that value fits the action. A value given with Enable or Visible is still
        // stored unchanged.
        this.action = action;
        this.key = key;
        this.condition = condition;
        this.value = value;
    }

    /**
     * @return the action
     */
    @Nonnull
    public Action getAction()
    {
        return action;
    }

    /**
     * @return the key of the property
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the condition
     */
    @Nonnull
    public ConfigCondition getCondition()
    {
        return condition;
    }
}
