package fun.common.net.output;

import fun.common.net.output.Nodes.Recorder;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.net.output.example.ReplicaExample;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
            try (OutputStream out = ReplicaExample.open(Nodes.config(1000), false, nodes.targets)) {
                out.write(input, 0, 50000);
                out.flush();
                out.write(input, 50000, 50000);
            }
            for (Recorder recorder : nodes.recorders) {
                assertEquals(1, recorder.streams.size());
                recorder.assertHolds(input);
            }
        }
    }

    @Test
    public void timeoutBudgetIsCheckedBeforeConnectAndSplitPerHop() {
        StreamConfig config = new StreamConfig();
        config.setNetSocketFactory(new NetSocketFactory(new InetSocketAddress("127.0.0.1", 7000)) {
            @Override
            public NetSocket getNetSocket(InetSocketAddress target) {
                throw new AssertionError("connect to " + target);
            }
        });
        assertThrows(IllegalArgumentException.class, () -> new ChainOutputStream(addresses(4), config, true));

        InetSocketAddress[] targets = addresses(3);
        StreamHeader header = new StreamHeader(5L, StreamOutputMode.CHAIN, 60000, targets);
        StreamHeader next = header.nextChainHeader(40000);
        assertEquals(5L, next.getStreamID());
        assertEquals(StreamOutputMode.CHAIN, next.getMode());
        assertEquals(40000, next.getTimeout());
        assertArrayEquals(new InetSocketAddress[] {targets[1], targets[2]}, next.getTargets());
    }
}
