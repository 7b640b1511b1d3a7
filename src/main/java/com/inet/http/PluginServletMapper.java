/*
 * Maps request paths to PluginServlets. The constructor takes the PluginServlet extensions plus
 * three built-in servlets, packs all path specs into a flat int-array trie and picks a default
 * servlet. findServlet walks that trie for the longest spec ending on a path-segment boundary and
 * falls back to the default servlet. selectServlet decides whether a root-mapped servlet keeps a
 * request. When built from a previous mapper, only servlets not already present are initialized,
 * and those no longer present are destroyed.
 */
package com.inet.http;

import com.inet.authentication.FormLoginServlet;
import com.inet.authentication.LoginServlet;
import com.inet.logging.LogManager;
import com.inet.permissions.AnonymousServlet;
import com.inet.plugin.DynamicExtensionManager;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet mapper class.
 */
class PluginServletMapper {

    private List<PluginServlet> servlets;
    /**
     * Trie of 3-int nodes: character, index of the first child, and servlet list index + 1 or 0.
     * Each sibling list ends with a node whose character is -1, and a child index of 0 means no
     * children.
     */
    private int[] pathTrie = new int[]{-1};
    /**
     * The servlet that "/report" resolves to, or null when that match is only the root-mapped
     * servlet.
     */
    private PluginServlet defaultServlet;

    /**
     * Parameter names that still let a plain GET or POST to "/" stay with the root-mapped servlet
     * in selectServlet.
     */
    private static final HashSet<String> reservedParameterNames = new HashSet<>( Arrays.asList( new String[]{
                                                                                                              "locale",
                                                                                                              "embedded",
                                                                                                              "method",
                                                                                                              "modulepath",
                                                                                                              "context",
                                                                                                              "application_context",
                                                                                                              "themetimestamp",
                                                                                                              "themecolors",
                                                                                                              "theme",
                                                                                                              "userid",
                                                                                                              "notificationgroupkey"
    } ) );

    PluginServletMapper( ServletConfig config, @Nullable PluginServletMapper previous ) throws ServletException {
        servlets = DynamicExtensionManager.getInstance().get( PluginServlet.class );
        servlets.add( new AnonymousServlet() );
        servlets.add( new LoginServlet() );
        servlets.add( new FormLoginServlet() );
        // The trie must exist before the lookup on the next line. defaultServlet is still null
        // there, so the lookup returns the real match for "/report", not a fallback.
        pathTrie = buildPathTrie();
        defaultServlet = findServlet( "/report" );
        // A match only through the root spec "/" does not count as a default servlet.
        if( defaultServlet != null && "/".equals( defaultServlet.getPathSpec() ) ) {
            defaultServlet = null;
        }
        List<PluginServlet> oldServlets = previous != null ? previous.servlets : null;
        for( PluginServlet servlet : servlets ) {
            // Membership is decided by the list's contains, so a servlet equal to one in the
            // previous mapper is not initialized a second time.
            if( oldServlets != null && oldServlets.contains( servlet ) ) {
                continue; // init only servlet that are newly added
            }
            servlet.init( config );
        }
        if( oldServlets != null ) {
            for( PluginServlet servlet : oldServlets ) {
                if( !servlets.contains( servlet ) ) { // destroy all missing servlets
                    servlet.destroy();
                }
            }
        }
    }

    void destroyServlets() {
        for( PluginServlet servlet : servlets ) {
            servlet.destroy();
        }
    }

    PluginServlet selectServlet( PluginServlet servlet, String path, HttpServletRequest request ) {
        // At the root path, a GET or POST whose parameter names are all reserved stays with the
        // root servlet. Any other parameter, or any other method, moves the request to the default
        // servlet.
        if( "/".equals( path ) ) {
            String method = request.getMethod();
            if( "GET".equals( method ) || "POST".equals( method ) ) { // only requests without other than the reserved parameters
                Enumeration<?> parameterNames = request.getParameterNames();
                while( parameterNames.hasMoreElements() ) {
                    if( !reservedParameterNames.contains( parameterNames.nextElement() ) ) {
                        return defaultServlet;
                    }
                }
                return servlet;
            }
        } else if( path.startsWith( "/webaction." ) ) {
            return servlet;
        }

        return defaultServlet;
    }

    PluginServlet findServlet( String path ) {
        int[] pathTrie = this.pathTrie;
        PluginServlet bestMatch = null;
        char ch;
        int i = 0;

        // Each step scans the current sibling list for the next character and moves to that node's
        // child list. The walk stops when the character is not found or the matched node has no
        // children.
        nextChar: for( int j = 0, len = path.length(); j < len; j++ ) {
            ch = path.charAt( j );
            while( pathTrie[i] != -1 ) {
                if( pathTrie[i] == ch ) {
                    int index = pathTrie[i + 2];
                    if( index != 0 ) {
                        // Matches exact path or end of path fragment in '/' of the given path?
                        if( j == len - 1 || ch == '/' || path.charAt( j + 1 ) == '/' ) {
                            bestMatch = servlets.get( index - 1 );
                        }
                    }
                    i = pathTrie[i + 1];
                    if( i == 0 ) {
                        break nextChar;
                    }
                    continue nextChar;
                }
                i += 3;
            }
            break;
        }

        // Nothing matched, not even "/", so the default servlet is used if one exists.
        if( bestMatch == null && defaultServlet != null ) {
            bestMatch = defaultServlet;
        }

        return bestMatch;
    }

    boolean isDefaultServlet( @Nonnull PluginServlet servlet ) {
        return servlet == defaultServlet;
    }

    private int[] buildPathTrie() {
        int servletCount = servlets.size();
        // Example: a single servlet "/a" counts 3 characters and gets an 18-int array.
        int pathCharCount = 1; // root
        for( int i = servletCount; i > 0; ) {
            pathCharCount += servlets.get( --i ).getPathSpec().length();
        }

        // every node takes 3 ints: character, index of the child nodes, servlet id (index + 1)
        int[] trie = new int[6 * pathCharCount];

        // Default, empty node
        trie[0] = -1;
        // first free position after the root node
        int freeTriePos = 3;

        // the servlets are inserted from the last to the first
        for( int i = servletCount; i > 0; ) {
            // Servlets go in from last to first, and a later insert overwrites an existing node's
            // servlet id. So for duplicate specs the servlet earliest in the list wins, after a
            // warning.
            int currentNode = 0; // Start at root node
            String pathSpec = servlets.get( --i ).getPathSpec();
            int length = pathSpec.length();
            for( int o = 0; o < length; o++ ) {
                char ch = pathSpec.charAt( o );
                nodeSearch: for(;;) {
                    // Reaching a -1 terminator means the character is new at this level.
                    // Everything from here moves up three ints, and child indexes beyond this
                    // position are raised by three. A parent index equal to this position is left
                    // alone and now points at the new node as list head.
                    if( trie[currentNode] == -1 ) { // end of the sibling nodes, insert a new character node here
                        // shift the following nodes
                        System.arraycopy( trie, currentNode, trie, currentNode + 3, freeTriePos - currentNode );
                        freeTriePos += 3;
                        // sweep through to adjust references to the new index
                        for( int k = 1; k < freeTriePos; k += 3 ) {
                            if( trie[k] > currentNode ) {
                                trie[k] += 3;
                            }
                        }
                        trie[currentNode] = ch; // Set character
                        if( o == length - 1 ) { // last char?
                            warnDuplicateServlet( trie[currentNode + 2], i + 1 );
                            trie[currentNode + 2] = i + 1; // Expand with servlet id
                            break nodeSearch;
                        } else {
                            // The rest of the spec becomes a chain of one-node lists, each
                            // followed by its own -1 terminator, which is why every character is
                            // budgeted 6 ints.
                            trie[currentNode + 1] = freeTriePos; // Set child reference to next index
                            // append the remaining characters as a chain of nodes
                            for( o++; o < length; o++ ) {
                                // Example for "/a" into an empty trie: '/' sits at 0 with child 6
                                // and its terminator at 3, then 'a' sits at 6 with servlet id 1
                                // and its terminator at 9.
                                trie[freeTriePos] = pathSpec.charAt( o );
                                if( o == length - 1 ) { // last char?
                                    warnDuplicateServlet( trie[currentNode + 2], i + 1 );
                                    trie[freeTriePos + 2] = i + 1; // Expand with servlet id
                                } else {
                                    trie[freeTriePos + 1] = freeTriePos + 6; // Set child reference
                                }
                                freeTriePos += 3;
                                trie[freeTriePos] = -1;
                                freeTriePos += 3;
                            }
                            break nodeSearch;
                        }
                    }
                    // Otherwise, search for node
                    if( trie[currentNode] == ch ) {
                        if( o == length - 1 ) { // last char?
                            warnDuplicateServlet( trie[currentNode + 2], i + 1 );
                            trie[currentNode + 2] = i + 1; // Expand with servlet id
                            break nodeSearch;
                        } else {
                            // Follow to next character node
                            int nextTrieIndex = trie[currentNode + 1];
                            // An existing node without children first gets a new empty list, just
                            // a terminator, at the free position.
                            if( nextTrieIndex == 0 ) {
                                // add a new empty entry for the next char
                                nextTrieIndex = freeTriePos;
                                trie[currentNode + 1] = nextTrieIndex;
                                trie[freeTriePos] = -1;
                                freeTriePos += 3; /* Increase to next free entry */
                            }
                            currentNode = nextTrieIndex;
                            break nodeSearch;
                        }
                    }
                    // character mismatch? Next node
                    currentNode += 3;
                }
            }
        }

        return trie;
    }

    private void warnDuplicateServlet( int existingServletId, int newServletId ) {
        // Id 0 means no servlet owned the node yet, so there is no duplicate.
        if( existingServletId == 0 ) {
            return;
        }
        PluginServlet newServlet = servlets.get( newServletId - 1 );
        LogManager.getConfigLogger().warn( "Duplicate PluginServlet for path '" + newServlet.getPathSpec() + "' " + newServlet.getClass() + ", "
                                           + servlets.get( existingServletId - 1 ).getClass() );
    }
}
