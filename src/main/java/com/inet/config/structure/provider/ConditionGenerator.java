package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class to help license plugins or modules to create condition instances used in the {@link ConfigKey}.
 */
public class ConditionGenerator {

    /**
     * An empty condition. Must be complete by a property
     */
    public static class ConditionBuilderEmpty {

        /**
         * Select the property
         * 
         * @param key the property key
         * @return the condition
         */
        @Nonnull
        public ConditionBuilderLeft property( String key ) {
            // A null key is rejected here, before any builder exists, so a condition never carries
            // a null property key.
            if( key == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            return new ConditionBuilderLeft( key );
        }

        /**
         * @see #property(String)
         * @param key the property key
         * @return the condition
         */
        @Nonnull
        public ConditionBuilderLeft property( ConfigKey key ) {
            if( key == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            // Delegates to the String overload, so the key string returned by the ConfigKey gets
            // the same null check.
            return property( key.getKey() );
        }

        /**
         * Add a and operation
         * 
         * @param args a and operation with 1-n conditions
         * @return the condition
         */
        @Nonnull
        public ConfigCondition and( @Nonnull ConfigCondition... args ) {
            // An And with no operands has no result to build, so null and empty input are rejected
            // instead of producing an empty node.
            if( args == null || args.length == 0 ) {
                throw new IllegalArgumentException( "must contain at least one element" );
            }
            // A single operand is returned itself, not wrapped: and(c) yields c, which evaluates
            // the same as a one-element And.
            if( args.length == 1 ) {
                return args[0];
            }
            // The cast makes each operand its own entry in the condition's params, which
            // evalCondition walks and casts back to ConfigCondition.
            return new ConfigCondition( Operation.And, (Object[])args );
        }

        /**
         * Add a not opperation
         * 
         * @param v the condition to negate.
         * @return the condition
         */
        @Nonnull
        public ConfigCondition not( @Nonnull ConfigCondition v ) {
            // Not always takes exactly one operand, stored as params[0]; a null one is rejected
            // here.
            if( v == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            return new ConfigCondition( Operation.Not, v );
        }

        /**
         * Add a or operation
         * 
         * @param args a or operation with 1-n conditions
         * @return the condition
         */
        @Nonnull
        public ConfigCondition or( @Nonnull ConfigCondition... args ) {
            // Same rules as and(): at least one operand, and a single one is returned unwrapped.
            if( args == null || args.length == 0 ) {
                throw new IllegalArgumentException( "must contain at least one element" );
            }
            if( args.length == 1 ) {
                return args[0];
            }
            return new ConfigCondition( Operation.Or, (Object[])args );
        }
    }

    /**
     * Has a property and need a operation
     */
    public static class ConditionBuilderLeft {

        private String propertyKey;

        /**
         * Only property() creates this builder, so propertyKey is never null here.
         */
        private ConditionBuilderLeft( String key ) {
            this.propertyKey = key;
        }

        /**
         * Check if the property is equal to the value
         * 
         * @return the condition
         */
        @Nonnull
        public ConditionBuilderNeedsRight equals() {
            // A builder step with no arguments, not an override of Object.equals; it only fixes
            // the operation.
            return new ConditionBuilderNeedsRight( propertyKey, Operation.Equals );
        }

        /**
         * Check if the property contains a value
         * 
         * @return the condition
         */
        @Nonnull
        public ConditionBuilderNeedsRight contains() {
            return new ConditionBuilderNeedsRight( propertyKey, Operation.Contains );
        }

        /**
         * Check if the property is greater than the value
         * 
         * @return the condition
         */
        public ConditionBuilderNeedsRight gt() {
            // GT and LT compare as floats when evaluated. An unparseable side makes the condition
            // false, so GT and LT can both be false.
            return new ConditionBuilderNeedsRight( propertyKey, Operation.GT );
        }

        /**
         * Check if the property is less than the value
         * 
         * @return the condition
         */
        public ConditionBuilderNeedsRight lt() {
            return new ConditionBuilderNeedsRight( propertyKey, Operation.LT );
        }
    }

    /**
     * Has a property and a operation and need a value to compare
     */
    public static class ConditionBuilderNeedsRight {

        private Operation operation;

        private String propertyKey;

        private ConditionBuilderNeedsRight( String key, Operation op ) {
            this.propertyKey = key;
            this.operation = op;
        }

        /**
         * Set the value to compare with the property
         * 
         * @param v the value
         * @return return a condition
         */
        @Nonnull
        public ConfigCondition value( @Nullable Object v ) {
            // Non-strings are stored as their String.valueOf text: 5 becomes "5" and null becomes
            // "null". Evaluation casts this param to String and Equals compares it with
            // String.equals, so it must be a string.
            if( !( v instanceof String ) ) {
                v = String.valueOf( v );
            }
            return new ConfigCondition( operation, propertyKey, v );
        }
    }

    /**
     * Create a condition, that need a complete. Start here to create a condition.
     * 
     * @return the condition
     */
    @Nonnull
    public ConditionBuilderEmpty createCondition() {
        return new ConditionBuilderEmpty();
    }

    /**
     * Create a condition that is always false
     * 
     * @return the condition
     */
    public ConfigCondition alwaysFalse() {
        // Returns the shared constant each time; no new instance is created.
        return ConfigCondition.FALSE;
    }

    /**
     * Create a condition that is always true
     * 
     * @return the condition
     */
    public ConfigCondition alwaysTrue() {
        return ConfigCondition.TRUE;
    }

    /**
     * Create a custom conditional action. A conditional action com with {@link ConfigKey} or {@link ConfigCondition}
     * can't create.
     * 
     * @param condition the condition
     * @param propKey the property key
     * @param action the action
     * @param value a value for action SetValue
     * @return the action
     */
    public ConfigConditionAction conditionActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey propKey,
                                                     @Nonnull Action action, String value ) {
        // Calls getKey() before the null check in the String overload, so a null ConfigKey ends in
        // NullPointerException, not IllegalArgumentException.
        return conditionActionFor( condition, propKey.getKey(), action, value );
    }

    /**
     * Create a custom conditional action. A conditional action com with {@link ConfigKey} or {@link ConfigCondition}
     * can't create.
     * 
     * @param condition the condition
     * @param propKey the property key
     * @param action the action
     * @param value a value for action SetValue
     * @return the action
     */
    public ConfigConditionAction conditionActionFor( @Nonnull ConfigCondition condition, @Nonnull String propKey,
                                                     @Nonnull Action action, String value ) {
        // The value may be null; Enable and Visible actions always pass null and only SetValue
        // uses it.
        if( condition == null || propKey == null || action == null ) {
            throw new IllegalArgumentException( "null not allowed" );
        }
        return new ConfigConditionAction( action, propKey, condition, value );
    }

    /**
     * Create a action that enable the property if the condition is true
     * 
     * @param cond the condition
     * @param propKey the property key
     * @return the action
     */
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition cond, @Nonnull ConfigKey propKey ) {
        return conditionActionFor( cond, propKey, Action.Enable, null );
    }

    /**
     * Create a action that enable the property if the condition is true
     * 
     * @param cond the condition
     * @param propKey the property key
     * @return the action
     */
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition cond, @Nonnull String propKey ) {
        return conditionActionFor( cond, propKey, Action.Enable, null );
    }

    /**
     * Create a action that set the property visible if the condition is true
     * 
     * @param cond the condition
     * @param propKey the property key
     * @return the action
     */
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition cond, @Nonnull ConfigKey propKey ) {
        return conditionActionFor( cond, propKey, Action.Visible, null );
    }

    /**
     * Create a action that set the property visible if the condition is true
     * 
     * @param cond the condition
     * @param propKey the property key
     * @return the action
     */
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition cond, @Nonnull String propKey ) {
        return conditionActionFor( cond, propKey, Action.Visible, null );
    }

    /**
     * Create a action that set the property with a value if the condition is true
     * 
     * @param cond the condition
     * @param propKey the property key
     * @param value to action
     * @return the action
     */
    public ConfigConditionAction setValueActionFor( @Nonnull ConfigCondition cond, @Nonnull ConfigKey propKey,
                                                    String value ) {
        return conditionActionFor( cond, propKey, Action.SetValue, value );
    }

    /**
     * Create a action that set the property with a value if the condition is true
     * 
     * @param cond the condition
     * @param propKey the property key
     * @param value to action
     * @return the action
     */
    public ConfigConditionAction setValueActionFor( @Nonnull ConfigCondition cond, @Nonnull String propKey,
                                                    String value ) {
        return conditionActionFor( cond, propKey, Action.SetValue, value );
    }

}
