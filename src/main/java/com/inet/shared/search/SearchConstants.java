package com.inet.shared.search;

import java.util.regex.Pattern;

/**
 * Constants for the search functions.
 */
public class SearchConstants {

    /**
     * A special token that represents an HTML-quoted ellipsis {@code "&hellip;"}.
     */
    public static final String HTML_ELLIPSIS = "&hellip;";

    /**
     * All the special characters that should be filtered.
     */
    public static final String NEWLINE_RETURN_TAB = "\n\r\t";

    private static final String NON_BREAKING_SPACE = String.valueOf('\u00A0');

    /**
     * Quoted for use inside a regex character class: dot, caret, brackets and backslash are
     * escaped, and the hyphen comes last so it is literal. Unlike DELIMITERS, this has the dot but
     * no colon; the tokenizer regex adds the colon and the newline, return and tab characters.
     */
    private static final String PATTERN = NON_BREAKING_SPACE + " \\.!?_<>\u00A7$%&,#'\u00B4`\\^|+*~\"/\\\\()\\[\\]={};@-";

    /**
     * Delimiters that are defined for tokenization of text.
     */
    public static final String DELIMITERS = NON_BREAKING_SPACE + " !?_<>\u00A7$%&,:#'\u00B4`^|+*~\"/\\()[]={};@-";

    /**
     * String representation of the pattern used for splitting text.
     */
    public static final String TEXT_TOKENIZER_SPLIT_REGEX = "[:" + NEWLINE_RETURN_TAB + PATTERN + "]";

    /**
     * Compiled pattern used for splitting text.
     */
    public static final Pattern TEXT_TOKENIZER_SPLIT_PATTERN = Pattern.compile(TEXT_TOKENIZER_SPLIT_REGEX);

    /**
     * String representation of the pattern used in the usual search.
     */
    public static final String SEARCH_CONDITION_SPLIT_REGEX = "[" + PATTERN + "]";

    /**
     * Compiled pattern used in the usual search.
     */
    public static final Pattern SEARCH_CONDITION_SPLIT_PATTERN = Pattern.compile(SEARCH_CONDITION_SPLIT_REGEX);

}
