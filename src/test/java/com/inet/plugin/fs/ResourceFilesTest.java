/*
 * Builds one shared set of fixtures on disk once, before any test runs: two text files in a
 * temporary folder, an inner zip, and an outer zip that holds the inner zip's bytes as its own
 * entry. Each test then opens one kind of resource (a plain folder, a zip opened with ZipFile, an
 * entry of a zip, a URL, or an upload held in memory) and checks listing, reading, path resolution
 * and the behaviour for missing entries against these fixtures. The read, names and entries
 * helpers turn results into strings and sorted lists so that the assertions do not depend on
 * listing order.
 */
package com.inet.plugin.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.PluginZips;

/**
 * The plugin resources read files from a folder, a zip, an entry of a zip and a URL.
 */
public class ResourceFilesTest {

    /**
     * Because the field is static, JUnit gives all tests of the class one shared folder. The inner
     * zip is written to its "tmp" subfolder, so "tmp" also shows up in the folder listing.
     */
    @TempDir
    static Path dir;

    /**
     * The outer archive with entries docs/img/logo.png, docs/readme.txt and inner.zip. There is no
     * entry for "docs" itself.
     */
    private static Path zip;

    /**
     * The bytes of the inner zip, holding first.txt and nested.txt. They serve both as an entry of
     * the outer zip and as the upload content of the VirtualFile test.
     */
    private static byte[] inner;

    @BeforeAll
    public static void files() throws IOException {
        Files.writeString( dir.resolve( "a.txt" ), "content a" );
        Files.createDirectories( dir.resolve( "sub" ) );
        Files.writeString( dir.resolve( "sub/b.txt" ), "content b" );
        // The TreeMap makes archive write first.txt before nested.txt. entryOfAZip relies on this
        // order when it reads back first.txt after nested.txt.
        inner = Files.readAllBytes( PluginZips.archive( dir.resolve( "tmp/inner.zip" ), null, new TreeMap<>( Map.of( "first.txt", "first", "nested.txt", "nested" ) ) ) );
        // Sorted keys give the entry order docs/img/logo.png, docs/readme.txt, inner.zip, which is
        // the order the url test expects from sequential reading.
        zip = PluginZips.archive( dir.resolve( "outer.zip" ), null, new TreeMap<>( Map.of( "docs/readme.txt", "read me", "docs/img/logo.png", "png", "inner.zip", inner ) ) );
    }

    private static String read( InputStream in ) throws IOException {
        // try( in ) closes the stream it was given, so callers can pass a freshly opened stream
        // inline.
        try( in ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    private static List<String> names( ResourceFile[] files ) {
        // Sorting makes the result independent of the order in which the file system or zip lists
        // its entries.
        return Arrays.stream( files ).map( ResourceFile::getName ).sorted().collect( Collectors.toList() );
    }

    private static List<String> entries( ArchiveFile archive ) throws IOException {
        List<String> names = new ArrayList<>();
        // Reads the archive sequentially until getNextEntry returns null. The names come back in
        // archive order, not sorted.
        for( ZipEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry() ) {
            names.add( entry.getName() );
        }
        return names;
    }

    @Test
    public void folder() throws IOException {
        ResourceFile folder = new FileResourceFile( dir.toFile() );
        assertTrue( folder.isDirectory() );
        // outer.zip and tmp are listed as well, because the setup writes them into the same
        // temporary folder.
        assertEquals( List.of( "a.txt", "outer.zip", "sub", "tmp" ), names( folder.listFiles() ) );
        ResourceFile b = folder.createChild( "sub" ).createChild( "b.txt" );
        assertEquals( "content b", read( b.getInputStream() ) );
        // "content b" is 9 bytes in UTF-8.
        assertEquals( 9, b.length() );
        assertEquals( "content b", read( b.getURL().openStream() ) );
        // A regular file has no children and yields null, not an empty array.
        assertNull( b.listFiles() );
        assertFalse( folder.createChild( "missing.txt" ).exists() );
        // createChild succeeds for a missing name. The failure only comes when the content is
        // opened.
        assertThrows( FileNotFoundException.class, () -> folder.createChild( "missing.txt" ).getInputStream() );
    }

    @Test
    public void zip() throws IOException {
        try( ZipFile zipFile = new ZipFile( zip.toFile() ) ) {
            ResourceFile docs = new ZipResourceFile( zipFile, "docs" );
            // "docs" has no zip entry of its own but still counts as an existing directory,
            // derived from the entries under it.
            assertTrue( docs.isDirectory() && docs.exists() );
            assertEquals( "docs", docs.getName() );
            assertEquals( List.of( "img", "readme.txt" ), names( docs.listFiles() ) );
            // The ".." step is collapsed: docs + img/../readme.txt resolves to docs/readme.txt.
            ResourceFile readme = docs.createChild( "img/../readme.txt" );
            assertEquals( "docs/readme.txt", readme.getPath() );
            assertEquals( "read me", read( readme.getInputStream() ) );
            assertEquals( "read me", read( readme.getURL().openStream() ) );
            // "/" addresses the root of the zip. Its children are the first path segments,
            // deduplicated into docs and inner.zip.
            assertEquals( List.of( "docs", "inner.zip" ), names( new ZipResourceFile( zipFile, "/" ).listFiles() ) );
            assertFalse( docs.createChild( "missing.txt" ).exists() );
            assertNull( readme.listFiles() );
        }
    }

    @Test
    public void entryOfAZip() throws IOException {
        // try-with-resources closes the archive first and the ZipFile after it, in reverse order
        // of opening.
        try( ZipFile zipFile = new ZipFile( zip.toFile() ); ArchiveFile archive = new ZipResourceFile( zipFile, "inner.zip" ).createArchiveFile() ) {
            assertEquals( "inner.zip", archive.getName() );
            ZipEntry nested = archive.getEntry( "nested.txt" );
            assertEquals( "nested", new String( archive.getInputStream( nested ).readAllBytes(), StandardCharsets.UTF_8 ) );
            // an entry before the current one is found by reading the archive again; the stream of an entry is the archive's own
            assertEquals( "first", new String( archive.getInputStream( archive.getEntry( "first.txt" ) ).readAllBytes(), StandardCharsets.UTF_8 ) );
            // An unknown entry name gives null rather than an exception.
            assertNull( archive.getEntry( "missing.txt" ) );
        }
    }

    @Test
    public void url() throws IOException {
        try( ArchiveFile archive = new FileResourceFile( zip.toFile() ).createArchiveFile() ) {
            // For a file on disk, createArchiveFile returns a URL-backed archive.
            assertTrue( archive instanceof UrlArchiveFile );
            assertEquals( List.of( "docs/img/logo.png", "docs/readme.txt", "inner.zip" ), entries( archive ) );
        }
        // A jar: URL ending in !/inner.zip addresses the nested zip inside the outer one, so its
        // entries are the inner ones.
        try( ArchiveFile archive = new UrlArchiveFile( new URL( "jar:" + zip.toUri() + "!/inner.zip" ) ) ) {
            assertEquals( List.of( "first.txt", "nested.txt" ), entries( archive ) );
        }
        // Opening happens in the constructor, so a missing file already fails there.
        assertThrows( IOException.class, () -> new UrlArchiveFile( dir.resolve( "missing.zip" ).toUri().toURL() ) );
    }

    @Test
    public void virtualFile() throws IOException {
        VirtualFile file = new VirtualFile( "/upload/inner.zip", 1234L, new ByteArrayInputStream( inner ), inner.length );
        assertEquals( "inner.zip", file.getName() );
        // The first archive consumes the upload. The second createArchiveFile below must still see
        // the entries, so the content cannot depend on a single pass over the given stream.
        try( ArchiveFile archive = file.createArchiveFile() ) {
            assertEquals( List.of( "first.txt", "nested.txt" ), entries( archive ) );
        }
        try( ArchiveFile archive = file.createArchiveFile() ) {
            assertEquals( "nested", new String( archive.getInputStream( archive.getEntry( "nested.txt" ) ).readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        // ".." resolves against the folder of the upload: /upload/inner.zip plus ../other.txt
        // gives /upload/other.txt.
        ResourceFile child = file.createChild( "../other.txt" );
        assertEquals( "/upload/other.txt", child.getPath() );
        assertFalse( child.exists() );
        assertThrows( FileNotFoundException.class, child::getInputStream );
        // A file held only in memory has no URL, and getURL throws MalformedURLException.
        assertThrows( MalformedURLException.class, file::getURL );
    }
}
