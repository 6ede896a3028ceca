/*
 * Round-trips each message of StreamProtocol through its IPC writer and reader over in-memory data
 * streams. The tests cover headers with and without targets, empty and large packets, and ACKs
 * with and without failed nodes. roundTrip also requires the reader to consume exactly what the
 * writer produced. One test hands the packet reader raw bytes it must refuse with an IOException.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.IPC;
import fun.common.net.output.StreamProtocol.NodeInfo;
import fun.common.net.output.StreamProtocol.NodeStatus;
import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.net.output.StreamProtocol.StreamPacket;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class StreamProtocolTest {

    private static final InetSocketAddress A = new InetSocketAddress("127.0.0.1", 7001);
    private static final InetSocketAddress B = new InetSocketAddress("127.0.0.1", 7002);

    /**
     * Writes the value, flushes it into the byte buffer, and reads it back. A leftover byte would
     * show as a value other than -1 from the final read, which means the reader stopped short of
     * what the writer produced.
     */
    private static <T> T roundTrip(IPC<T> ipc, T value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ipc.write(out, value);
        out.flush();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        T read = ipc.read(in);
        assertEquals("all bytes read", -1, in.read());
        return read;
    }

    @Test
    public void headersRoundTripWithAndWithoutTargets() throws IOException {
        StreamHeader header = roundTrip(StreamProtocol.CONNECT,
                new StreamHeader(42L, StreamOutputMode.CHAIN, 5000, new InetSocketAddress[] {A, B}));
        // The written header takes STREAM_VERSION itself, since the constructor is given no
        // version.
        assertEquals(StreamProtocol.STREAM_VERSION, header.getVersion());
        assertEquals(42L, header.getStreamID());
        assertEquals(StreamOutputMode.CHAIN, header.getMode());
        assertEquals(5000, header.getTimeout());
        assertArrayEquals(new InetSocketAddress[] {A, B}, header.getTargets());

        // A header built without targets must read back with null targets, not an empty array.
        header = roundTrip(StreamProtocol.CONNECT, new StreamHeader(7L, StreamOutputMode.DIRECT));
        assertEquals(StreamOutputMode.DIRECT, header.getMode());
        assertNull(header.getTargets());
    }

    @Test
    public void packetsRoundTripEmptyAndLarge() throws IOException {
        StreamPacket empty = new StreamPacket(3, 0);
        // A zero-length packet can still carry the end flag, and the flag must survive the round
        // trip.
        empty.setEnd(true);
        StreamPacket read = roundTrip(StreamProtocol.PACKET, empty);
        assertEquals(3, read.getSeqNo());
        assertEquals(0, read.getLength());
        assertTrue(read.isEnd());

        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        // Capacity is 30000 bytes; write returns how many bytes it took, here all 20000, and only
        // those 20000 must come back as the data.
        StreamPacket large = new StreamPacket(4, 30000);
        assertEquals(data.length, large.write(data, 0, data.length));
        read = roundTrip(StreamProtocol.PACKET, large);
        assertEquals(4, read.getSeqNo());
        assertArrayEquals(data, read.getData());
        assertEquals(false, read.isEnd());
    }

    @Test
    public void negativePacketLengthIsRefused() {
        byte[] bytes = {0, 0, 0, 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
        assertThrows(IOException.class,
                () -> StreamProtocol.PACKET.read(new DataInputStream(new ByteArrayInputStream(bytes))));
    }

    @Test
    public void acksRoundTripWithFailedNodes() throws IOException {
        PacketACK ack = new PacketACK(9);
        ack.addFailedNode(new NodeInfo(A, NodeStatus.FAIL));
        ack.addFailedNode(new NodeInfo(B, NodeStatus.BAD_VERSOIN));
        PacketACK read = roundTrip(StreamProtocol.ACK, ack);
        assertEquals(9, read.getSeqNo());
        // Equal toString output is used as a whole-value comparison of the two ACKs.
        assertEquals(ack.toString(), read.toString());
        // Failed nodes must keep the order in which they were added.
        assertEquals(Arrays.asList(A, B), Arrays.asList(read.getFailedNodes().get(0).getNode(),
                read.getFailedNodes().get(1).getNode()));

        // An ACK with no failed nodes reads back with a null list, not an empty one.
        assertNull(roundTrip(StreamProtocol.ACK, new PacketACK(10)).getFailedNodes());
    }
}
