package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * Common methods for managing the directory structure of file system persistence implementations.
 * 
 *
 */
@InternalApi
public class FileSystemPersistenceDirectoryStructure
{

    /**
     * The prefix of the names of branch directories.
     */
    public static final char BRANCH_DIR_NAME_PREFIX = '_';
    
    /**
     * Branch names are the prefix plus the first three characters of the ID string, e.g. "_abc".
     * Both building and recognizing branch names depend on this length.
     */
    public static final int BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX = 3;

    private final Path directory;

    /**
     * Creates a new instance of FileSystemPersistenceDirectoryStructure and automatically creates all necessary
     * required directories if they do not exist.
     * 
     * @param directory the path to the directory
     */
    public FileSystemPersistenceDirectoryStructure( Path directory )
    {
        if( directory == null ) {
            throw new IllegalArgumentException( "directory must not be null" );
        }
        this.directory = directory;
        // Missing parent directories are created as well. An existing directory is left as it is.
        directory.toFile().mkdirs();
    }

    /**
     * Returns a new instance of Iterator that iterates over the IDs of the nodes stored in the branch directories.
     *
     * @param extraFileName name of additional file which must exist to consider given entry valid. Only directories
     *            containing this file will be reported. If set to <code>null</code>,
     *            additional file will not be checked.
     *
     * @return Iterator of GUID
     */
    public NodeIdIterator getNodeIdIterator( @Nullable String extraFileName )
    {
        return new NodeIdIterator( directory, extraFileName );
    }

    /**
     * Returns path to directory defined by the first three characters of given node id. The path returned does not
     * have to exist on the disk.
     *
     * @param nodeId node id
     * @return the path to the directory for the given id
     */
    public Path getBranchDirectory( GUID nodeId )
    {
        // Example: an ID whose string starts with "abc" maps to directory/_abc. The ID string must
        // have at least three characters.
        final String branchName = BRANCH_DIR_NAME_PREFIX + nodeId.toString().substring( 0, 3 );
        return directory.resolve( branchName );
    }

    /**
     * Method will return path to directory assigned to given id. The path returned does not have to exist on the disk.
     *
     * @param nodeId node id
     * @return the path to the directory for the given id
     */
    public Path getNodeDirectory( GUID nodeId )
    {
        // The resulting layout is directory/_abc/<id>, which NodeIdIterator expects when it scans
        // branches.
        return getBranchDirectory( nodeId ).resolve( nodeId.toString() );
    }

    /**
     * Returns path to json file assigned to node id. It does not have to exist on the disk.
     *
     * @param nodeId node id
     * @return the path to json file for given id
     */
    public Path getJsonDataFile( GUID nodeId )
    {
        return getJsonDataFile( getNodeDirectory( nodeId ) );
    }

    /**
     * Returns path to json file assigned to path. It does not have to exist on the disk.
     * 
     * @param node the path of node where the json file is stored
     * @return the path to json file for given node
     */
    public static Path getJsonDataFile( Path node )
    {
        // Example: .../_abc/<id> resolves to .../_abc/<id>/<id>.json. The path must have a file
        // name.
        return node.resolve( node.getFileName().toString() + ".json" );
    }

    /**
     * @return true when the file name has the format of a branch directory name: the prefix followed by
     *             three valid ID characters. Neither the file type nor the content is checked.
     */
    public static boolean isBranchDirectory( File file )
    {
        String name = file.getName();
        if( !name.startsWith( String.valueOf( BRANCH_DIR_NAME_PREFIX ) ) )
        {
            return false;
        }
        // Example: with prefix "_" and length 3, only names of exactly four characters pass.
        if( name.length() != BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX + String.valueOf( BRANCH_DIR_NAME_PREFIX ).length() )
        {
            return false;
        }
        // The prefix is dropped so that only the three ID characters are checked.
        return isValidGuid( name.substring( 1 ) );
    }

    private static boolean isValidGuid( String name )
    {
        try
        {
            GUID.checkID( name );
            return true;
        }
        catch( Throwable t )
        {
            return false;
        }
    }
}
