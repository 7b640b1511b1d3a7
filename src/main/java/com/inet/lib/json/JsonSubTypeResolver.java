package com.inet.lib.json;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Decides which sub type of a class is created for a JSON object. It is registered with
 * {@link Json#registerTypeResolver(Class, JsonSubTypeResolver)}. The reader first collects all fields of the object and
 * then asks the resolver for the type to create.
 *
 * @param <T> the base type
 */
@FunctionalInterface
public interface JsonSubTypeResolver<T> {

    /**
     * Get the type of the object to create.
     *
     * @param jsonObject the values of the fields that the base type declares, by field name
     * @param context the fields that the base type does not declare, by name, with the not yet converted values
     * @return the type to create, the base type or a sub type of it
     * @throws JsonException if no type fits the data
     */
    Type getTypeFor( Map<String, Object> jsonObject, HashMap<String, Object> context ) throws JsonException;
}
