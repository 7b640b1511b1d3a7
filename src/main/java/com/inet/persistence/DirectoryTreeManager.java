package com.inet.persistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link DirectoryTreeManager} allows to save files in a branch containing a
 * certain amount of directory nodes, which themselves contain a certain amount
 * of files.<br>
 * The only way to get a new {@link DirectoryTreeManager} instance is via
 * {@link #getManager(String)}.
 */
public class DirectoryTreeManager
{

  /**
   * These limits are static and shared by all managers, so the setters change every tree.
   */
  private static int nodeLimit = 1000;

  private static int fileLimit = 1000;

  /**
   * One manager per directory name, so all callers for the same name share one
   * currentBranch/currentNode state.
   */
  private static final Map<String, DirectoryTreeManager> managers = new HashMap<>();

  private String dirName;

  private int currentBranch;

  private int currentNode;

  /**
   * Creates a new DirectoryTreeManager object.
   * @param dirName The name of the persistence directory which contains the
   *          branches and leaf directories.
   */
  private DirectoryTreeManager( String dirName )
  {
    this.dirName = dirName;
  }

  /**
   * @return the root directory of this tree.
   */
  public Path getRootDirectory()
  {
    return ensurePersistenceDirectory( dirName );
  }

  private static Path ensurePersistenceDirectory( String dirName )
  {
    Path dir;
    // The folder is resolved again on every call; branch and node paths are built under it.
    dir = Persistence.getInstance().getPersistenceFolder().resolve( dirName );
    if( !Files.exists( dir ) )
    {
      try
      {
        // A failure here is ignored; initialize tries createDirectories again and throws
        // IllegalStateException.
        Files.createDirectories( dir );
      }
      catch( IOException ex )
      {
        // ignored
      }
    }
    return dir;
  }

  /**
   * Get the {@link DirectoryTreeManager} for the given directory name.<br>
   * If it does not exist, it will be created.
   * @param dirName The name of the persistence directory which contains the
   *          branches and leaf directories.
   * @return the instance of the {@link DirectoryTreeManager} for this directory.
   */
  public static DirectoryTreeManager getManager( String dirName )
  {
    if( !managers.containsKey( dirName ) )
    {
      DirectoryTreeManager manager = new DirectoryTreeManager( dirName );
      manager.initialize();
      managers.put( dirName, manager );
    }
    return managers.get( dirName );
  }

  /**
   * Initialize the {@link DirectoryTreeManager} New directories are created if
   * necessary, else the current branch and current node directory will be
   * calculated.<br>
   * @throws IllegalStateException if the root directory could not be created.
   */
  private void initialize() throws IllegalStateException
  {
    Path rootPath = getRootDirectory();
    try
    {
      Files.createDirectories( rootPath );
    }
    catch( IOException e )
    {
      throw new IllegalStateException(
          "Could not create directories for current root dir path: " + rootPath, e );
    }

    // The branch is found before the node because the node index is read inside the chosen branch.
    currentBranch = findLastBranchIndex( rootPath );
    currentNode = findLastNodeIndex( rootPath, currentBranch );
  }

  private int findLastBranchIndex( Path rootPath )
  {
    // An empty or missing root gives 0, so a new tree starts at branch 0, node 0.
    int currentBranch = maxChildIndex( rootPath.toFile() );
    // Advances only when the highest branch has more than nodeLimit entries. A branch with exactly
    // nodeLimit entries stays current; getDirectoryWhichIsNotFull then moves on.
    if( isFull( resolveIndex( rootPath, currentBranch ) ) )
    {
      currentBranch++;
    }
    return currentBranch;
  }

  private int findLastNodeIndex( Path rootPath, int currentBranch )
  {
    Path branchPath = resolveIndex( rootPath, currentBranch );
    // A branch chosen past the existing ones does not exist yet, so its node index starts at 0.
    if( Files.exists( branchPath ) )
    {
      return maxChildIndex( branchPath.toFile() );
    }
    return 0;
  }

  private boolean isFull( Path dir )
  {
    if( !Files.exists( dir ) )
    {
      return false;
    }

    int entries = countEntries( dir );
    // Every entry counts, not only numbered node directories.
    return entries > nodeLimit;
  }

  /**
   * Get a directory in which a file can be inserted. If there is no such
   * directory, a new one will be created.
   * @return an existing directory which is not full or a new one.
   * @throws IOException if there has been an error accessing the file system.
   */
  public File getDirectoryWhichIsNotFull() throws IOException
  {
    Path currBranchDir = getBranchPath( currentBranch );
    Path currNodeDir = indexedPath( currBranchDir, currentNode );

    // create and return first leaf/node in tree if it is the first store
    if( !Files.exists( currBranchDir ) )
    {
      Files.createDirectories( currBranchDir );
      Files.createDirectory( currNodeDir );
      return currNodeDir.toFile();
    }

    // The current node can be missing even when its branch exists; that case is handled after this
    // block.
    boolean freeNodeLeft = Files.exists( currNodeDir );
    boolean freeBranchLeft = isBranchNotFull( currBranchDir );

    if( freeNodeLeft )
    {
      // There is still space for another file in this node
      if( isNodeNotFull( currNodeDir ) )
      {
        return currNodeDir.toFile();
      }

      // There is space for another node in this branch
      if( freeBranchLeft )
      {
        // Example with fileLimit 1000: a node holding 1000 entries is full, so the next file goes
        // into a new node.
        return createNode( currBranchDir );
      }

      // The current branch is full
      return createBranch();
    }

    // The current node does not exist yet
    if( freeBranchLeft )
    {
      return Files.createDirectory( currNodeDir ).toFile();
    }

    // The branch is full, so a new branch must be created.
    return createBranch();
  }

  /**
   * Determines if the given directory contains fewer nodes than allowed by the
   * {@link #nodeLimit}.
   * @param dir The directory in which the count of nodes will be determined.
   * @return true if there is still space for nodes.
   */
  private boolean isBranchNotFull( Path dir )
  {
    int list = countEntries( dir );
    return list < nodeLimit;
  }

  /**
   * Determines if the given node is already full which means whether it already
   * contains as much elements as defined by the {@link #fileLimit}.
   * @param nodeDir The node to be checked.
   * @return <code>true</code> if it is still possible to insert a file into the
   *         node, <code>false</code> else.
   */
  private boolean isNodeNotFull( Path nodeDir )
  {
    int nodeCount = countEntries( nodeDir );
    return nodeCount < fileLimit;
  }

  /**
   * Create a new node dir below the given currBranchDir, set the current node
   * to the index of the new node and return the new node directory.
   * @param currBranchDir The current branch path.
   * @return a new node below the given currBranchDir.
   */
  private File createNode( Path currBranchDir ) throws IOException
  {
    // Indices that already exist are skipped, so an existing directory is never picked as the new
    // node.
    int newNode = nextNodeIndex( currBranchDir );
    Path nextNodeDir = indexedPath( currBranchDir, newNode );
    Files.createDirectory( nextNodeDir );
    currentNode = newNode;
    return nextNodeDir.toFile();
  }

  /**
   * Create a new branch dir in the root dir with a first node, set the current
   * branch to the index of the new branch and return the new node directory.
   * @return the first node directory of the new branch.
   */
  private File createBranch() throws IOException
  {
    int newBranch = nextBranchIndex();
    Path nextBranchDir = getBranchPath( newBranch );
    // createDirectory fails if the path exists; nextBranchIndex has already skipped existing
    // indices.
    Files.createDirectory( nextBranchDir );
    Path nextNodeDir = indexedPath( nextBranchDir, 0 );
    Files.createDirectory( nextNodeDir );
    // State changes only after both directories exist, so a failed create leaves the previous
    // branch current.
    currentBranch = newBranch;
    currentNode = 0;
    return nextNodeDir.toFile();
  }

  private int nextBranchIndex()
  {
    int i = currentBranch + 1;
    while( Files.exists( getBranchPath( i ) ) )
    {
      i++;
    }
    return i;
  }

  private int nextNodeIndex( Path branchDir )
  {
    int i = currentNode + 1;
    while( Files.exists( indexedPath( branchDir, i ) ) )
    {
      i++;
    }
    return i;
  }

  /**
   * @param dir The directory.
   * @return the number of entries in the dir.
   */
  private int countEntries( Path dir )
  {
    // Counts files and subdirectories alike.
    return dir.toFile().list().length;
  }

  /**
   * @return the Path of the branch directory with the given index
   */
  private Path getBranchPath( int branchIndex )
  {
    return resolveIndex( getRootDirectory(), branchIndex );
  }

  private Path resolveIndex( Path dir, int index )
  {
    return dir.resolve( String.valueOf( index ) );
  }

  private Path indexedPath( Path base, int nodeIndex )
  {
    return Paths.get( base.toString(), String.valueOf( nodeIndex ) );
  }

  private int maxChildIndex( File dir )
  {
    int index = 0;
    File[] entries = dir.listFiles();
    if( entries != null )
    {
      for( File entry : entries )
      {
        if( isBranchOrNodeDirectory( entry ) )
        {
          // The parse cannot fail because isBranchOrNodeDirectory accepted only canonical integer
          // names.
          index = Math.max( index, Integer.parseInt( entry.getName() ) );
        }
      }
    }
    return index;
  }

  // A branch or node directory is a directory whose name is a canonical integer
  public static boolean isBranchOrNodeDirectory( File dir )
  {
    if( !dir.isDirectory() )
    {
      return false;
    }
    try
    {
      String name = dir.getName();
      // The round trip rejects names like "007" or "+7", whose index would not map back to the
      // same path; "-1" is accepted.
      return name.equals( String.valueOf( Integer.parseInt( name ) ) );
    }
    catch( NumberFormatException ex )
    {
      // Not a numbered directory
    }
    return false;
  }

  /**
   * Removes the cached manager for the given directory name.
   */
  static protected void setNullAsInstance( String dirName )
  {
    // The next getManager call builds a new instance and scans the disk again.
    managers.remove( dirName );
  }

  /**
   * 
   * Sets the max number of nodes in a branch directory.
   * @param newNodeLimit The new max number of nodes per branch (limit > 0).
   */
  static protected void setNodeLimit( int newNodeLimit ) throws IllegalArgumentException
  {
    // A limit of 0 or less would make every branch and node count as full.
    if( newNodeLimit <= 0 )
    {
      throw new IllegalArgumentException(
          "limit of nodes inside each directory branch must be greater than zero" );
    }
    nodeLimit = newNodeLimit;
  }

  /**
   * 
   * Sets the max number of files in a node directory.
   * @param newFileLimit The new max number of files per node (limit > 0).
   */
  static protected void setFileLimit( int newFileLimit ) throws IllegalArgumentException
  {
    if( newFileLimit <= 0 )
    {
      throw new IllegalArgumentException(
          "limit of files inside each node must be greater than zero" );
    }
    fileLimit = newFileLimit;
  }

}
