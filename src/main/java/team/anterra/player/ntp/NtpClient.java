/*
 * Measures how far the device clock is from an NTP server's with one UDP request, then answers
 * time queries from that. requestTime stores the offset in clockOffset and getNtpTime adds it to
 * the device time. Until a request succeeds the offset is 0, and a failed request keeps the
 * previous offset.
 */
package team.anterra.player.ntp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330): one request over UDP to port 123 of the host.
 */
public class NtpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int ORIGINATE_OFFSET = 24;
    private static final int RECEIVE_OFFSET = 32;
    private static final int TRANSMIT_OFFSET = 40;
    // Seconds from 1900 (NTP epoch) to 1970
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    // Difference between the server and the device clock, in ms
    private long clockOffset;

    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            // The same 48-byte buffer is sent and then overwritten by the reply, so the timestamps
            // read below are the server's.
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // LI 0, version 3, mode 3 (client)
            buffer[0] = 3 | (3 << 3);
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(buffer, TRANSMIT_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // Blocks for at most timeoutMs; a timeout throws, ends in the catch and returns false.
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            // The server copies our transmit timestamp into the originate field, so this is
            // requestTime as the server echoed it.
            long originateTime = readTimeStamp(buffer, ORIGINATE_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_OFFSET);
            // ((T2 - T1) + (T3 - T4)) / 2 cancels a network delay that is the same both ways: sent
            // at 1000, received at 1600, sent back at 1610 and arrived at 1200 gives (600 + 410) /
            // 2 = 505 ms.
            clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            return true;
        } catch (Exception e) {
            Log.w("ANT:NtpClient", "request failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    // Current time by the server's clock, as of the last successful request
    public long getNtpTime() {
        return System.currentTimeMillis() + clockOffset;
    }

    private long read32(byte[] buffer, int offset) {
        // Big-endian unsigned 32-bit read; masking with 0xFFL stops each signed byte from
        // sign-extending.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts 1/2^32 of a second, so 0x80000000 gives 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);
        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        // The lowest fraction byte is random; it is worth less than a microsecond, below the
        // millisecond precision written above.
        buffer[offset] = (byte) (Math.random() * 255.0);
    }
}
