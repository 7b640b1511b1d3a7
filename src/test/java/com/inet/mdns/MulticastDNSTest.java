/*
 * Tests an mDNS implementation in two ways. The first two tests are offline: they build DNS
 * messages, write them to bytes, read them back and probe fixed offsets of the result, including
 * hand-built responses with compressed names and broken input. The third test runs two instances
 * on the local network, one publishing services and one querying them. It checks the answers
 * through a listener that collects events into a set. Each instance records logged errors so the
 * test can assert that none occurred.
 */
package com.inet.mdns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.inet.mdns.record.AAAARecord;
import com.inet.mdns.record.ARecord;
import com.inet.mdns.record.PtrRecord;
import com.inet.mdns.record.Record;
import com.inet.mdns.record.SrvRecord;
import com.inet.mdns.record.TxtRecord;

/**
 * DNS messages in the wire format and two mDNS instances on this machine that find each other's services.
 */
public class MulticastDNSTest {

    /** An mDNS instance that fails the test on a logged error. */
    private static class TestDNS extends AbstractMulticastDNS {
        /**
         * Errors passed to logError land here instead of being only logged, so publishAndQuery can
         * assert at the end that both instances stayed error free. The list is synchronized
         * because the listener side of the test reads it while the instances are running.
         */
        private final List<Throwable> errors = Collections.synchronizedList( new ArrayList<>() );

        TestDNS() throws IOException {
        }

        /**
         * The only override: it keeps every reported throwable for the final assertion.
         */
        @Override
        protected void logError( Throwable ex ) {
            errors.add( ex );
        }
    }

    /** Collects what the query hears. */
    private static class Heard implements ServiceListener {
        /**
         * A concurrent set, so an answer heard twice, such as a repeated announcement, counts
         * once. The expected events can then be compared with Set.equals.
         */
        final Set<String> events = ConcurrentHashMap.newKeySet();

        @Override
        public void onServiceReceived( String name, String target, int port ) {
            events.add( "SRV " + name + " " + target + " " + port );
        }

        @Override
        public void onTextReceived( String name, String text ) {
            events.add( "TXT " + name + " " + text );
        }

        /**
         * Polls every 20 ms until at least count events have arrived or the deadline passes, and
         * returns whether the count was reached. System.nanoTime measures the deadline, so a
         * change of the wall clock does not stretch or cut the wait. With seconds 1 and no answer,
         * it returns false after about one second.
         */
        boolean await( int count, int seconds ) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos( seconds );
            while( events.size() < count && System.nanoTime() < end ) {
                Thread.sleep( 20 );
            }
            return events.size() >= count;
        }
    }

    @Test
    void roundTrip() throws Exception {
        // Writes a message, reads it back and writes it again; identical bytes show that the
        // reader and writer agree on every field, including the umlaut and space in the names and
        // the line break in the text.
        Message message = new Message();
        // 0x8400 sets the response and authoritative bits of the DNS header flags.
        message.setFlags( 0x8400 );
        // Query type 255 asks for any record type, and class 1 is the internet class, as in the
        // DNS standard.
        message.getQuestions().add( new Question( "_http._tcp.local.", 255, 1 ) );
        message.addAnswers( List.of( new PtrRecord( "_http._tcp.local.", "Büro Drucker.local." ), new SrvRecord( "Büro Drucker.local.", 1, 2, 8080, "host.local." ),
                                     new TxtRecord( "Büro Drucker.local.", "path=/\nmode=fast" ),
                                     new ARecord( "host.local.", (Inet4Address)InetAddress.getByName( "192.168.1.7" ) ) ) );
        message.getAdditionalRecords().add( new AAAARecord( "host.local.", (Inet6Address)InetAddress.getByName( "fe80::1" ) ) );

        byte[] bytes = message.toByteArray();
        Message read = Message.fromByteArray( bytes, bytes.length );
        // written again, the message read has the same bytes: flags, question, records, times to live and addresses
        assertArrayEquals( bytes, read.toByteArray() );
        ByteBuffer wire = ByteBuffer.wrap( bytes );
        // The flags follow the 2-byte message id in the header; the mask turns the signed short
        // back into an unsigned value.
        assertEquals( 0x8400, wire.getShort( 2 ) & 0xFFFF );
        // The constructors give a pointer record a time to live of 4500 seconds and a service
        // record 120, with no value passed in.
        assertEquals( 4500, wire.getInt( 56 ) ); // the pointer record, behind the header (12 bytes) and the question (22 bytes)
        assertEquals( 120, wire.getInt( 108 ) ); // the service record, behind the pointer record (49 bytes)
        assertEquals( "_http._tcp.local.", read.getQuestions().get( 0 ).getName() );
        List<Record> answers = read.getAnswers();
        assertEquals( "Büro Drucker.local.", ((PtrRecord)answers.get( 0 )).getServiceName() );
        SrvRecord srv = (SrvRecord)answers.get( 1 );
        assertEquals( "8080 host.local.", srv.getPort() + " " + srv.getTarget() );
        assertEquals( "path=/\nmode=fast", ((TxtRecord)answers.get( 2 )).getText() );
    }

    @Test
    void compressedNamesAndMalformedInput() throws Exception {
        // a response as other responders send it: names point back to earlier names, an unknown record type between
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.write( new byte[] { 0, 0, (byte)0x84, 0, 0, 0, 0, 3, 0, 0, 0, 0 } );
        out.write( new byte[] { 5, '_', 'h', 't', 't', 'p', 4, '_', 't', 'c', 'p', 5, 'l', 'o', 'c', 'a', 'l', 0 } ); // at 12
        out.write( new byte[] { 0, 12, (byte)0x80, 1, 0, 0, 0x11, (byte)0x94, 0, 5 } ); // PTR, cache flush class
        out.write( new byte[] { 2, 'p', '1', (byte)0xC0, 12 } ); // p1._http._tcp.local. at 40
        out.write( new byte[] { (byte)0xC0, 40, 0, 99, 0, 1, 0, 0, 0, 1, 0, 2, 7, 7 } ); // type 99 is skipped
        out.write( new byte[] { (byte)0xC0, 40, 0, 33, 0, 1, 0, 0, 0, 120, 0, 10, 0, 0, 0, 0, 0x1F, (byte)0x90, 1, 'h', (byte)0xC0, 23 } );
        byte[] data = bytes.toByteArray();
        // Of the records written, the one of type 99 is dropped by the reader, so two answers
        // remain. The names that refer back to earlier offsets come out fully spelled.
        Message message = Message.fromByteArray( data, data.length );
        assertEquals( 2, message.getAnswers().size() );
        PtrRecord ptr = (PtrRecord)message.getAnswers().get( 0 );
        assertEquals( "_http._tcp.local. -> p1._http._tcp.local.", ptr.getName() + " -> " + ptr.getServiceName() );
        assertEquals( 0x8001, ByteBuffer.wrap( message.toByteArray() ).getShort( 32 ) & 0xFFFF ); // the class with the cache flush bit is kept
        SrvRecord srv = (SrvRecord)message.getAnswers().get( 1 );
        assertEquals( "p1._http._tcp.local. h.local. 8080", srv.getName() + " " + srv.getTarget() + " " + srv.getPort() );

        // a name pointing at itself (a loop), a cut message and a too long label are refused
        byte[] loop = data.clone();
        loop[46] = 45;
        assertThrows( IllegalArgumentException.class, () -> Message.fromByteArray( loop, loop.length ) );
        // Cut to 30 bytes, the reader runs out of data in the middle of the message. That surfaces
        // as BufferUnderflowException, not as IllegalArgumentException.
        assertThrows( BufferUnderflowException.class, () -> Message.fromByteArray( data, 30 ) );
        Message tooLong = new Message();
        // A label of 64 characters exceeds the DNS limit of 63 bytes per label. It is refused only
        // when the message is written, not when the question is built.
        tooLong.getQuestions().add( new Question( "x".repeat( 64 ) + ".local.", 1, 1 ) );
        assertThrows( IllegalArgumentException.class, tooLong::toByteArray );
    }

    @Test
    void publishAndQuery() throws Exception {
        // Any interface that is up, not loopback, multicast capable and has at least one address
        // makes the network test possible. Otherwise the test is skipped, not failed.
        boolean multicast = false;
        for( NetworkInterface nif : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
            multicast |= nif.isUp() && !nif.isLoopback() && nif.supportsMulticast() && nif.getInetAddresses().hasMoreElements();
        }
        Assumptions.assumeTrue( multicast, "no multicast capable network interface" );
        // Try-with-resources closes both instances even when an assertion fails.
        try( TestDNS publisher = new TestDNS(); TestDNS client = new TestDNS() ) {
            publisher.publishService( "_p16a._tcp", "Printer One", 8123, "path=/print\nqueue=a" );
            publisher.publishService( "_p16b._tcp", "Scanner", 9100, "res=600" );
            // The service record is expected to target the local host name with a trailing dot,
            // while the service name gets the .local. suffix.
            String host = InetAddress.getLocalHost().getHostName() + ".";

            Heard first = new Heard();
            client.queryService( "_p16a._tcp", first );
            // Waits up to 10 seconds for the service and text answers; on failure the message
            // shows what was heard.
            assertTrue( first.await( 2, 10 ), first.events.toString() );
            assertEquals( Set.of( "SRV Printer One.local. " + host + " 8123", "TXT Printer One.local. path=/print\nqueue=a" ), first.events );

            // the listening goes on: a second query is answered too, the first listener hears nothing of it
            Heard second = new Heard();
            client.queryService( "_p16b._tcp", second );
            assertTrue( second.await( 2, 10 ), second.events.toString() );
            assertEquals( Set.of( "SRV Scanner.local. " + host + " 9100", "TXT Scanner.local. res=600" ), second.events );
            assertTrue( first.events.stream().noneMatch( e -> e.contains( "Scanner" ) ), first.events.toString() );

            // an unknown service gets no answer
            Heard none = new Heard();
            client.queryService( "_p16none._tcp", none );
            // With an unknown service, this wait always runs the full second before reporting that
            // nothing arrived.
            assertTrue( !none.await( 1, 1 ) );
            assertEquals( List.of(), publisher.errors );
            assertEquals( List.of(), client.errors );
        }
    }
}
