package com.inet.lib.util;

import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple Java API for the TimeServer.
 */
public class TimeServer {

    // offset of 1900-01-01 relative to 1970-01-01 in milliseconds
    private static final long JAN1900 = -2208988800000L;

    /**
     * currentTimeMillis queried from a TimeServer
     *
     * @return time in milli seconds since 1970 (UTC)
     */
    public static long currentTimeMillis() {
        long result = System.currentTimeMillis();

        try {
            // fall back to the local time if no time server can be reached
            result = queryNtpTime( result );
        } catch( Throwable exc ) {
            LogManager.getConfigLogger().debug( exc );
        }

        return result;
    }

    /**
     * Query TimeServers
     *
     * @param fallback fallback time if not connected
     * @return time if connected or fallback
     * @throws IOException on error
     */
    static long queryNtpTime( long fallback ) throws IOException {
        long timestamp_s = ( fallback - JAN1900 ) / 1000L;

        byte[] request = new byte[48];

        request[0] = 0x1b;
        writeNtpTimestamp( timestamp_s, request, 48 - 8 );


        DatagramPacket[] sendPackets =
                new DatagramPacket[]{new DatagramPacket( request, request.length, InetAddress.getByName( "3.pool.ntp.org" ), 123 ),
                        new DatagramPacket( request, request.length, InetAddress.getByName( "2.pool.ntp.org" ), 123 ),
                        new DatagramPacket( request, request.length, InetAddress.getByName( "1.pool.ntp.org" ), 123 ),
                        new DatagramPacket( request, request.length, InetAddress.getByName( "0.pool.ntp.org" ), 123 ),
                        new DatagramPacket( request, request.length, InetAddress.getByName( "pool.ntp.org" ), 123 )};

        // the socket is opened after the host names are resolved, so a failed lookup leaves no socket open
        DatagramSocket socket = new DatagramSocket();

        socket.setSoTimeout( 150 );

        byte[] answer = new byte[48];
        DatagramPacket result = null;
        IOException exception_caught = null;
        for( int i = 0; i < sendPackets.length; i++ ) {
            try {
                socket.send( sendPackets[i] );
                result = new DatagramPacket( answer, answer.length );
                socket.receive( result );
                exception_caught = null;
                break;
            } catch( IOException exc ) {
                exception_caught = exc;
            }
        }
        socket.close();
        if( exception_caught != null ) {
            throw exception_caught;
        }
        long result_s = readUnsignedInt( answer, 48 - 8 );

        long fraction = (result_s & 0x80000000L) == 0 ? result_s | 0x100000000L : result_s;

        result_s = JAN1900 + fraction * 1000L + readUnsignedInt( answer, 48 - 4 ) * 500L / 2147483647L;
        return result_s;
    }

    private static void writeNtpTimestamp( long seconds, byte[] dest, int offset ) {
        dest[offset++] = (byte)( seconds >> 24 );
        dest[offset++] = (byte)( seconds >> 16 );
        dest[offset++] = (byte)( seconds >> 8 );
        dest[offset++] = (byte)( seconds >> 0 );
    }

    private static long readUnsignedInt( byte[] src, int offset ) {
        return ( (long)src[offset++] & 0xFFL ) << 24 | ( ( (long)src[offset++] & 0xFF ) ) << 16 | ( ( (long)src[offset++] & 0xFF ) ) << 8 |
                ( ( (long)src[offset++] & 0xFF ) ) << 0;
    }
}
