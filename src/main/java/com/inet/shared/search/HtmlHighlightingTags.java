package com.inet.shared.search;

/**
 * The HTML tags that enclose a highlighted part of a text, for example a match of a search.
 */
public interface HtmlHighlightingTags {

    /**
     * The tag before the highlighted text.
     *
     * @return the opening tag
     */
    String getOpeningTag();

    /**
     * The tag after the highlighted text.
     *
     * @return the closing tag
     */
    String getClosingTag();
}
