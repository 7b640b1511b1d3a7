package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

/**
 * Base class intended for definition of fields on users or groups.
 * 
 * @param <VALUE> type of value for this field
 */
@InternalApi
public abstract class Field<VALUE>
{
    private final String key;

    private VALUE defaultValue;

    private final SearchTag searchTag;

    private final Class<VALUE> valueType;
    
    /**
     * Constructor to initiate necessary attributes with the given key and no search tag.
     * 
     * @param key the key of the field, see {@link #getKey()}
     * @param defaultValue the default value, see {@link #getDefaultValue()}
     */
    public Field( String key, VALUE defaultValue )
    {
        // No search tag is kept. The key is validated and then stored in lower case by the private
        // constructor.
        this( key, null, defaultValue );
    }

    /**
     * Constructor to initiate necessary attributes with search tag, <b>field
     * key will be the value of the search tag.</b>
     * 
     * @param searchTag the search tag of the field, see {@link #getSearchTag()}
     * @param defaultValue the default value, see {@link #getDefaultValue()}
     */
    public Field( SearchTag searchTag, VALUE defaultValue )
    {
        // The key is taken from the search tag's tag inside the private constructor. A null tag
        // fails there with IllegalArgumentException.
        this( null, searchTag, defaultValue );
        if( searchTag == null ) {
            throw new IllegalArgumentException( "search tag must not be null" );
        }
    }

    private Field( String key, SearchTag searchTag, VALUE defaultValue )
    {
        if( searchTag != null ) {
            // A search tag always overrides the key argument, so both public constructors end up
            // with a validated key.
            key = searchTag.getTag();
        }
        // Validation runs on the key as given, then it is lowercased so keys match
        // case-insensitively, e.g. "Department" is stored as "department".
        this.key = throwIfInvalidKey( key ).toLowerCase();

        this.defaultValue = defaultValue;
        this.searchTag = searchTag;
        // This must run in the constructor, because validate() depends on valueType from the first
        // call on.
        this.valueType = resolveValueType();
    }

    private Class<VALUE> resolveValueType()
    {
        // The direct superclass of the concrete class must be declared with a plain class as its
        // first type argument, e.g. extends UserField<String>. A further subclass of that class is
        // not parameterized and throws here. A type variable or a parameterized argument such as
        // List<String> fails the Class cast.
        Type superclass = getClass().getGenericSuperclass();
        if( superclass instanceof ParameterizedType ) {
            Type[] arg = ( (ParameterizedType)superclass ).getActualTypeArguments();
            if( arg != null && arg.length > 0 ) {
                return (Class<VALUE>)arg[0];
            }
        }
        throw new IllegalArgumentException( "Wrong generic type declaration" );
    }

    /**
     * Throws exception if the given key is invalid
     * 
     * @param key the key to be tested
     * @return key (without spaces)
     * @throws IllegalArgumentException if the key definition is invalid
     */
    public static String throwIfInvalidKey( String key )
    {
        // Null is checked first so the later calls cannot throw NullPointerException. Only the
        // space character is rejected; a key made only of other whitespace fails the emptiness
        // check.
        String msg = null;
        if( key == null )
        {
            msg = "key must not be null";
        }
        else if( key.contains( " " ) )
        {
            msg = "key must not contain space characters";
        }
        else if( key.trim().isEmpty() )
        {
            msg = "key must not be empty";
        }
        if( msg != null )
        {
            throw new IllegalArgumentException( msg );
        }
        // Returned unchanged; the constructor does the lowercasing.
        return key;
    }

    /**
     * @return the key, never null or an empty string. Space characters are not allowed, case insensitive.
     */
    public final String getKey()
    {
        return key;
    }

    /**
     * @return a search tag for this field.
     */
    public final SearchTag getSearchTag()
    {
        return searchTag;
    }

    /**
     * @return the type of value for this field
     */
    public final Class<VALUE> getValueType()
    {
        return valueType;
    }

    /**
     * Get the value if valid, the default value otherwise. If value is not valid, the log message will be logged.
     * 
     * @param value to be validated
     * @param entryID the ID of the user or group whose value is being checked or null if value should not be
     *            validate for a specific user or group
     * @return valid value of default value if value is not valid
     */
    public VALUE getValidOrDefaultValue( VALUE value, @Nullable GUID entryID )
    {
        try
        {
            // Subclasses may override validate with stricter rules, so a null value can also end
            // up in the catch block.
            validate( value );
            return value;
        }
        catch( FieldValidationException e )
        {
            String msg;
            if( entryID != null )
            {
                msg = String.format(
                    "Value of the field \"%s\" defined for entry with ID \"%s\" is invalid. Default value will be used instead. Reason: %s",
                    getKey(), entryID, e.getMessage() );
            }
            else
            {
                msg = String.format(
                    "Value of the field \"%s\" is invalid. Default value will be used instead. Reason: %s", getKey(),
                    e.getMessage() );
            }

            // The base validate accepts null, so this only happens when a subclass rejects null.
            // That case is logged at debug level, while a non-null invalid value is logged as a
            // warning.
            if( value == null )
            {
                UsersAndGroups.LOGGER.debug( msg );
            }
            else
            {
                UsersAndGroups.LOGGER.warn( msg );
            }

            // The rejected value is never returned, only a copy of the default.
            return getDefaultValue();
        }
    }

    /**
     * Validates the given value.
     * 
     * @param value to be validated
     * @throws FieldValidationException if value is invalid
     */
    public void validate( VALUE value )
    {
        // Null always passes. Subtypes pass, e.g. an Integer for a field typed Number.
        if( value != null && !valueType.isAssignableFrom( value.getClass() ) ) {
            throw new FieldValidationException(
                UsersAndGroups.MSG.getMsg( "fieldvalidation.invalidvaluetype", value.getClass() ) );
        }
    }

    /**
     * @return a copy of the default value
     */
    public final VALUE getDefaultValue()
    {
        // The default goes through copyValue, so a field with any value type other than String,
        // Number or Boolean must override copyValue or this throws.
        return copyValue( defaultValue );
    }

    /**
     * @return a copy of the default value
     */
    public VALUE getValueForPrivilegedUser()
    {
        return copyValue( defaultValue );
    }

    /**
     * Set a new default value. This will overwrite the default value for this instance of the field only
     * 
     * @param defaultValue the new value
     */
    protected void setDefaultValue( VALUE defaultValue )
    {
        // The value is neither copied nor validated here.
        this.defaultValue = defaultValue;
    }

    /**
     * If the value is a String, a Number or a Boolean, the value is just returned. For any other type this method
     * needs to be overwritten.
     * 
     * @param value the value
     * @return a (new) copy of the value
     */
    public VALUE copyValue( VALUE value )
    {
        // Null and String, Number or Boolean values are returned as the same instance; any other
        // type throws IllegalArgumentException.
        if( value != null && !(value instanceof String) && !(value instanceof Number)
            && !(value instanceof Boolean) )
        {
            throw new IllegalArgumentException( "You need to implement copyValue" );
        }
        return value;
    }

    /**
     * Returns the key of this field.
     */
    @Override
    public String toString()
    {
        return getKey();
    }

    /**
     * Whether a change of this field's value should be logged. Override this method to disable the logging.
     * @return true if a change should be logged, false otherwise
     */
    public boolean isValueChangeLoggable()
    {
        return true;
    }
}
