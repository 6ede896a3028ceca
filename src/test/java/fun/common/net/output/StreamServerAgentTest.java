/*
 * Tests how StreamServerAgent handles a connection that cannot proceed. Each test has a client
 * TcpNetSocket send a header to a loopback ServerSocket, accepts the connection, and runs
 * getInputProcessor on it, which must throw an IOException. One test checks the ACK the client
 * gets for a foreign version. The other checks that the ACK writer thread started for the
 * connection has ended. The config's socket factory carries the listening address, so the agent
 * names itself by that address.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.NodeInfo;
import fun.common.net.output.StreamProtocol.NodeStatus;
import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.net.output.example.ReplicaExample.FileHandler;
import fun.common.net.output.example.ReplicaExample.TcpNetSocket;
import fun.common.net.output.example.ReplicaExample.TcpNetSocketFactory;
import fun.common.util.NetUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class StreamServerAgentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerSocket server;
    private InetSocketAddress node;
    private StreamConfig config;

    @Before
    public void listen() throws IOException {
        // Backlog of one on loopback; the client's connect completes from the backlog before the
        // test calls accept.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        node = new InetSocketAddress("127.0.0.1", server.getLocalPort());
        config = new StreamConfig();
        // The factory's local address is the address the agent reports for itself in ACKs.
        config.setNetSocketFactory(new TcpNetSocketFactory(node));
    }

    @After
    public void close() throws IOException {
        server.close();
    }

    @Test
    public void otherVersionGetsBadVersionAckAndFails() throws IOException {
        try (TcpNetSocket client = new TcpNetSocket(node)) {
            DataOutputStream out = client.getOutputStream();
            // Writes the header fields by hand, in the order the header is read, so the version
            // can be 2, which the agent must reject as not its own.
            out.writeInt(2);
            out.writeUTF("DIRECT");
            out.writeLong(1L);
            out.writeInt(1000);
            out.writeInt(0);
            // TcpNetSocket connects on its first getOutputStream call, so by this flush the
            // connection waits in the backlog for accept.
            out.flush();
            try (TcpNetSocket accepted = new TcpNetSocket(server.accept())) {
                assertThrows(IOException.class,
                        () -> new StreamServerAgent(config).getInputProcessor(accepted));
            }
            // The refusal still reaches the client, as a connect ACK listing this node with
            // BAD_VERSOIN.
            PacketACK ack = StreamProtocol.ACK.read(client.getInputStream());
            assertEquals(PacketACK.FLAG_CONNECT, ack.getSeqNo());
            assertEquals(1, ack.getFailedNodes().size());
            NodeInfo info = ack.getFailedNodes().get(0);
            assertEquals(node, info.getNode());
            assertEquals(NodeStatus.BAD_VERSOIN, info.getStatus());
        }
    }

    @Test
    public void handlerFailingToOpenStopsTheAckWriter() throws Exception {
        // The folder named gone is never created, so FileHandler.onOpen cannot create its file and
        // throws an IOException.
        config.setInputEventHandler(new FileHandler(new File(folder.getRoot(), "gone")));
        try (TcpNetSocket client = new TcpNetSocket(node)) {
            StreamProtocol.CONNECT.write(client.getOutputStream(),
                    new StreamHeader(1L, StreamOutputMode.DIRECT, 1000, null));
            try (TcpNetSocket accepted = new TcpNetSocket(server.accept())) {
                // Snapshot of live threads, so only a thread started by this connection is waited
                // on.
                Set<Thread> before = Thread.getAllStackTraces().keySet();
                assertThrows(IOException.class,
                        () -> new StreamServerAgent(config).getInputProcessor(accepted));
                // Name of the ACK writer for this connection; if no such new thread appears, the
                // loop asserts nothing.
                String writer = "ACK write thread - " + NetUtils.desc(accepted.getRemoteAddress());
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (!before.contains(thread) && thread.getName().equals(writer)) {
                        // Waits up to ten seconds for the writer to end; a writer still running
                        // after that fails the test.
                        thread.join(10000);
                        assertFalse(writer, thread.isAlive());
                    }
                }
            }
        }
    }
}
