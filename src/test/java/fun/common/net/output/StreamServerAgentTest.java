package fun.common.net.output;

import fun.common.net.output.StreamProtocol.NodeInfo;
import fun.common.net.output.StreamProtocol.NodeStatus;
import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.example.ReplicaExample.TcpNetSocket;
import fun.common.net.output.example.ReplicaExample.TcpNetSocketFactory;
import org.junit.Test;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class StreamServerAgentTest {

    @Test
    public void otherVersionGetsBadVersionAckAndFails() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            InetSocketAddress node = new InetSocketAddress("127.0.0.1", server.getLocalPort());
            StreamConfig config = new StreamConfig();
            config.setNetSocketFactory(new TcpNetSocketFactory(node));
            try (TcpNetSocket client = new TcpNetSocket(node)) {
                DataOutputStream out = client.getOutputStream();
                out.writeInt(2);
                out.writeUTF("DIRECT");
                out.writeLong(1L);
                out.writeInt(1000);
                out.writeInt(0);
                out.flush();
                try (TcpNetSocket accepted = new TcpNetSocket(server.accept())) {
                    assertThrows(IOException.class,
                            () -> new StreamServerAgent(config).getInputProcessor(accepted));
                }
                PacketACK ack = StreamProtocol.ACK.read(client.getInputStream());
                assertEquals(PacketACK.FLAG_CONNECT, ack.getSeqNo());
                assertEquals(1, ack.getFailedNodes().size());
                NodeInfo info = ack.getFailedNodes().get(0);
                assertEquals(node, info.getNode());
                assertEquals(NodeStatus.BAD_VERSOIN, info.getStatus());
            }
        }
    }
}
