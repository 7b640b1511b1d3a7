/*
 * Checks the stream helpers of the package by round trips over in-memory streams: buffered output,
 * buffered input with mark, reset and skip, UTF-8 writing and reading with surrogates and broken
 * sequences, and a file name suffix filter.
 */
package com.inet.lib.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StreamsTest {

    @Test
    public void bufferedStreams() throws IOException {
        byte[] data = new byte[1000];
        for( int i = 0; i < data.length; i++ ) {
            data[i] = (byte)i;
        }
        // The target starts with capacity 1 and has to grow; the 16-byte buffer holds the first 11
        // bytes, so nothing reaches the target yet.
        FastByteArrayOutputStream target = new FastByteArrayOutputStream( 1 );
        FastBufferedOutputStream out = new FastBufferedOutputStream( target, 16 );
        out.write( data, 0, 10 );
        out.write( 10 );
        assertEquals( 0, target.toByteArray().length ); // still in the buffer
        // The remaining 989 bytes do not fit into the buffer, and after flush the target holds all
        // 1000 bytes in order.
        out.write( data, 11, data.length - 11 );
        out.flush();
        assertArrayEquals( data, target.toByteArray() );

        // a mark stays valid over refills of the small buffer
        FastBufferedInputStream in = new FastBufferedInputStream( new FastByteArrayInputStream( data ), 8 );
        assertEquals( 0, in.read() );
        // The mark sits at position 1 with limit 100; reading 50 bytes over the 8-byte buffer
        // first moves the marked bytes to the front, then doubles the buffer to 16, 32 and 64, so
        // all marked bytes stay.
        in.mark( 100 );
        byte[] part = new byte[50];
        int n = 0;
        while( n < part.length ) {
            n += in.read( part, n, part.length - n );
        }
        assertArrayEquals( Arrays.copyOfRange( data, 1, 51 ), part );
        in.reset();
        assertEquals( 1, in.read() );
        // After reset the next byte is 1; skipping 10 consumes bytes 2 to 11 from the buffer, so
        // byte 12 follows.
        assertEquals( 10, in.skip( 10 ) );
        assertEquals( 12, in.read() );
        byte[] rest = new byte[2000];
        n = 0;
        // Reads until -1; 1000 minus the 13 bytes taken so far leaves 987.
        for( int r; (r = in.read( rest, n, rest.length - n )) > 0; ) {
            n += r;
        }
        assertEquals( data.length - 13, n );
        assertEquals( -1, in.read() );
        assertThrows( IOException.class, new FastBufferedInputStream( new FastByteArrayInputStream( data ) )::reset ); // no mark

        // a mark with a large read limit lets the buffer grow only as far as the reading goes
        in = new FastBufferedInputStream( new FastByteArrayInputStream( data ), 8 );
        // With an unlimited mark the buffer grows only when full: from 8 to 16 at byte 8 and from
        // 16 to 32 at byte 16, and reset still returns to byte 0.
        in.mark( Integer.MAX_VALUE );
        for( int i = 0; i < 20; i++ ) {
            assertEquals( i, in.read() );
        }
        in.reset();
        assertEquals( 0, in.read() );
    }

    @Test
    public void utf8AndFilter( @TempDir File dir ) throws IOException {
        // Characters of one, two and three UTF-8 bytes, a surrogate pair for a four-byte
        // character, and a final ASCII letter.
        String text = "a\u00e4\u20ac\uD83D\uDE00z";
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        UTF8StreamWriter writer = new UTF8StreamWriter( out );
        writer.write( text );
        writer.write( '\uD800' ); // lone surrogate
        // A high surrogate without its low part is written as '?', which the expected bytes add
        // after the text.
        writer.flushSurrogate();
        byte[] bytes = out.toByteArray();
        assertArrayEquals( (text + "?").getBytes( StandardCharsets.UTF_8 ), bytes );

        // the reader takes only the bytes of the requested characters
        FastByteArrayInputStream in = new FastByteArrayInputStream( bytes );
        char[] chars = new char[5];
        // The pair counts as two of the five chars, so the reader consumes exactly 1+2+3+4 = 10
        // bytes and leaves 'z' in the stream.
        assertEquals( 5, new UTF8StreamReader( in ).read( chars, 0, 5 ) );
        assertEquals( text.substring( 0, 5 ), new String( chars ) );
        assertEquals( 'z', in.read() );
        // A two-byte lead byte followed by an ASCII byte is an incomplete sequence and reads as
        // U+FFFD.
        assertEquals( 0xFFFD, new UTF8StreamReader( new FastByteArrayInputStream( new byte[] { (byte)0xC3, 'x' } ) ).read() );

        for( String name : new String[] { "a.TXT", "b.log", "c.txt.bak" } ) {
            new File( dir, name ).createNewFile();
        }
        new File( dir, "sub" ).mkdir();
        // The suffixes match without regard to case, "log" matches without a dot, "c.txt.bak" ends
        // with neither, and the directory is accepted.
        String[] accepted = dir.list( ( d, name ) -> new SuffixFilter( new String[] { ".txt", "log" }, "" ).accept( new File( d, name ) ) );
        Arrays.sort( accepted );
        assertArrayEquals( new String[] { "a.TXT", "b.log", "sub" }, accepted );
        assertFalse( new SuffixFilter( new String[] { "txt" }, "x" ).accept( new File( dir, "a.TXT" ) ) );
    }
}
