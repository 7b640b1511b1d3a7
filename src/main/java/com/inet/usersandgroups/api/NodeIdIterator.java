/*
 * Yields the IDs of nodes stored under a directory of branch folders, branch by branch in name
 * order and, inside each branch, in ID string order. Branch folders are listed lazily on the first
 * hasNext or next call, and each branch is read whole into a BranchNodeList, with branches that
 * hold no valid node skipped. A node counts only if its folder contains a JSON file named after
 * the ID and, when given, the extra file. The answer of hasNext is cached in state until next
 * consumes an element, so repeated hasNext calls do not advance.
 */
package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * Iterator over entity nodes, directories in file system representing different branches.
 *
 */
@InternalApi
public class NodeIdIterator implements Iterator<GUID>
{

    /**
     * UNKNOWN means no lookup has happened since the last consumed element; the other two cache
     * the result of computeState.
     */
    private enum IterationState
    {
        HAS_NEXT, HAS_NOT_NEXT, UNKNOWN
    }

    private File branchesDirectory;

    private String extraFileName;
    /**
     * Null until the first computeState; afterwards it holds the branch folders sorted by name.
     */
    private File[] branchDirectories;
    /**
     * The branch currently being drained; its index points into branchDirectories.
     */
    private BranchNodeList currentBranch;
    private IterationState state;

    /**
     * Create a new iterator for given directory.
     *
     * @param dirWithBranches Directory containing branch sub-directories
     * @param extraFileName Additional file that must be present in directory to consider it valid.
     *            If <code>null</code>, this extra check will be skipped.
     */
    public NodeIdIterator( Path dirWithBranches, @Nullable String extraFileName )
    {
        // Starting at UNKNOWN defers all disk access until the first hasNext or next call.
        this.state = IterationState.UNKNOWN;
        branchesDirectory = dirWithBranches.toFile();
        this.extraFileName = extraFileName;
    }

    @Override
    public boolean hasNext()
    {
        if( state == IterationState.UNKNOWN )
        {
            state = computeState();
        }
        return state == IterationState.HAS_NEXT;
    }

    private IterationState computeState()
    {
        if( branchDirectories == null )
        {
            // Only names passing isBranchDirectory (prefix plus three ID characters) are listed;
            // listFiles returns null when the path is not a readable directory, which ends
            // iteration with no element.
            branchDirectories =
                branchesDirectory.listFiles(
                                             ( File file ) -> FileSystemPersistenceDirectoryStructure.isBranchDirectory( file ) );
            if( branchDirectories == null )
            {
                return IterationState.HAS_NOT_NEXT;
            }
            if( branchDirectories.length == 0 )
            {
                return IterationState.HAS_NOT_NEXT;
            }
            // listFiles gives no guaranteed order, so sorting by name makes the traversal order
            // repeatable.
            Arrays.sort( branchDirectories, ( f1, f2 ) -> f1.getName().compareTo( f2.getName() ) );
            currentBranch = new BranchNodeList( branchDirectories[0], 0, extraFileName );
        }
        // Empty branches are skipped: with _a1b holding no valid node and _c2d holding two, the
        // loop moves to index 1 and returns HAS_NEXT.
        while( !currentBranch.hasNodeIds() )
        {
            int next = currentBranch.getIndex() + 1;
            if( next >= branchDirectories.length )
            {
                return IterationState.HAS_NOT_NEXT;
            }
            currentBranch = new BranchNodeList( branchDirectories[next], next, extraFileName );
        }
        return IterationState.HAS_NEXT;
    }

    @Override
    public GUID next()
    {
        if( state == IterationState.UNKNOWN )
        {
            state = computeState();
        }
        if( state == IterationState.HAS_NEXT )
        {
            // Resetting to UNKNOWN forces the next call to recheck, since the branch just polled
            // may now be empty.
            state = IterationState.UNKNOWN;
            return currentBranch.pollNodeId();
        }
        // Reached when all branches are exhausted, as the Iterator contract requires.
        throw new NoSuchElementException();
    }

    /**
     * Snapshot of one branch's valid node IDs taken at construction; files added or removed later
     * are not seen.
     */
    private static class BranchNodeList
    {
        private int index;
        private List<GUID> nodeIds;

        public BranchNodeList( File branchDirectory, int index, @Nullable String extraFileName )
        {
            this.nodeIds = new ArrayList<>();
            this.index = index;

            for( String filename : branchDirectory.list() )
            {
                GUID nodeId;
                try
                {
                    // Entries whose names do not parse as a GUID are skipped.
                    nodeId = new GUID( filename );
                }
                catch( Throwable t )
                {
                    continue;
                }
                // The expected layout is <branch>/<id>/<id>.json, the same path getJsonDataFile
                // builds; folders without it are ignored.
                final File jsonDataFile = new File( branchDirectory, filename + File.separatorChar + filename + ".json" );
                if( jsonDataFile.exists() )
                {
                    if( extraFileName != null )
                    {
                        final File extraFile = new File( branchDirectory, filename + File.separatorChar + extraFileName );
                        if( !extraFile.exists() )
                        {
                            continue;
                        }
                    }
                    nodeIds.add( nodeId );
                }
            }
            // Sorting by string form keeps the order within a branch repeatable.
            nodeIds.sort( Comparator.comparing( GUID::toString ) );
        }

        public int getIndex()
        {
            return index;
        }

        public boolean hasNodeIds()
        {
            return !nodeIds.isEmpty();
        }

        public GUID pollNodeId()
        {
            if( nodeIds.isEmpty() )
            {
                return null;
            }
            // Returns null only when the list is empty, which next avoids because HAS_NEXT is
            // reached only for a non-empty branch.
            return nodeIds.remove( 0 );
        }
    }

}
