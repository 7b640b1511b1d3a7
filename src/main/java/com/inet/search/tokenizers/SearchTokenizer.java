package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The definition for all tokenizers.
 * 
 */
@InternalApi
public interface SearchTokenizer
{

    /**
     * This tokens will be used for search.
     */
    public static final int SEARCH = 1;

    /**
     * This tokens will be used for boosting.
     */
    public static final int BOOSTING = 2;

    /**
     * This tokens will be used for search and for boosting
     */
    public static final int BOTH = SEARCH | BOOSTING;

    /**
     * Return all tokens of the value.
     * @param value the value to get tokens from
     * @param mode of the tokens search/boosting or both
     * @return a set
     */
    @Nonnull
    public Set<String> tokens( Object value, int mode );

}
