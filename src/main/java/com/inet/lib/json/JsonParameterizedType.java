package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

/**
 * A generic type with actual type arguments, for example <code>new JsonParameterizedType( List.class, String.class )</code>
 * for <code>List&lt;String&gt;</code>. It is equal to the ParameterizedType of the Java reflection for the same type.
 */
public class JsonParameterizedType implements ParameterizedType {

    private final Class<?> rawType;

    private final Type[]   typeArguments;

    /**
     * Create a parameterized type.
     *
     * @param rawType the generic class
     * @param typeArguments the actual type arguments
     */
    public JsonParameterizedType( Class<?> rawType, Type... typeArguments ) {
        this.rawType = rawType;
        this.typeArguments = typeArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type[] getActualTypeArguments() {
        // A copy is returned, so callers cannot change the arguments this instance uses for equals
        // and hashCode.
        return typeArguments.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getRawType() {
        return rawType;
    }

    /**
     * The declaring class of the raw type, like the Java reflection returns it.
     *
     * @return the owner type or null
     */
    @Override
    public Type getOwnerType() {
        return rawType.getDeclaringClass();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof ParameterizedType) ) {
            return false;
        }
        ParameterizedType other = (ParameterizedType)obj;
        // Compares against any ParameterizedType, so reflection types match too. The owner is
        // compared as well, so a nested class differs from a top-level class with the same
        // arguments.
        return rawType.equals( other.getRawType() ) && Objects.equals( getOwnerType(), other.getOwnerType() )
                        && Arrays.equals( typeArguments, other.getActualTypeArguments() );
    }

    /**
     * The same hash code as the ParameterizedType of the Java reflection.
     */
    @Override
    public int hashCode() {
        // The owner hash is 0 for a top-level class, because Objects.hashCode maps the null owner
        // to 0. This keeps the hash equal whenever equals is true.
        return Arrays.hashCode( typeArguments ) ^ Objects.hashCode( getOwnerType() ) ^ rawType.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // No owner prefix is written. For example, List with String gives
        // "java.util.List<java.lang.String>", and no arguments give "java.util.List<>".
        StringBuilder sb = new StringBuilder( rawType.getName() ).append( '<' );
        for( int i = 0; i < typeArguments.length; i++ ) {
            sb.append( i > 0 ? ", " : "" ).append( typeArguments[i].getTypeName() );
        }
        return sb.append( '>' ).toString();
    }
}
