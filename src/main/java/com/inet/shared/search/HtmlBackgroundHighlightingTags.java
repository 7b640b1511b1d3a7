package com.inet.shared.search;

/**
 * Highlights a text with a background color.
 */
public class HtmlBackgroundHighlightingTags implements HtmlHighlightingTags {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOpeningTag() {
        // The style is inline, so the highlight shows without any stylesheet on the page.
        return "<span style=\"background-color:#fff59d\">";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClosingTag() {
        return "</span>";
    }
}
