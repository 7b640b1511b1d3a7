package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A state of an item
 */
@JsonData
public class ConfigCondition
{

    /**
     * The operations of a condition
     */
    public enum Operation
    {
        Equals,
        Contains,
        GT,
        LT,
        Or,
        And,
        Not,
        True,
        False
    }

    /**
     * A condition that is always true
     */
    public static ConfigCondition TRUE = new ConfigCondition( Operation.True );

    /**
     * A condition that is always false
     */
    public static ConfigCondition FALSE = new ConfigCondition( Operation.False );

    private Operation op;

    private Object[] params;

    /**
     * Create a condition with the given parameters
     * 
     * @param op the operation
     * @param param the parameters of the operation
     */
    public ConfigCondition( Operation op, Object... param )
    {
        this.op = op;
        // The varargs array is kept as it is, so later changes by the caller to that array are
        // visible here.
        params = param;
    }

    /**
     * Create a condition with the given parameters
     * 
     * @param op the operation
     * @param params the parameters of the operation
     */
    public ConfigCondition( Operation op, List<?> params )
    {
        this.op = op;
        // Copied into a new array, so later changes to the list are not seen. A null list throws
        // NullPointerException.
        this.params = params.toArray();
    }

    /**
     * Return the operation
     * 
     * @return the operation
     * @see Operation
     */
    public Operation getOp()
    {
        return op;
    }

    /**
     * Return the value for the operation see {@link Operation}
     * 
     * @return the value for the operation
     */
    public Object[] getParams()
    {
        // Returns the internal array, so changes to it change this condition.
        return params;
    }
}
