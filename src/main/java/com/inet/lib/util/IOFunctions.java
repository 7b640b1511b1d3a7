package com.inet.lib.util;

import com.inet.annotations.InternalApi;
import com.inet.lib.core.LibBase;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.SuffixFilter;
import com.inet.logging.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common commands for IO
 */
@InternalApi
public class IOFunctions {

    private IOFunctions() {
        // private constructor for helper functions
    }

    /** The prefix of a *.zip files */
    public static final byte[] PREFIX_ZIP = {0x50, 0x4B};

    /** The prefix "ERROR" */
    public static final byte[] PREFIX_ERROR = {0x45, 0x52, 0x52, 0x4F,
                                        0x52};

    /**
     * Save close a InputStream
     *
     * @param stream the InputStream to close or null
     */
    public static final void close( InputStream stream ) {
        if( stream != null ) {
            try {
                // A failure is logged at debug level and never propagates.
                stream.close();
            } catch( IOException ex ) {
                String msg = LibBase.getInstance().msg( "inet.lib.closefailed", ex.getMessage(), StringFunctions.traceToString( ex ) );
                LibBase.getInstance().getLogHandler().debug( msg );
            }
        }
    }

    /**
     * Save close a OutputStream
     *
     * @param stream the OutputStream to close or null
     */
    public static final void close( OutputStream stream ) {
        if( stream != null ) {
            try {
                stream.close();
            } catch( IOException ex ) {
                String msg = LibBase.getInstance().msg( "inet.lib.closefailed", ex.getMessage(), StringFunctions.traceToString( ex ) );
                LibBase.getInstance().getLogHandler().debug( msg );
            }
        }
    }

    /**
     * Save close a Reader
     *
     * @param reader the Reader to close or null
     */
    public static final void close( Reader reader ) {
        if( reader != null ) {
            try {
                reader.close();
            } catch( IOException ex ) {
                String msg = LibBase.getInstance().msg( "inet.lib.closefailed", ex.getMessage(), StringFunctions.traceToString( ex ) );
                LibBase.getInstance().getLogHandler().debug( msg );
            }
        }
    }

    /**
     * Save close a Writer
     *
     * @param writer the Writer to close or null
     */
    public static final void close( Writer writer ) {
        if( writer != null ) {
            try {
                writer.close();
            } catch( IOException ex ) {
                String msg = LibBase.getInstance().msg( "inet.lib.closefailed", ex.getMessage(), StringFunctions.traceToString( ex ) );
                LibBase.getInstance().getLogHandler().debug( msg );
            }
        }
    }

    /**
     * Load a List to a String array. Lines are trimmed and empty lines will be ignored.
     * If the file does not exists a zero size array will returned.
     *
     * @param file the file to read
     * @return the list as string array
     */
    public static final String[] loadList( File file ) {
        ArrayList<String> list = new ArrayList<>();
        // A missing file or a directory gives an empty array. On an I/O error, the lines read so
        // far are returned and the error is logged at debug level.
        if( file.isFile() ) {
            FileReader fr = null;
            BufferedReader bfr = null;
            try {
                // FileReader decodes with the platform default charset.
                fr = new FileReader( file );
                bfr = new BufferedReader( fr );
                for( String line = bfr.readLine(); line != null; line = bfr.readLine() ) {
                    line = line.trim();
                    if( line.length() > 0 ) {
                        list.add( line );
                    }
                }
            } catch( FileNotFoundException ex ) {
                // ignore not existing list, if you need this information call File.exists()
            } catch( IOException ex ) {
                String msg = LibBase.getInstance().msg( "inet.lib.iofailure", ex.getMessage(), StringFunctions.traceToString( ex ) );
                LibBase.getInstance().getLogHandler().debug( msg );
            } finally {
                close( bfr );
                close( fr );
            }
        }
        String[] array = new String[list.size()];
        list.toArray( array );
        return array;
    }

    /**
     * Save a String array in a text file. Each element in new line.
     *
     * @param file the file for writing
     * @param lines the lines to write
     */
    public static final void saveList( File file, String[] lines ) {
        FileOutputStream fo = null;
        PrintStream ps = null;
        try {
            // The file is overwritten. PrintStream reports no write errors, so only a failed open
            // is logged.
            fo = new FileOutputStream( file );
            ps = new PrintStream( fo );
            for( String line : lines ) {
                ps.println( line );
            }
        } catch( FileNotFoundException ex ) {
            String msg = LibBase.getInstance().msg( "inet.lib.iofailure", ex.getMessage(), StringFunctions.traceToString( ex ) );
            LibBase.getInstance().getLogHandler().debug( msg );
        } finally {
            close( ps );
            close( fo );
        }
    }

    /**
     * Returns an Iterator over the File which are present in the directory tree.
     * The Iterator only includes the files with the given suffices.
     *
     * @param basedir the subdirectory tree under this directory will searched
     * @param suffices the searched suffices
     * @return an Iterator over the files
     */
    public static final Iterator fileIterator( File basedir, String[] suffices ) {
        return fileIterator( basedir, new SuffixFilter( suffices, "" ), false );
    }

    /**
     * Returns an Iterator over the File which are present in the directory tree.
     * The Iterator only includes the files with the given suffices.
     *
     * @param basedir the subdirectory tree under this directory will searched
     * @param suffices the searched suffices
     * @param collectdir if true the subdirectories will be included
     * @return an Iterator over the files
     */
    public static final Iterator fileIterator( File basedir, String[] suffices, boolean collectdir ) {
        return fileIterator( basedir, new SuffixFilter( suffices, "" ), collectdir );
    }

    /**
     * Returns an Iterator over the File which are present in the directory tree.
     * The Iterator only includes the files accepted by the specified filter.
     *
     * @param basedir the subdirectory tree under this directory will searched
     * @param filter the filter to test files and directories
     * @return an Iterator over the files and directories
     */
    public static final Iterator fileIterator( File basedir, FileFilter filter ) {
        return fileIterator( basedir, filter, false );
    }

    /**
     * Returns an Iterator over the File which are present in the directory tree.
     * The Iterator only includes the files accepted by the specified filter.
     *
     * @param basedir the subdirectory tree under this directory will searched
     * @param filter the filter to test files and directories
     * @param collectdir if true the subdirectories accepted by the filter will be included
     * @return an Iterator over the files
     */
    public static final Iterator fileIterator( File basedir, FileFilter filter, boolean collectdir ) {
        ArrayList<File> list = new ArrayList<>();
        collectFiles( list, basedir, filter, collectdir );
        return list.iterator();
    }

    private static final void collectFiles( List list, File parent, FileFilter filter, boolean collectdir ) {
        File[] files = null;
        if( filter != null ) {
            // A directory rejected by the filter is not descended into, so the filter must accept
            // directories for a deep search.
            files = parent.listFiles( filter );
        } else {
            files = parent.listFiles();
        }
        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // added.
        if( files != null ) {
            for( File file : files ) {
                if( file.isDirectory() ) {
                    if( collectdir ) {
                        list.add( file );
                    }
                    collectFiles( list, file, filter, collectdir );
                } else {
                    list.add( file );
                }
            }
        }
    }

    /**
     *  Check if the file behind of the stream starts with "PK"
     *
     * @param bis the stream for checking
     * @return true if it is a Zip file
     * @throws IOException
     */
    public static boolean isZipFile( FastBufferedInputStream bis ) throws IOException {
        return startsWith( bis, PREFIX_ZIP );
    }

    /**
     *  Check if the start of stream starts with a prefix.
     *
     * @param bis the stream for checking
     * @param prefix the prefix for checking
     * @return true if the stream starts with the prefix
     * @throws IOException
     */
    public static boolean startsWith( FastBufferedInputStream bis, byte[] prefix ) throws IOException {
        // The mark and reset leave the stream at its start for the caller. Bytes not delivered by
        // a short read stay zero.
        bis.mark( prefix.length );
        byte[] header = new byte[prefix.length];
        bis.read( header, 0, prefix.length );
        bis.reset();

        return Arrays.equals( header, prefix );
    }

    /**
     *  Check if the file behind of the reader starts with "PK"
     *
     * @param in the reader for checking
     * @return true if it is a Zip file
     * @throws IOException
     */
    public static boolean isZipFile( BufferedReader in ) throws IOException {
        if( in == null ) {
            return false;
        }

        // Same peek on a reader. A null reader gives false.
        in.mark( 2 );
        char[] header = new char[2];
        in.read( header, 0, header.length );
        in.reset();

        return Arrays.equals( header, new char[]{'P', 'K'} );
    }

    /**
     *  Check if the URL points to a existing directory. Only file URLs are checked,
     *  for any other protocol false is returned.
     *
     * @param file the URL to check
     * @return true if it is an existing directory
     */
    public static boolean isDirectory( URL file ) {
        if( "file".equals( file.getProtocol() ) ) { //$NON-NLS-1$
            return getFile( file ).isDirectory();
        } else {
            return false;
        }
    }

    /**
     * Recursively delete subtrees of a directory
     *
     * @param dir The Directory to delete
     * @return true if successful
     */
    public static boolean deleteDir( File dir ) {
        // A symbolic link is not followed: the link itself is deleted, not the contents of its
        // target. The method stops at the first entry it cannot delete.
        String[] ls = Files.isSymbolicLink( dir.toPath() ) ? null : dir.list();
        if( ls != null ) {
            for( String f : ls ) {
                if( !deleteDir( new File( dir, f ) ) ) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Delete a deep directory structure, deleting the files depth-first.
     * If some deletions failed while others succeeded, the deletion is repeated, up to 10 times.
     * 
     * @param directory the path to the directory to recursively delete files
     * @throws IOException if it does not succeed in deleting the directory and all its files
     */
    public static void deleteDir( Path directory ) throws IOException {
        final IOException[] firstFailure = new IOException[1];
        final int[] deleteCount = new int[1];

        // At most 10 passes are made. Another pass is made only when the last one both deleted
        // something and had a failure.
        for( int retries = 0; retries < 10; retries++ ) {
            try {
                // With NOFOLLOW_LINKS, a dangling link still counts as existing and is deleted.
                if( Files.notExists( directory, LinkOption.NOFOLLOW_LINKS ) ) {
                    return;
                }
                Files.walkFileTree( directory, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile( final Path path, final BasicFileAttributes attrs ) throws IOException {
                        return deletePath( path );
                    }

                    @Override
                    public FileVisitResult postVisitDirectory( final Path path, final IOException ex ) throws IOException {
                        return deletePath( path );
                    }

                    private FileVisitResult deletePath( Path path ) {
                        try {
                            Files.delete( path );
                            // An entry already removed by someone else is neither counted as
                            // deleted nor as a failure.
                            deleteCount[0]++;
                        } catch( NoSuchFileException e ) {
                            // no own log if path is already deleted
                        } catch( IOException ex ) {
                            if( firstFailure[0] == null ) {
                                firstFailure[0] = ex;
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }
                } );
                // For example, a pass that deleted 3 entries but failed on 1 retries. A pass that
                // deleted nothing, or failed nothing, ends the loop.
                if( deleteCount[0] == 0 || firstFailure[0] == null ) {
                    break;
                }
            } catch( NoSuchFileException e ) {
                LogManager.getApplicationLogger().debug( e );
                break;
            }
            // The counters are cleared per pass, so only the last pass's first failure can be
            // thrown.
            deleteCount[0] = 0;
            firstFailure[0] = null;
            // retry because some files were deleted while others failed
        }
        if( firstFailure[0] != null ) {
            throw firstFailure[0];
        }
    }

    /**
     * Recursively copy subtrees of a directory
     *
     * @param dir the directory source to copy
     * @param to the destination of the directory
     * @throws IOException if any I/O error while copy between files or directories
     */
    public static void copyDirectory( File dir, File to ) throws IOException {
        if( dir.isDirectory() ) {
            if( !to.exists() ) {
                // mkdir creates only the last level, so the parent of to must exist.
                to.mkdir();
            }
            String[] children = dir.list();
            for( String child : children ) {
                copyDirectory( new File( dir, child ), new File( to, child ) );
            }
        } else {
            copy( dir, to );
        }
    }

    /**
     * @param fileURL the remote file to get a a referencing URL handle for
     * @return the local buffer with the content of the referenced file
     * @throws IOException in case of any IO problem
     */
    public static byte[] getFileBuffer( URL fileURL ) throws IOException {
        URLConnection con = fileURL.openConnection();
        // User info is sent as a Basic Authorization header, Base64 of its UTF-8 bytes. For
        // example, "a:b" gives "YTpi".
        if( fileURL.getUserInfo() != null ) {
            con.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( fileURL.getUserInfo().getBytes( StandardCharsets.UTF_8 ) ) );
        }
        InputStream is = con.getInputStream();
        final byte[] buffer = readBytes( is );
        is.close();
        return buffer;
    }

    /**
     * Converts a filename or URL to a file URL.
     * <p>
     * An extra protecting handling for space with %20 replacement is involved.
     * <p>
     * If the src starts with "file:" and can not be parsed as URL, the prefix is removed
     * and the rest is handled as file path.
     * <p>
     * 
     * @param src to the resource
     * @return the URL corresponding to the String.
     * @throws MalformedURLException if any URL Exception
     */
    public static URL getFileURL( String src ) throws MalformedURLException {
        // Any failure drops "file:" and treats the rest as a path. For example, "file:my
        // dir/a.txt" fails in toURI because of the space and becomes the path "my dir/a.txt".
        if( src.startsWith( "file:" ) ) {
            try {
                URL url = new URL( src );
                return url.toURI().toURL();
            } catch( Exception e ) {
                // Parse after creating URL failed. Try to continue with parsing.
                src = src.substring( 5 );
            }
        }
        File f = new File( src );
        return getFileURL( f );
    }

    /**
     * Converts any path as a file URL.
     * <p>
     * An extra protecting handling for space with %20 replacement is involved.
     * <p>
     * 
     * @param f a reference to a file singe that may not exists.
     * @return the URL corresponding to the File.
     * @throws MalformedURLException if any URL Exception
     */
    public static URL getFileURL( File f ) throws MalformedURLException {
        try {
            // a relative path that does not start with '/' is kept relative in the URL
            if( !f.isAbsolute() ) {
                String path = f.getPath().replace( '\\', '/' );
                if( !path.startsWith( "/" ) ) {
                    URI uri = new URI( null, null, path, null );
                    return new URL( "file", "", uri.getRawPath() );
                }
            }
        } catch( URISyntaxException ex ) {
            // no URI is possible, return URL directly
        }
        // File.toURI resolves against the working directory and ends an existing directory with
        // '/'.
        return f.toURI().toURL();
    }

    /**
     * @param url the URL to get the net local path for
     * @return the local path of the URL
     * @throws IllegalArgumentException if not a file URL was submitted
     */
    public static String getFileName( URL url ) throws IllegalArgumentException {
        return getFile( url ).getPath();
    }

    /**
     * Convert a file URL into a file
     *
     * @param url to the file
     * @return the file that buffers the referenced URL
     * @throws IllegalArgumentException if not a file URL was submitted
     */
    public static File getFile( URL url ) throws IllegalArgumentException {
        // Verify file or resource in file system.
        if( !"file".equals( url.getProtocol() ) ) { //$NON-NLS-1$
            throw new IllegalArgumentException( "Protocol is not file: " + url );
        }

        String path = EncodingFunctions.decodeUrlPath( url.getPath() ); // encoding done by URL object
        String host = url.getHost();
        if( host != null && host.length() > 0 ) {
            path = "//" + host + path;
        }
        return new File( path );
    }

    /**
     * Evaluate a URL from the entered value of the user. Whereby he expects, 
     * in contrast to {@link URL#URL(String)}, that files shall be loaded 
     * relative paths and that localize paths and paths of another platform 
     * (such as Linux paths under Windows) shall also be loaded. 
     * This method also accept invalid characters in the URL string to increase successfully 
     * results for typing errors. 
     * In addition this method provides a better encoding/escaping.
     *
     * @param enteredURL the String to be parsed into a URL. 
     *        Expecting at least some characters
     * @return the URL object
     */
    @Nullable
    public static URL getURLFromString( @Nullable String enteredURL ) {
        if( enteredURL == null ) {
            return null;
        }
        // if the enteredURL is something text or a relative path, then we create a file
        // if it is something like a http://text we create a 'normal' URL
        if( enteredURL.toLowerCase().startsWith( "file:" ) ) {
            try {
                return getFileURL( enteredURL );
            } catch( Throwable ex ) {
                // no File on File path
            }
        }
        URL url = null;
        try {
            url = new URL( enteredURL );
        } catch( Throwable ex ) {
            // no URL: return a file   
        }
        // The fallbacks run in order: a URI round trip, then a URI that quotes illegal characters,
        // then the unchanged URL.
        if( url != null ) {
            try {
                // to support some combined characters, we want to go through a URI
                return url.toURI().toURL();
            } catch( Throwable exu ) {
                // replace invalid characters with encoded values to get at least a result
                try {
                    return new URI( null, enteredURL, null ).toURL();
                } catch( Throwable exu2 ) {
                    return url;
                }
            }
        }
        try {
            // Text that is not a URL becomes a file URL relative to the working directory. If that
            // fails, null is returned, since url is null here.
            return new File( enteredURL ).toURI().toURL();
        } catch( Throwable ex ) {
            // no File as fallback
            return url;
        }
    }
    
    /**
     * Replace a temp file with a temp directory. 
     * 
     * @param tempFile the temp file that creates a temp directory file entry
     * @return the replaced tempFile as created directory
     * @throws IOException if it may not delete the old file or create a directory in the location of old file
     */
    public static File replaceTempFileWithDirectory( File tempFile ) throws IOException {
        // Delete the file and create the directory in its location
        if( !tempFile.delete() ) {
            throw new IOException( "Could not delete temp file: " + tempFile.getAbsolutePath() );
        }
        if( !tempFile.mkdir() ) {
            throw new IOException( "Could not create temp directory: " + tempFile.getAbsolutePath() );
        }
        // deleteOnExit removes the directory only if it is empty by then, since File.delete fails
        // on a non-empty directory.
        tempFile.deleteOnExit();
        return tempFile;
    }
    
    /**
     * Copies a file to a new proposed location. An existing target is replaced.
     * 
     * @param src the existing file to be copied
     * @param dst the destination location
     * @throws IOException if an I/O error occurs
     */
    public static void copy( Path src, Path dst ) throws IOException {
        Files.copy( src, dst, StandardCopyOption.REPLACE_EXISTING );
    }
    
    /**
     * Copies a file to a new proposed location. An existing target is replaced.
     * <p>
     * You may call this method instead of {@link #copy(Path, Path)} if you
     * have {@code File} instances instead of {@code Path}.
     * 
     * @param src the existing file to be copied
     * @param dst the destination location
     * @throws IOException if an I/O error occurs
     */
    public static void copy( File src, File dst ) throws IOException {
        copy( src.toPath(), dst.toPath() );
    }

    /**
     * Get an ASCII encoded InputStream for a String.
     *
     * @param data the String to be encoded as Stream
     * @return an InputStream with the same byte count of the given length
     */
    public static InputStream getAsciiStream( String data ) {
        // Keeps only the low 8 bits of each char, so there is one byte per char. For example,
        // U+20AC becomes 0xAC.
        byte[] buffer = new byte[data.length()];
        data.getBytes( 0, buffer.length, buffer, 0 );
        return new FastByteArrayInputStream( buffer );
    }

    /**
     * Read the whole stream into one String. All byte are interpreted 1 to 1 as character.
     * 
     * @param in The stream to read
     * @return the byte of the whole stream as ASCII String
     * @throws IOException If any I/O error occurs
     */
    public static String readAsciiString( InputStream in ) throws IOException {
        byte[] bytes = readBytes( in );
        // With a high byte of 0, each byte 0 to 255 maps to the char with the same value.
        return new String( bytes, 0 ); // Ascii
    }

    /**
     * Read the whole file into one String. All byte are interpreted 1 to 1 as character.
     * 
     * @param file The file to read, if null an IllegalArgumentException will be thrown
     * @return the byte of the whole stream as ASCII String
     * @throws IOException If any I/O error occurs
     */
    public static String readAsciiString( File file ) throws IOException {
        byte[] bytes = readBytes( file );
        return new String( bytes, 0 ); // Ascii
    }

    /**
     * Read the whole stream into one String, decoded with the given charset.
     * 
     * @param in The stream to read
     * @param charSet The to use for character conversion
     * @return the content of the whole stream as String
     * @throws IOException If any I/O error occurs
     */
    public static String readString( InputStream in, Charset charSet ) throws IOException {
        byte[] bytes = readBytes( in );
        return new String( bytes, charSet );
    }

    /**
     * Read the whole file into one String, decoded with the given charset.
     * 
     * @param file The file to read, if null an IllegalArgumentException will be thrown
     * @param charSet The to use for character conversion
     * @return the content of the whole file as String
     * @throws IOException If any I/O error occurs
     */
    public static String readString( File file, Charset charSet ) throws IOException {
        byte[] bytes = readBytes( file );
        return new String( bytes, charSet );
    }

    /**
     * Reads the whole file into a buffer. InputStream is closed after the read.
     * 
     * @param file The file to read, if null an IllegalArgumentException will be thrown
     * @return the byte of the stream
     * @throws IOException If any I/O error occurs
     */
    public static byte[] readBytes( File file ) throws IOException {
        if( file == null ) {
            throw new IllegalArgumentException( "file is null" );
        }
        FileInputStream in = new FileInputStream( file );
        try {
            return readBytes( in );
        } finally {
            // close the stream in any case
            close( in );
        }
    }

    /**
     * Reads the whole stream into a buffer.
     * 
     * @param in The stream to read
     * @return the byte of the stream or null if in is null
     * @throws IOException If any I/O error occurs
     */
    public static byte[] readBytes( InputStream in ) throws IOException {
        // A null stream gives null, not an exception.
        if( in == null ) {
            return null;
        }
        // available() only sizes the first buffer. copyData still reads to the end.
        FastByteArrayOutputStream out = new FastByteArrayOutputStream( in.available() );
        copyData( in, out );
        return out.toByteArray();
    }

    /**
     * Write direct all remaining data of the source stream to the sink stream.
     * 
     * @param in The source stream to read
     * @param out The sink stream for writting the read data
     * @return the written byte count
     * @throws IOException any I/O problem occurs
     */
    public static long copyData( InputStream in, OutputStream out ) throws IOException {
        long counter = 0;
        byte[] buffer = new byte[4096];
        // A read returning 0 ends the copy just as -1 does.
        for( int read = in.read( buffer ); read > 0; read = in.read( buffer ) ) {
            out.write( buffer, 0, read );
            counter += read;
        }
        return counter;
    }

    /**
     * Compares two IP addresses. Either one of the address can contain a sub net mask.
     *
     * @param ip1 the first IP address
     * @param ip2 the second IP address
     * @return 1 the first is higher than the second, -1 the first is lower than the second, 0 both IPs are the same
     * @throws Exception any error of the conversion of the IPs
     */
    public static int compareIPAdress( String ip1, String ip2 ) throws Exception {
        // A null or empty address throws, instead of comparing as lowest.
        if( ip1 == null || ip2 == null || ip1.length() == 0 || ip2.length() == 0 ) {
            throw new Exception( "comparing address \"" + ip1 + "\" with \"" + ip2 + "\" is not possible" );
        }
        int[] ip1_filter = parseAddress( ip1 );
        int[] ip2_filter = parseAddress( ip2 );
        for( int i = 0; i < ip2_filter.length; i++ ) {
            if( ip1_filter[i] < ip2_filter[i] ) {
                return -1;
            }
            if( ip1_filter[i] > ip2_filter[i] ) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Parse a IP Address into its components. The method ignores a device suffix and a subnet mask.
     *
     * @param addr the IP address (may addtional contain a subnet mask)
     * @return the 10 components of the address, an IPv4 address is placed at position 6 to 9
     * @throws Exception if the inout IP is not correct
     */
    private static int[] parseAddress( String addr ) throws Exception {
        int[] filter = new int[10];

        try {
            // remove %1 portion (IPv6 device address)
            int startPercentage = addr.lastIndexOf( '%' );
            if( startPercentage != -1 ) {
                addr = addr.substring( 0, startPercentage );
            }

            // remove a subnet mask in CIDR notation
            int mask = addr.indexOf( '/' );
            if( mask != -1 ) {
                String maskString = addr.substring( mask + 1, addr.length() );
                int decodedMask = -1;
                try {
                    decodedMask = Integer.parseInt( maskString );
                } catch( NumberFormatException ex ) {
                    // ignore wrong conversion, as this may an IPv6 subaddress style
                }
                if( decodedMask < 0 || decodedMask > 128 ) {
                    addr = addr.substring( mask + 1, addr.length() );
                } else {
                    addr = addr.substring( 0, mask );
                }
            }

            // Parse addr to detect IPv4 vs IPv6
            if( addr.indexOf( '.' ) != -1 && addr.indexOf( ':' ) == -1 ) {
                // IPv4
                StringTokenizer stringtokenizer = new StringTokenizer( addr, "." );
                // More than four IPv4 parts overflow slot 9. The ArrayIndexOutOfBoundsException
                // that follows is reported as an invalid address.
                for( int j = 6; stringtokenizer.hasMoreElements(); j++ ) {
                    filter[j] = Integer.parseInt( stringtokenizer.nextToken() );
                }
            } else if( addr.indexOf( ':' ) != -1 ) {
                // IPv6
                addr = normalizeIPv6( addr );

                StringTokenizer stringtokenizer = new StringTokenizer( addr, ":" );
                int i = 0; // Filter position (<i>) 

                while( stringtokenizer.hasMoreElements() ) {
                    String v = stringtokenizer.nextToken();
                    if( v.indexOf( '.' ) != -1 ) {
                        // IPv4 address portion in compatible IPv6
                        // add one position for each byte

                        StringTokenizer stringtoken2 = new StringTokenizer( v, "." );
                        while( stringtoken2.hasMoreElements() ) {
                            filter[i] = Integer.parseInt( stringtoken2.nextToken() );
                            i++;
                        }
                    } else {
                        // IPv6 component
                        filter[i] = Integer.parseInt( v, 16 );
                        i++;
                    }
                }
            } else {
                throw new Exception( "Address \"" + addr + "\" is neither an Internet Protocol version 4 (IPv4) address nor an Internet Protocol version 6 (IPv6) address." );
            }
        } catch( NumberFormatException e ) {
            throw new Exception( "Address \"" + addr + "\" is invalid" );
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new Exception( "Address \"" + addr + "\" is invalid" );
        }
        return filter;
    }

    /**
     * Normalize and expand the IPv6 address to contain eight segments. 
     * 
     * @param addressString the IP address to normnalize. Any address is expected to contain no <code>%</code> or <code>/</code>.
     * @return
     *          the expanded address string, empty segments are filled with zeros.
     */
    public static String normalizeIPv6( String addressString ) {
        String[] hexParts = addressString.split( ":" ); //Hex pieces
        StringBuilder pieceBuilder = new StringBuilder();
        for( int i = 0; i < hexParts.length; i++ ) {
            //if pieces are 0, then grab remaining hex pieces and format remaining instances of 0 
            if( hexParts[i].length() == 0 && ( i > 0 ) ) {
                // Expands "::" to the missing zero groups. For example, "fe80::1" splits into 3
                // parts, so 8 - 2 = 6 zeros are inserted, giving "fe80:0:0:0:0:0:0:1".
                int remainHexSections = 8 - ( hexParts.length - 1 );
                
                String last = hexParts[hexParts.length - 1];
                if( remainHexSections > 0 && last != null && last.indexOf( '.' ) != -1 ) {
                    // ignore last if compability IPv6
                    remainHexSections--;
                }

                for( int remainHexSection = 0; remainHexSection < remainHexSections; remainHexSection++ ) {
                    if( pieceBuilder.length() > 0 ) {
                        pieceBuilder.append( ":" );
                    }
                    pieceBuilder.append( "0" );
                }
            } else {
                
                if( pieceBuilder.length() > 0 ) {
                    pieceBuilder.append( ":" );
                }
                // A leading empty segment, as in "::1", becomes a single "0". The "::" that
                // follows supplies the rest, giving "0:0:0:0:0:0:0:1".
                if( hexParts[i].length() == 0 ) {  // If IPv6 segment is empty, add zero
                    pieceBuilder.append( "0" );
                } else {
                    pieceBuilder.append( hexParts[i] );
                }
            }
        }
        return pieceBuilder.toString();
    }

    /**
     * Serialize a Throwable into a Byte array. If the Throwable can not be serialized, the last cause is removed.
     * 
     * @param th Throwable to serialize
     * @return the stack trace of the Throwable or Cause as byte array
     */
    public static byte[] serialize( Throwable th ) {
        // Each failure cuts the deepest cause and retries. For example, a chain A→B→C that fails
        // is retried as A→B, and then as A alone. The chain of th is changed in place.
        try {
            return serializeThrowable( th );
        } catch( IOException ex ) {
            // remove the last cause and try again
            if( linkCauseToSelf( th ) ) {
                return serialize( th );
            } else {
                try {
                    // With no cause left, a plain Exception with th.toString() and the same stack
                    // trace is sent instead. The original type and fields are lost.
                    Exception ex2 = new Exception( th.toString() );
                    ex2.setStackTrace( th.getStackTrace() );
                    return serializeThrowable( ex2 );
                } catch( Exception ex2 ) {
                    // nothing else to do
                    RuntimeException rtEx = new RuntimeException();
                    rtEx.initCause( ex2 );
                    throw rtEx;
                }
            }
        }
    }

    private static boolean linkCauseToSelf( Throwable th ) {
        try {
            // If reflective access to the private cause field is refused, the method returns
            // false.
            Field cause = Throwable.class.getDeclaredField( "cause" );
            cause.setAccessible( true );
            Throwable causeCause = th;
            while( true ) {
                Throwable tmpCause = causeCause.getCause();
                if( tmpCause == null ) {
                    return false; // no cause to remove
                }
                if( tmpCause.getCause() == null ) {
                    // a Throwable with itself as cause has no cause, so the last cause is cut off
                    cause.set( causeCause, causeCause );
                    return true;
                }
                causeCause = tmpCause;
            }
        } catch( Exception ex ) {
            // this hack is not possible, so use the error message as Exception
            return false;
        }
    }

    private static byte[] serializeThrowable( Throwable th ) throws IOException {
        FastByteArrayOutputStream byteArray = new FastByteArrayOutputStream();
        ObjectOutputStream ousr = new ObjectOutputStream( byteArray );
        ousr.writeObject( th );
        // Closing before toByteArray flushes the data that ObjectOutputStream has buffered.
        ousr.close();
        return byteArray.toByteArray();
    }
    
    /**
     * Recursively copy a file or directory. Existing directories are kept,
     * existing files are replaced.
     *
     * @param src the source directory location.
     * @param targetDir the location to copy to.
     * @throws IOException any I/O problem occurs
     */
    public static void copyDirectory( final Path src, final Path targetDir ) throws IOException {
        if( Files.isDirectory( src ) ) {
            Files.createDirectories( targetDir );
        }
        Files.walkFileTree( src, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory( Path file, BasicFileAttributes attrs ) throws IOException {
                return copyIfAbsent( file, attrs );
            }

            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                return copyReplacing( file, attrs );
            }

            @Override
            public FileVisitResult visitFileFailed( Path file, IOException ex ) throws IOException {
                // propagate the failure
                throw ex;
            }

            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException ex ) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            private FileVisitResult copyIfAbsent( Path file, BasicFileAttributes attrs ) throws IOException {
                CopyOption[] options = new CopyOption[0];
                // The root resolves to targetDir itself, which already exists, so its
                // FileAlreadyExistsException is ignored. Directories are copied empty and existing
                // ones are kept.
                Path target = targetDir.resolve( src.relativize( file ) );
                try {
                    Files.copy( file, target, options );
                } catch( FileAlreadyExistsException e ) {
                    //ignore this
                }
                return FileVisitResult.CONTINUE;
            }

            private FileVisitResult copyReplacing( Path file, BasicFileAttributes attrs ) throws IOException {
                Path target = targetDir.resolve( src.relativize( file ) );
                // Files overwrite existing targets. If src is a single file, it is copied onto
                // targetDir itself.
                Files.copy( file, target, StandardCopyOption.REPLACE_EXISTING );
                return FileVisitResult.CONTINUE;
            }

        } );
    }

    /**
     * Creates an InputStream from a URL. Support redirects with HTTP status code 301 (permanently moved),
     * 302 (redirect found temporarily) and 303 (see other redirect).
     * Note that 304 (not modified) will not handled as redirect.
     * 
     * @param redirectingURL the URL of page to open
     * @param timeoutMs the timeout in ms for connect and for reading data
     * @return the InputStream to read from the remote location.
     * @throws IOException any I/O problem occurs
     */
    public static InputStream openStreamSupportingRedirect( @Nonnull URL redirectingURL, int timeoutMs ) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)redirectingURL.openConnection();
        
        int redirectionCount = 0;
        while( true ) {
            // Timeouts are set again because each hop opens a new connection.
            connection.setConnectTimeout( timeoutMs );
            connection.setReadTimeout( timeoutMs );
            // The connection follows redirects within the same protocol by itself. The loop
            // handles the rest, for example http to https.
            connection.setInstanceFollowRedirects( true );
            connection.connect();
            int responseCode = connection.getResponseCode();
            // At most 5 manual hops are made. 300 and 304 are returned as is, and so is a sixth
            // redirect response.
            if( responseCode > 300 && responseCode < 400 && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED && redirectionCount < 5 ) {
                // The Location value is parsed on its own, so it must be an absolute URL.
                String redirectHeadder = connection.getHeaderField( "Location" );
                connection = (HttpURLConnection)new URL( redirectHeadder ).openConnection();
                redirectionCount++;
                continue;
            }
            break;
        }

        return connection.getInputStream();
    }

}
