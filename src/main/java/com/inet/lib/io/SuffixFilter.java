package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.io.FileFilter;

/**
 * A FileFilter that accepts directories and the files whose name begins with a prefix and ends with one of the given
 * suffixes. The case of the names is ignored.
 */
@InternalApi
public class SuffixFilter implements FileFilter {

    private final String[] suffixes;

    private final String   prefix;

    /**
     * Create a filter.
     *
     * @param suffixes the accepted file suffixes, for example "txt" or ".txt"
     * @param prefix the prefix of the accepted file names, an empty string for all names
     */
    public SuffixFilter( String[] suffixes, String prefix ) {
        // The suffixes are copied and lowercased once, so accept only has to lowercase the file
        // name. Later changes to the caller's array do not affect the filter. A null prefix fails
        // here.
        this.suffixes = new String[suffixes.length];
        for( int i = 0; i < suffixes.length; i++ ) {
            this.suffixes[i] = suffixes[i].toLowerCase();
        }
        this.prefix = prefix.toLowerCase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept( File file ) {
        // Directories pass without any check of prefix or suffix.
        if( file.isDirectory() ) {
            return true;
        }
        String name = file.getName().toLowerCase();
        if( !name.startsWith( prefix ) ) {
            return false;
        }
        for( String suffix : suffixes ) {
            // This is a plain endsWith. "txt" also accepts "footxt", while ".txt" needs the dot.
            // An empty suffix array rejects every file.
            if( name.endsWith( suffix ) ) {
                return true;
            }
        }
        return false;
    }
}
