/*
 * Turns a permission value into search tokens: a String as it is, a set of Permission objects as
 * their keys. Null, an empty set or a mode without the SEARCH bit gives an empty set.
 */
package com.inet.search.tokenizers;

import com.inet.permissions.Permission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The tokenizer for permissions.
 *
 */
public class PermissionsTokenizer implements SearchTokenizer
{
    /**
     * {@inheritDoc} tokens are the full value.
     */
    @Nonnull
    @Override
    public Set<String> tokens( Object value, int mode )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }

        if( (mode & SEARCH) > 0 )
        {
            // An exact class check. The String is returned unchanged, without lowercasing or
            // normalizing.
            if( value.getClass() == String.class )
            {
                return Collections.singleton( (String)value );
            }
            // Any value that is not a String must be a Set of Permission here.
            Set<Permission> permissionSet = (Set<Permission>)value;
            if( permissionSet.isEmpty() )
            {
                return Collections.emptySet();
            }
            HashSet<String> set = new HashSet<>();
            for( Permission permission : permissionSet )
            {
                set.add( permission.getKey() );
            }
            return set;
        }
        return Collections.emptySet();
    }
}
