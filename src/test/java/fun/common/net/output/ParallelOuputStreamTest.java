/*
 * Tests the DIRECT output mode, where the client writes to every target itself, against three
 * local Nodes with 1000-byte packets. A full send must reach every node. With a dead target, the
 * outcome depends on the partial-failure flag. With it allowed, the send completes and close
 * reports only the dead address. With it refused, open fails, and the live nodes still see their
 * connections closed.
 */
package fun.common.net.output;

import fun.common.net.output.Nodes.Recorder;
import fun.common.net.output.ReplicaOutputStream.PartialFailureException;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.net.output.example.ReplicaExample;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ParallelOuputStreamTest {

    /**
     * Same 1000-byte packets as the chain tests, with DIRECT mode set on top.
     */
    private static StreamConfig direct() {
        StreamConfig config = Nodes.config(1000);
        config.setOuputMode(StreamOutputMode.DIRECT);
        return config;
    }

    @Test
    public void everyNodeGetsTheWholeStream() throws IOException {
        byte[] input = Nodes.input(100000);
        try (Nodes nodes = new Nodes(new Recorder(), new Recorder(), new Recorder())) {
            Nodes.sendFlushingMidway(ReplicaExample.open(direct(), false, nodes.targets), input);
            for (Recorder recorder : nodes.recorders) {
                recorder.assertHolds(input);
            }
        }
    }

    @Test
    public void deadTargetIsSkippedOnlyWithPartialFailure() throws Exception {
        byte[] input = Nodes.input(100000);
        try (Nodes nodes = new Nodes(new Recorder(), null, new Recorder())) {
            // Partial failure is allowed, so open and write go on despite the dead middle target.
            OutputStream out = ReplicaExample.open(direct(), true, nodes.targets);
            out.write(input);
            // The failure surfaces only at close, as a PartialFailureException naming just that
            // target.
            PartialFailureException e = assertThrows(PartialFailureException.class, out::close);
            assertEquals(Collections.singleton(nodes.targets[1]), e.getFailedTargets());
            nodes.recorders[0].assertHolds(input);
            nodes.recorders[2].assertHolds(input);

            assertThrows(ConnectException.class, () -> ReplicaExample.open(direct(), false, nodes.targets));
            // The live nodes' connections of the failed open are closed, so their streams end.
            assertTrue(nodes.recorders[0].closings.tryAcquire(2, 10, TimeUnit.SECONDS));
            // Each live node expects two closings: one from the completed send above and one from
            // the failed open.
            assertTrue(nodes.recorders[2].closings.tryAcquire(2, 10, TimeUnit.SECONDS));
        }
    }
}
