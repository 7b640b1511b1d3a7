package com.inet.lib.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The default rules to find the type of a value to read: type variables are replaced by the types that the class of
 * the object binds to them (or by their bound), wildcards by their upper bound.
 */
class TypeHelper {

    /**
     * No instances.
     */
    private TypeHelper() {
    }

    /**
     * Get the type of the value of a field of the given object.
     *
     * @param object the object that has the field
     * @param field the field
     * @return the resolved generic type of the field
     */
    static Type getGenericType( Object object, Field field ) {
        // A plain class has no type variables, so there is nothing to bind.
        Type type = field.getGenericType();
        if( type instanceof Class ) {
            return type;
        }
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> declaring = field.getDeclaringClass();
        // Walks from the object's class upward, so the bindings of a subclass are known when its
        // superclass arguments are resolved. Example: D extends C<Integer>, and C<X> extends A<X>.
        // D gives X to Integer, then C gives A's T to Integer.
        for( Class<?> c = object.getClass(); c != null && c != declaring; c = c.getSuperclass() ) {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType ) {
                Type[] args = ((ParameterizedType)superType).getActualTypeArguments();
                // The superclass is not null here, because its generic form is parameterized; args
                // and vars have the same length.
                TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
                for( int i = 0; i < vars.length; i++ ) {
                    bindings.put( vars[i], resolve( args[i], bindings ) );
                }
            }
        }
        return resolve( type, bindings );
    }

    /**
     * Get the type of the value of a map entry.
     *
     * @param key the key of the entry
     * @param valueType the declared value type of the map
     * @return the type to read
     */
    static Type getMapValueType( Object key, Type valueType ) {
        // Without bindings, every type variable falls back to its first bound.
        return resolve( valueType, null );
    }

    /**
     * Get the type of the next element of a collection.
     *
     * @param collection the collection with the elements read so far
     * @param valueType the declared element type
     * @return the type to read
     */
    static Type getCollectionValueType( Collection<?> collection, Type valueType ) {
        return resolve( valueType, null );
    }

    /**
     * Replace type variables and wildcards by concrete types.
     *
     * @param type the type
     * @param bindings the known types of type variables or null
     * @return the type without variables and wildcards
     */
    private static Type resolve( Type type, Map<TypeVariable<?>, Type> bindings ) {
        if( type instanceof TypeVariable ) {
            Type bound = bindings != null ? bindings.get( type ) : null;
            if( bound != null ) {
                return bound;
            }
            // An unbounded variable has Object as its only bound.
            bound = ((TypeVariable<?>)type).getBounds()[0];
            // the raw class of a generic bound, a bound like Comparable<T> refers to the variable itself
            return bound instanceof ParameterizedType ? ((ParameterizedType)bound).getRawType() : resolve( bound, bindings );
        }
        if( type instanceof WildcardType ) {
            // A "? super X" wildcard has Object as upper bound, so it is read as Object.
            return resolve( ((WildcardType)type).getUpperBounds()[0], bindings );
        }
        if( type instanceof ParameterizedType ) {
            ParameterizedType pType = (ParameterizedType)type;
            Type[] args = pType.getActualTypeArguments();
            boolean changed = false;
            for( int i = 0; i < args.length; i++ ) {
                Type arg = resolve( args[i], bindings );
                changed |= arg != args[i];
                args[i] = arg;
            }
            // A new type is built only if an argument changed; otherwise the original instance is
            // returned.
            return changed ? new JsonParameterizedType( (Class<?>)pType.getRawType(), args ) : type;
        }
        if( type instanceof GenericArrayType ) {
            Type component = resolve( ((GenericArrayType)type).getGenericComponentType(), bindings );
            // Example: T[] with T bound to String becomes String[].class. A component that is
            // still parameterized keeps the original array type.
            if( component instanceof Class ) {
                return Array.newInstance( (Class<?>)component, 0 ).getClass();
            }
        }
        return type;
    }
}
