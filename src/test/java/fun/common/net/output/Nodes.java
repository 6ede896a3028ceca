/*
 * Local test nodes for the stream tests, each run by the example's Node server and backed by a
 * Recorder that keeps every received stream in memory. The constructor gives each place an
 * address. A live place gets a listening Node. A null place gets a freed port that refuses
 * connections. Tests read the Recorders' streams and closings after a send and then close this
 * object, which stops the live servers. The static helpers make repeatable input, a
 * 1000-byte-packet config, and a send with a flush in the middle.
 */
package fun.common.net.output;

import fun.common.net.output.example.ReplicaExample.Node;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test nodes on 127.0.0.1, run by the example's node server with a Recorder each; a null recorder
 * leaves its place dead: an address that nothing listens on.
 */
final class Nodes implements Closeable {

    /**
     * Keeps each stream a node gets in memory; fails on purpose at the given packet (from 1).
     */
    static final class Recorder implements InputEventHandler {
        /**
         * One buffer per onOpen, in open order. The buffer doubles as the stream ID handed back to
         * onReceived and onClose. Node workers run each connection on a thread of its own, so the
         * list is synchronized.
         */
        final List<ByteArrayOutputStream> streams = Collections.synchronizedList(new ArrayList<>());
        /**
         * Holds the stream IDs passed to onClose; lastClosed checks that the newest buffer is
         * among them.
         */
        final List<Object> closed = Collections.synchronizedList(new ArrayList<>());
        /**
         * A permit for each closed stream.
         */
        final Semaphore closings = new Semaphore(0);
        /**
         * Counts onReceived calls across every stream of this recorder, not per stream. Once it
         * passes failAtPacket, a replayed stream never fails again.
         */
        private final AtomicInteger packets = new AtomicInteger();
        /**
         * Counted from 1; 0, the default, never matches, so a plain Recorder never fails.
         */
        private final int failAtPacket;

        Recorder() {
            this(0);
        }

        Recorder(int failAtPacket) {
            this.failAtPacket = failAtPacket;
        }

        @Override
        public Object onOpen() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            streams.add(stream);
            return stream;
        }

        @Override
        public void onReceived(Object streamID, byte[] data) throws IOException {
            // The failing packet's data is not written, so the buffer stops at the bytes received
            // before it.
            if (packets.incrementAndGet() == failAtPacket) {
                throw new IOException("fails on purpose");
            }
            ((ByteArrayOutputStream) streamID).write(data);
        }

        @Override
        public void onClose(Object streamID) {
            closed.add(streamID);
            closings.release();
        }

        byte[] first() {
            // Throws if no stream was ever opened.
            return streams.get(0).toByteArray();
        }

        /**
         * The last stream, which must be closed.
         */
        byte[] lastClosed() {
            // With no stream at all, index -1 throws before the assertion runs.
            ByteArrayOutputStream last = streams.get(streams.size() - 1);
            assertTrue("last stream closed", closed.contains(last));
            return last.toByteArray();
        }

        void assertHolds(byte[] input) {
            // Requires the newest stream to be closed and to equal the input byte for byte.
            assertArrayEquals(input, lastClosed());
        }
    }

    final InetSocketAddress[] targets;
    final Recorder[] recorders;
    private final List<Node> servers = new ArrayList<>();

    Nodes(Recorder... recorders) throws IOException {
        this.recorders = recorders;
        this.targets = new InetSocketAddress[recorders.length];
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int i = 0; i < recorders.length; i++) {
            if (recorders[i] == null) {
                // Binds a system-chosen loopback port and closes it at once, so the address is
                // real but nothing listens there and connecting to it is refused.
                try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
                    targets[i] = new InetSocketAddress(loopback, free.getLocalPort());
                }
            } else {
                // Port 0 lets the system pick a free port; getAddress reports the one actually
                // bound.
                Node node = new Node(0, recorders[i]);
                servers.add(node);
                targets[i] = node.getAddress();
            }
        }
    }

    static byte[] input(int length) {
        byte[] input = new byte[length];
        // Seeded with the length, so the same length gives the same bytes on every run.
        new Random(length).nextBytes(input);
        return input;
    }

    /**
     * Writes the input in two halves with a flush between them, then closes the stream.
     */
    static void sendFlushingMidway(OutputStream stream, byte[] input) throws IOException {
        try (OutputStream out = stream) {
            // For an odd length the second half gets the extra byte; 5 bytes go as 2, then 3.
            out.write(input, 0, input.length / 2);
            out.flush();
            out.write(input, input.length / 2, input.length - input.length / 2);
        }
    }

    static StreamConfig config(int packetSize) {
        StreamConfig config = new StreamConfig();
        config.setPacketSize(packetSize);
        return config;
    }

    @Override
    public void close() throws IOException {
        // Dead places opened no server, so only the live Nodes are closed; their acceptor threads
        // then stop.
        for (Node node : servers) {
            node.close();
        }
    }
}
