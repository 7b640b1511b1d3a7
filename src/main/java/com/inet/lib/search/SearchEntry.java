package com.inet.lib.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * A found text of the searched application: the text, the component it belongs to, the path to it and the
 * {@code ShowStep} objects that show it. The steps are added from the inside out (first the highlighting of the
 * component, last the opening of the outermost container) and are performed in the reverse order.
 */
public class SearchEntry {

    /** The text to search in and to show in the result list. */
    private final String displayName;

    /** The component the text belongs to. */
    private final JComponent component;

    /** The steps, in the order they were added. */
    private final List<ShowStep> steps = new ArrayList<ShowStep>();

    /** The names of the containers on the way to the component, innermost first. */
    private final List<String> pathNames = new ArrayList<String>();

    /** The priority that the last call of {@link #isResultOf(String[])} found. */
    private int prio;

    /**
     * Creates a new entry.
     * 
     * @param displayName the text of the entry
     * @param component the component the text belongs to
     */
    public SearchEntry( String displayName, JComponent component ) {
        this.displayName = displayName;
        this.component = component;
    }

    /**
     * Returns the text of the entry.
     * 
     * @return the text
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Adds a step that shows the component. Steps of outer containers are added after those of inner ones.
     * 
     * @param step the step
     */
    public void addShowStep( ShowStep step ) {
        steps.add( step );
    }

    /**
     * Adds the name of a container on the way to the component. Names of outer containers are added after those of
     * inner ones; null is ignored.
     * 
     * @param name the name
     */
    public void addPathName( String name ) {
        if( name != null ) {
            pathNames.add( name );
        }
    }

    /**
     * Checks whether the entry matches all words of a search. Every word must occur in the text or in the path,
     * case is ignored.
     * 
     * @param search the words of the search
     * @return 0 if the entry does not match, else the priority of the match: 3 for each word the text starts
     *         with, 2 for each word within the text, 1 for each word found only in the path
     */
    public int isResultOf( String[] search ) {
        // A null text counts as empty, so it can match only through the path.
        String text = displayName == null ? "" : displayName.toLowerCase( Locale.ROOT );
        // The names are joined with a newline so that a word without a newline cannot match across
        // two names.
        String path = String.join( "\n", pathNames ).toLowerCase( Locale.ROOT );
        int result = 0;
        for( String word : search ) {
            // Empty words are skipped; if the search has no other words, the result is 0, the same
            // as no match.
            if( word.isEmpty() ) {
                continue;
            }
            word = word.toLowerCase( Locale.ROOT );
            // Only the best place counts for each word. Searching "ex pro" on the text "Export"
            // with the path name "Profile" gives 3 for "ex", which starts the text. It gives 1 for
            // "pro", found only in the path. The priority is 4.
            if( text.startsWith( word ) ) {
                result += 3;
            } else if( text.contains( word ) ) {
                result += 2;
            } else if( path.contains( word ) ) {
                result += 1;
            } else {
                // A single missing word rejects the entry, whatever the other words scored.
                result = 0;
                break;
            }
        }
        // Kept for getPrio; the next call overwrites it.
        prio = result;
        return result;
    }

    /**
     * Returns the priority that the last call of {@link #isResultOf(String[])} found.
     * 
     * @return the priority, higher is better
     */
    public int getPrio() {
        return prio;
    }

    /**
     * Shows the component to the user by performing all steps, the outermost first.
     */
    public void show() {
        // Reverse of the adding order: outer containers open first, so the inner component is
        // showing when the inner steps run.
        for( int i = steps.size() - 1; i >= 0; i-- ) {
            steps.get( i ).performShowStep();
        }
    }

    /**
     * Returns the text with the path, outermost name first, as it shows in the result list.
     * 
     * @return the text
     */
    @Override
    public String toString() {
        if( pathNames.isEmpty() ) {
            return displayName;
        }
        // The names "Fonts" and then "Options", added in that order to the text "Size", give "Size
        // (Options > Fonts)".
        StringBuilder builder = new StringBuilder( displayName ).append( " (" );
        for( int i = pathNames.size() - 1; i >= 0; i-- ) {
            builder.append( pathNames.get( i ) ).append( i > 0 ? " > " : ")" );
        }
        return builder.toString();
    }
}
