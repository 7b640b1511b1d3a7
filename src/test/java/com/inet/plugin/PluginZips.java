package com.inet.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Builds plugin zips and jars for tests: compiles Java sources with the compiler of the JDK against the classpath of
 * the test.
 */
public class PluginZips {

    /**
     * Compile sources to a folder of class files.
     *
     * @param sources the source code by class name
     * @param classpath additional archives for the compiler
     * @return the folder with the class files
     * @throws IOException if the compiler fails
     */
    public static Path compile( Map<String, String> sources, Path... classpath ) throws IOException {
        // Each call gets fresh folders, so the sources and classes of different plugins never mix.
        Path src = Files.createTempDirectory( "plugin-src" );
        Path out = Files.createTempDirectory( "plugin-classes" );
        // The compiler sees the test's own classpath plus the given archives, each added after
        // File.pathSeparator. -proc:none keeps annotation processors on that classpath from
        // running.
        List<String> args = new ArrayList<>( List.of( "-d", out.toString(), "-nowarn", "-proc:none", "-cp",
                                                      System.getProperty( "java.class.path" )
                                                          + Stream.of( classpath ).map( p -> File.pathSeparator + p ).collect( Collectors.joining() ) ) );
        for( Map.Entry<String, String> source : sources.entrySet() ) {
            // A class name maps to a file, for example ptest.base.Greeter to
            // ptest/base/Greeter.java.
            Path file = src.resolve( source.getKey().replace( '.', '/' ) + ".java" );
            Files.createDirectories( file.getParent() );
            Files.writeString( file, source.getValue() );
            args.add( file.toString() );
        }
        // This needs a JDK, because getSystemJavaCompiler gives null on a runtime without a
        // compiler.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // A nonzero exit code means failure, and the collected compiler output becomes the
        // message.
        if( compiler.run( null, err, err, args.toArray( new String[0] ) ) != 0 ) {
            throw new IOException( err.toString() );
        }
        return out;
    }

    /**
     * Write a zip or jar.
     *
     * @param target the archive to write
     * @param classes a folder whose files are added, may be null
     * @param entries further entries by name, a byte[] or a String
     * @return the target
     * @throws IOException if writing fails
     */
    public static Path archive( Path target, Path classes, Map<String, ?> entries ) throws IOException {
        Files.createDirectories( target.getParent() );
        try( OutputStream fos = Files.newOutputStream( target ); ZipOutputStream zip = new ZipOutputStream( fos ) ) {
            if( classes != null ) {
                List<Path> files;
                try( Stream<Path> walk = Files.walk( classes ) ) {
                    // Sorting gives the class entries a fixed order in the archive.
                    files = walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() );
                }
                for( Path file : files ) {
                    // Zip entry names always use '/', so the platform separator is replaced.
                    zip.putNextEntry( new ZipEntry( classes.relativize( file ).toString().replace( File.separatorChar, '/' ) ) );
                    zip.write( Files.readAllBytes( file ) );
                }
            }
            for( Map.Entry<String, ?> entry : entries.entrySet() ) {
                zip.putNextEntry( new ZipEntry( entry.getKey() ) );
                Object value = entry.getValue();
                // Byte arrays are written as they are, and anything else as its toString in UTF-8.
                zip.write( value instanceof byte[] ? (byte[])value : value.toString().getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        return target;
    }
}
