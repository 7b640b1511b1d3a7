package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Resolves the types of the values while reading JSON or binary JSON. Override it to choose the type of a value from
 * the data that was read before, for example from another field of the same object.
 */
public class JsonTypeResolver {

    /**
     * The default resolver, it uses the declared generic types.
     */
    public static final JsonTypeResolver DEFAULT = new JsonTypeResolver();

    /**
     * Get the type of the value of a field. The default is the declared generic type of the field with the type
     * variables resolved for the class of the object.
     *
     * @param object the object whose field is read, the fields before were already set
     * @param field the field
     * @return the type to read
     */
    protected Type getGenericType( Object object, Field field ) {
        // Delegates to TypeHelper, which binds type variables by walking the generic superclasses
        // of the object's class up to the class that declares the field.
        return TypeHelper.getGenericType( object, field );
    }

    /**
     * Get the type of the value of a map entry. The default is the value type of the map.
     *
     * @param key the key of the entry that was read
     * @param valueType the value type of the map
     * @return the type to read
     */
    protected Type getMapValueType( Object key, Type valueType ) {
        // The default ignores the key; it is passed so that an override can choose the value type
        // from it.
        return TypeHelper.getMapValueType( key, valueType );
    }
}
