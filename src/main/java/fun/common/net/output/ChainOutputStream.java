/*
 * Writes a stream to a chain of targets by connecting only to the first one, which relays to the
 * rest; the header sent on connect lists all targets still in use. Packets go through a
 * PacketSender over that socket, and flush() and close() wait on it. When partial failure is
 * allowed, an error drops the targets it blames, records their exceptions, starts a new chain over
 * the remaining targets and replays unsent packets. Once no target is left, a
 * PartialFailureException holding the recorded errors is thrown and kept for later close() calls.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.NodeInfo;
import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.net.output.StreamProtocol.StreamPacket;
import fun.common.util.NetUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import static fun.common.net.output.StreamProtocol.ACK;
import static fun.common.net.output.StreamProtocol.CONNECT;

public class ChainOutputStream extends ReplicaOutputStream {

    private static final Logger logger = Logger.getLogger(ChainOutputStream.class.getName());
    /**
     * Field initializers run after the superclass constructor, so streamHeader and
     * netSocketFactory are already set here.
     */
    protected String tag = "{" + Long.toHexString(streamHeader.getStreamID()).toUpperCase() + "-" + NetUtils
            .desc(this.netSocketFactory.getLocalAddress()) + "}";
    /**
     * Targets still in the chain, in order; the head is the only one this client connects to, and
     * failed targets are removed during recovery.
     */
    private final List<InetSocketAddress> streamedTargets;
    private NetSocket outSocket;
    private PacketSender packetSender;
    private boolean closed;

    /**
     * Errors per dropped target, handed to PartialFailureException once no target remains.
     */
    private final Map<InetSocketAddress, IOException> targetExceptions = new HashMap<>();
    private IOException lastException;

    public ChainOutputStream(InetSocketAddress[] targets, StreamConfig config, boolean allowPartialFailure)
            throws IOException {
        this(targets, config, allowPartialFailure, config.getNetSocketFactory());
    }

    public ChainOutputStream(InetSocketAddress[] targets, StreamConfig config, boolean allowPartialFailure,
            NetSocketFactory netSocketFactory) throws IOException {
        super(targets, config,
                new StreamHeader(UIDGenerator.next(netSocketFactory.getLocalAddress()),
                        StreamOutputMode.CHAIN, config.getMaxTimeout(), targets), allowPartialFailure, netSocketFactory);

        // Each hop, this client included, subtracts the basic timeout from the header timeout,
        // which starts at the max timeout, so the last target receives max minus basic times the
        // target count. Example: a basic timeout of 1000 ms with 3 targets needs a max of at least
        // 3000 ms.
        int incrementTimeout = config.getBasicTimeout() * targets.length;
        if (incrementTimeout > config.getMaxTimeout()) {
            throw new IllegalArgumentException("Bad config: the max timeout " + config.getMaxTimeout()
                    + " should be greater than "
                    + "( basic timeout * targets.length )" + incrementTimeout);
        }


        if (logger.isLoggable(Level.FINER)) {
            logger.finer(tag + "Creating chain stream " + this.streamHeader);
        }


        this.streamedTargets = new ArrayList<>();
        for (InetSocketAddress t : targets) {
            streamedTargets.add(t);
        }
        this.startStream(streamedTargets, config);
    }

    @Override
    protected void writePacket(StreamPacket packet) throws IOException {
        try {
            packetSender.enqueuePacket(packet);
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // A repeated close rethrows the stored PartialFailureException instead of closing again.
        if (closed) {
            if (lastException != null) {
                throw lastException;
            }
            return;
        }
        closed = true;
        closeCurrentPacket();
        waitAcks(true);
    }

    @Override
    public void flush() throws IOException {
        flushCurrentPacket();
        waitAcks(false);
    }

    /**
     * Closes or flushes the sender; a recovery replaces packetSender, and the new chain is waited
     * on in turn.
     */
    private void waitAcks(boolean close) throws IOException {
        // Loops until a close or flush call leaves packetSender unchanged: if sender A fails and
        // recovery installs sender B, the loop runs again on B.
        for (PacketSender sender = null; sender != packetSender;) {
            sender = packetSender;
            try {
                if (close) {
                    sender.close();
                } else {
                    sender.flush();
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }
    }

    private void handleIOException(IOException e) throws IOException {
        // Without partial failure, the first error propagates and no recovery is tried.
        if (!allowPartialFailure) {
            throw e;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(tag + "Try recover IO exception: " + e);
        }
        // A failed connect ack names the failing nodes; any other error is blamed on the head, the
        // node this client talks to.
        if (e instanceof TargetFailureException) {
            TargetFailureException targetException = (TargetFailureException) e;
            for (NodeInfo nodeInfo : targetException.getFailedNodes()) {
                streamedTargets.remove(nodeInfo.getNode());
                addTargetException(nodeInfo.getNode(), new IOException(nodeInfo.getStatus() + ""));
            }
        } else {
            InetSocketAddress target = streamedTargets.remove(0);
            addTargetException(target, e);
        }
        // With every target dropped, the collected errors are thrown and kept so that a later
        // close() rethrows them.
        if (streamedTargets.isEmpty()) {
            lastException = new PartialFailureException(targetExceptions);
            throw lastException;
        }

        // A failure while the first chain is being built comes before any sender exists, so there
        // is nothing to replay.
        Queue<StreamPacket> packets = new LinkedList<>();
        if (packetSender != null) {
            try {
                // The old chain is abandoned, so its close errors are only logged.
                packetSender.close();
            } catch (Exception ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Ignore close exception: " + ex);
                }
            }
            packets = packetSender.getUnSentPackets();
        }
        // Failures here re-enter handleIOException, which drops the blamed targets and tries
        // again.
        startStream(streamedTargets, config);
        // Unsent packets from the old sender are replayed first, then the superclass's current
        // packet if there is one.
        for (StreamPacket packet : packets) {
            writePacket(packet);
        }
        if (currentPacket != null) {
            writePacket(currentPacket);
        }

    }

    /**
     * Opens the head connection with a header listing exactly the given targets. A connect ack
     * naming failed nodes becomes a TargetFailureException, which the catch hands to
     * handleIOException like any connection error.
     */
    private void startStream(List<InetSocketAddress> targets, StreamConfig config) throws IOException {
        try {
            PacketACK ack = connectNext(streamHeader.clone(targets.toArray(new InetSocketAddress[0])), targets,
                    netSocketFactory);
            if (ack.getFailedNodes() != null) {
                NetUtils.forceClose(logger, tag, outSocket);
                throw new TargetFailureException(ack.getFailedNodes());
            }
            packetSender = new PacketSender(this.outSocket.getRemoteAddress(), outSocket.getOutputStream(),
                    outSocket.getInputStream(), config);
            packetSender.setTag(tag);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(
                        tag + "Success creating chain stream " + NetUtils
                                .desc(netSocketFactory.getLocalAddress()) + "->" + NetUtils
                                .desc(targets.get(0)) + ", " + streamHeader);
            }
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Replaces outSocket with a new connection to targets.get(0). The flush pushes the header out
     * before blocking on the connect ack; on any failure the head is recorded as failed and the
     * socket closed before rethrowing.
     */
    private PacketACK connectNext(StreamHeader streamHeader, List<InetSocketAddress> targets,
                                  NetSocketFactory netSocketFactory) throws IOException {
        outSocket = netSocketFactory.getNetSocket(targets.get(0));
        DataOutputStream out = outSocket.getOutputStream();
        DataInputStream ackIn = outSocket.getInputStream();
        // The first hop sees this header's timeout less the basic timeout, e.g. 5000 ms and 1000
        // ms give 4000 ms.
        StreamHeader nextHeader = streamHeader.nextChainHeader(streamHeader.getTimeout() - config.getBasicTimeout());
        try {
            CONNECT.write(out, nextHeader);
            out.flush();
            return ACK.read(ackIn);
        } catch (Throwable e) {
            addTargetException(outSocket.getRemoteAddress(), e);
            NetUtils.forceClose(logger, tag, outSocket);
            throw e;
        }
    }

    /**
     * A target already recorded keeps its first exception and later ones are dropped; other
     * Throwables are wrapped so that the map holds IOExceptions only.
     */
    private void addTargetException(InetSocketAddress target, Throwable e) {
        if (targetExceptions.containsKey(target)) {
            return;
        }
        if (e instanceof IOException) {
            targetExceptions.put(target, (IOException) e);
        } else {
            targetExceptions.put(target, new IOException(e));
        }
    }

}
