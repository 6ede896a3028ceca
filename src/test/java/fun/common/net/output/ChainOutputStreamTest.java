/*
 * Tests a replicated stream sent with the default output mode to local Nodes, mainly three of
 * them, by reading what each Recorder kept. Streams are opened through ReplicaExample.open with
 * 1000-byte packets, with partial failure allowed or refused. A dead or failing node must drop out
 * while the other nodes still end with the whole input. The last test builds a ChainOutputStream
 * and a chain header directly and makes no connection at all.
 */
package fun.common.net.output;

import fun.common.net.output.Nodes.Recorder;
import fun.common.net.output.ReplicaOutputStream.PartialFailureException;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.net.output.example.ReplicaExample;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ChainOutputStreamTest {

    private static InetSocketAddress[] addresses(int count) {
        InetSocketAddress[] targets = new InetSocketAddress[count];
        for (int i = 0; i < count; i++) {
            targets[i] = new InetSocketAddress("127.0.0.1", 7001 + i);
        }
        return targets;
    }

    @Test
    public void everyNodeGetsTheWholeStream() throws IOException {
        byte[] input = Nodes.input(100000);
        try (Nodes nodes = new Nodes(new Recorder(), new Recorder(), new Recorder())) {
            // Partial failure is refused here, so any dead node would fail the send instead of
            // being dropped.
            Nodes.sendFlushingMidway(ReplicaExample.open(Nodes.config(1000), false, nodes.targets), input);
            for (Recorder recorder : nodes.recorders) {
                // A single stream per node shows that the midway flush did not split the transfer
                // into a second stream.
                assertEquals(1, recorder.streams.size());
                recorder.assertHolds(input);
            }
        }
    }

    /**
     * Allows partial failure and writes the whole input in one call; closing the stream is part of
     * the send.
     */
    private static void send(byte[] input, Nodes nodes) throws IOException {
        try (OutputStream out = ReplicaExample.open(Nodes.config(1000), true, nodes.targets)) {
            out.write(input);
        }
    }

    @Test
    public void unreachableHeadOrTailIsDropped() throws IOException {
        byte[] input = Nodes.input(100000);
        try (Nodes nodes = new Nodes(null, new Recorder(), new Recorder())) {
            send(input, nodes);
            nodes.recorders[1].assertHolds(input);
            nodes.recorders[2].assertHolds(input);
            // The same dead head with partial failure refused makes open itself fail with
            // ConnectException.
            assertThrows(ConnectException.class, () -> ReplicaExample.open(Nodes.config(1000), false, nodes.targets));
        }
        try (Nodes nodes = new Nodes(new Recorder(), new Recorder(), null)) {
            send(input, nodes);
            nodes.recorders[0].assertHolds(input);
            nodes.recorders[1].assertHolds(input);
        }
    }

    /**
     * The tail fails on its third packet: the survivors' first stream is a prefix of the input, the
     * replay over the new chain a suffix, and the two cover it.
     */
    private static void assertFailingTailIsDropped(byte[] input) throws IOException {
        // The third node's Recorder counts packets across all its streams and throws on the third,
        // so only the tail fails, and only once.
        try (Nodes nodes = new Nodes(new Recorder(), new Recorder(), new Recorder(3))) {
            send(input, nodes);
            for (int i = 0; i < 2; i++) {
                Recorder recorder = nodes.recorders[i];
                byte[] first = recorder.first();
                byte[] replay = recorder.lastClosed();
                // More than one stream on a survivor shows that the chain was rebuilt and the data
                // resent.
                assertTrue(recorder.streams.size() > 1);
                assertArrayEquals(Arrays.copyOf(input, first.length), first);
                assertArrayEquals(Arrays.copyOfRange(input, input.length - replay.length, input.length), replay);
                // The two parts may overlap, because the replay can resend bytes the first stream
                // already got, but together they must not leave a gap.
                assertTrue(first.length + replay.length >= input.length);
            }
        }
    }

    @Test
    public void nodeFailingMidStreamIsDropped() throws IOException {
        assertFailingTailIsDropped(Nodes.input(100000));
    }

    @Test
    public void failureFoundByCloseIsRecoveredBeforeCloseReturns() throws IOException {
        // With 3000 bytes in 1000-byte packets the third packet is at or near the end, so recovery
        // has to happen inside close; lastClosed then requires the replay stream to be already
        // closed once send returns.
        assertFailingTailIsDropped(Nodes.input(3000));
    }

    @Test
    public void noTargetLeftNamesEach() throws IOException {
        try (Nodes nodes = new Nodes(null, null, null)) {
            PartialFailureException e = assertThrows(PartialFailureException.class,
                    () -> ReplicaExample.open(Nodes.config(1000), true, nodes.targets));
            // With every node dead the exception must name all three addresses, compared as a set,
            // so order does not matter.
            assertEquals(new HashSet<>(Arrays.asList(nodes.targets)), e.getFailedTargets());
        }
    }

    @Test
    public void timeoutBudgetIsCheckedBeforeConnectAndSplitPerHop() {
        StreamConfig config = new StreamConfig();
        // The factory throws if any socket is requested, so the IllegalArgumentException must come
        // from a check done before connecting.
        config.setNetSocketFactory(new NetSocketFactory(new InetSocketAddress("127.0.0.1", 7000)) {
            @Override
            public NetSocket getNetSocket(InetSocketAddress target) {
                throw new AssertionError("connect to " + target);
            }
        });
        // Four hops under the default config are refused before any connection is made.
        assertThrows(IllegalArgumentException.class, () -> new ChainOutputStream(addresses(4), config, true));

        InetSocketAddress[] targets = addresses(3);
        StreamHeader header = new StreamHeader(5L, StreamOutputMode.CHAIN, 60000, targets);
        // The next hop's header keeps the stream ID and mode, takes the reduced timeout given to
        // it, and drops the first target, so three targets become the last two.
        StreamHeader next = header.nextChainHeader(40000);
        assertEquals(5L, next.getStreamID());
        assertEquals(StreamOutputMode.CHAIN, next.getMode());
        assertEquals(40000, next.getTimeout());
        assertArrayEquals(new InetSocketAddress[] {targets[1], targets[2]}, next.getTargets());
    }
}
