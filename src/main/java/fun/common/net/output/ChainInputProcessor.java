/*
 * Handles one hop of a chained stream on the receiving side: each packet is forwarded to the next
 * target before local handling, and each ack sent upstream is merged with the next node's ack for
 * the same sequence. The constructor decides from the header's target list whether this node ends
 * the chain. If it does not, the constructor connects to the first remaining target, passes on a
 * header whose timeout is reduced by the basic timeout, and relays that connection's ack, or a
 * failure naming the next node, back upstream. Forwarding runs on the process() thread, while
 * downstream acks are read on the ack writer thread through onWriteACK.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.NodeInfo;
import fun.common.net.output.StreamProtocol.NodeStatus;
import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamPacket;
import fun.common.util.NetUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import static fun.common.net.output.StreamProtocol.ACK;
import static fun.common.net.output.StreamProtocol.CONNECT;
import static fun.common.net.output.StreamProtocol.PACKET;

public class ChainInputProcessor extends PacketReceiver {

    private static final Logger logger = Logger.getLogger(ChainInputProcessor.class.getName());
    protected final StreamHeader streamHeader;
    /**
     * First remaining target from the header; null when this node ends the chain.
     */
    private InetSocketAddress nextNode;
    private NetSocket outSocket;
    private DataOutputStream outStream;
    private DataInputStream ackInStream;
    private boolean isLastNode;
    /**
     * Sequence of the last data ack matched with the next node's ack; -1 until the first match.
     */
    private long nextAckedSeq = -1L;

    public ChainInputProcessor(StreamHeader header, NetSocket inSocket, StreamConfig config) throws IOException {
        super(inSocket, config);
        this.streamHeader = header;
        this.tag = "{" + Long.toHexString(streamHeader.getStreamID())
                .toUpperCase() + "-" + NetUtils.desc(localAddress) + "}";
        InetSocketAddress[] targets = streamHeader.getTargets();
        // No targets left means this node is the end of the chain and only acks locally.
        isLastNode = targets == null || targets.length == 0;
        if (!isLastNode) {
            nextNode = targets[0];
            int timeout = streamHeader.getTimeout();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(tag + "Creating chain stream " + NetUtils.desc(this.localAddress) + "->" + NetUtils
                        .desc(nextNode) + ", timeout " + timeout + "ms");
            }
            // The next hop is always targets[0].
            outSocket = config.getNetSocketFactory().getNetSocket(nextNode);
            PacketACK ack = null;
            try {
                outStream = outSocket.getOutputStream();
                ackInStream = outSocket.getInputStream();
                ack = connectNext();
            } catch (IOException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, tag + "Connect " + nextNode + " failed", e);
                }
                // A failed connect is not thrown; the socket is closed, and upstream receives the
                // failure in the connect ack instead.
                NetUtils.forceClose(logger, tag, outSocket);
                // Connect acks carry sequence -1, below the sequence of any data packet.
                ack = new PacketACK(PacketACK.FLAG_CONNECT);
                ack.addFailedNode(new NodeInfo(nextNode, NodeStatus.FAIL));
            }
            ackConnect(ack);
        } else {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(
                        tag + "Creating chain stream reached end, writing ack to " + NetUtils.desc(this.client));
            }
            ackConnect(new PacketACK(PacketACK.FLAG_CONNECT));
        }
    }

    @Override
    protected void onReceivedPacket(StreamPacket packet, PacketACK ack) throws IOException {
        // outStream stays null on the last node. A write failure marks the next node failed in
        // this packet's ack, which makes process() stop reading after queuing that ack.
        if (this.outStream != null) {
            try {
                PACKET.write(outStream, packet);
                this.outStream.flush();
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, tag + "Failed to write packet to " + NetUtils.desc(this.nextNode), e);
                }
                ack.addFailedNode(new NodeInfo(this.nextNode, NodeStatus.FAIL));
            }
        }
        super.onReceivedPacket(packet, ack);
    }

    @Override
    protected void onWriteACK(PacketACK ack) {
        List<NodeInfo> failedNodes = ack.getFailedNodes();
        // Runs on the ack writer thread just before the ack is written. An ack that already names
        // a failed node is sent without reading the next node's ack.
        if (!isLastNode && (failedNodes == null || failedNodes.isEmpty())) {
            waitNextAck(ack);
            return;
        }
    }

    /**
     * Blocks until the next node's ack arrives. Every error, including a sequence mismatch,
     * becomes a failure of the next node on currentAck rather than being thrown, so the ack still
     * goes upstream. Example: after seq 4 has matched, currentAck must be 5, and the next node's
     * ack must also be 5.
     */
    private void waitNextAck(PacketACK currentAck) {
        try {
            // Acks must be matched one for one in order. With nextAckedSeq at -1, the first data
            // ack may have any sequence number, as a replay over a new chain starts midway; then
            // they go up by one, and a gap means the two ack streams no longer line up.
            if (nextAckedSeq != -1L && currentAck.getSeqNo() != nextAckedSeq + 1) {
                throw new IOException(
                        "Bad sequence from local, expected " + (nextAckedSeq + 1) + ", while get " + currentAck
                                .getSeqNo());
            }
            PacketACK nextAck = ACK.read(ackInStream);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(tag + "Received ack from next " + NetUtils
                        .desc(this.nextNode) + ", next " + nextAck + ", current " + currentAck);
            }
            if (currentAck.getSeqNo() != nextAck.getSeqNo()) {
                throw new IOException(
                        "Bad sequence from next " + NetUtils.desc(this.nextNode) + ", expected "
                                + currentAck.getSeqNo() + ", while get " + nextAck.getSeqNo());
            }
            // add downstream failed nodes to current ack
            List<NodeInfo> nextFailedNodes = nextAck.getFailedNodes();
            if (nextFailedNodes != null) {
                for (NodeInfo n : nextFailedNodes) {
                    currentAck.addFailedNode(n);
                }
            }
            nextAckedSeq = currentAck.getSeqNo();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, tag + "Failed to read ack from " + NetUtils.desc(this.nextNode), e);
            }
            currentAck.addFailedNode(new NodeInfo(nextNode, NodeStatus.FAIL));
        }
    }


    private PacketACK connectNext() throws IOException {
        // The next hop gets this hop's timeout less the basic timeout; with 3000 ms and a basic
        // timeout of 1000 ms it sees 2000 ms.
        StreamHeader nextHeader = streamHeader
                .nextChainHeader(streamHeader.getTimeout() - config.getBasicTimeout());
        CONNECT.write(outStream, nextHeader);
        return ACK.read(ackInStream);
    }

    /**
     * Setting ended on failure lets the ack writer thread exit, since the constructor then throws
     * and process() is never reached on this object.
     */
    private void ackConnect(PacketACK ack) throws IOException {
        try {
            ACK.write(ackOut, ack);
        } catch (IOException e) {
            ended = true;
            throw e;
        }
    }

}
