/*
 * Receives a stream's packets from one socket and returns an ack for each on the same socket,
 * using two threads. process() reads packets in a loop, hands each to onReceivedPacket and queues
 * an ack carrying the packet's sequence; a daemon writer thread drains the queue, calls onWriteACK
 * on each ack, writes them and flushes once per batch. The ended flag tells the writer it may stop
 * once the queue is empty. unwrittenAcks, with a lock and condition, lets close() wait for queued
 * acks, and lastException carries a writer failure back to the reading thread.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.NodeInfo;
import fun.common.net.output.StreamProtocol.NodeStatus;
import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.StreamProtocol.StreamPacket;
import fun.common.util.NetUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import static fun.common.net.output.StreamProtocol.ACK;
import static fun.common.net.output.StreamProtocol.PACKET;

public class PacketReceiver implements InputProcessor {

    /**
     * Started by the constructor as a daemon, so it does not keep the JVM alive on its own.
     */
    private class AckWriteThread extends Thread {
        public AckWriteThread() throws IOException {
            this.setName("ACK write thread - " + NetUtils.desc(client));
            this.setDaemon(true);
        }

        @Override
        public void run() {
            PacketACK ack = null;
            try {
                // Keeps running until process() has queued its last ack, which is the end packet's
                // ack queued after close(), and the queue is empty, so every queued ack is sent.
                while (!ended || !ackQueue.isEmpty()) {
                    // The 50 ms poll timeout makes the loop recheck ended even when no ack
                    // arrives.
                    ack = ackQueue.poll(50, TimeUnit.MILLISECONDS);
                    if (ack == null) {
                        continue;
                    }
                    int written = 0;
                    // Drains every ack already queued into one batch so that a single flush covers
                    // them; written counts the batch for unwrittenAcks.
                    do {
                        // Called on this thread right before the write, so a subclass may block
                        // here or add failed nodes to the ack while process() keeps reading.
                        onWriteACK(ack);
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer(tag + "Write " + ack);
                        }
                        ACK.write(ackOut, ack);
                        written++;
                        ack = ackQueue.poll();
                    } while (ack != null);
                    ackOut.flush();
                    // Wakes a close() that waits for the acks queued before it.
                    try {
                        ackWriteLock.lock();
                        unwrittenAcks.addAndGet(-written);
                        ackFinishedCondition.signal();
                    } finally {
                        ackWriteLock.unlock();
                    }
                }
            } catch (IOException e) {
                // The first failure is stored; process() then throws it at its next read or queued
                // ack, and close() rethrows it.
                setLastException(e);
            } catch (Throwable e) {
                setLastException(new IOException(e));
            } finally {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(tag + "ACK write thread exit, " + "closed=" + closed + ", " + "notAckedMesssagesTotal="
                            + ackQueue.size() + (lastException == null ? "" : " for exception " + lastException
                            .getMessage()));
                }
                // On exit, wakes a close() that may still be waiting, so it rechecks the count and
                // lastException.
                try {
                    ackWriteLock.lock();
                } finally {
                    ackFinishedCondition.signal();
                    ackWriteLock.unlock();
                }
            }
        }

    }

    private static final Logger logger = Logger.getLogger(PacketReceiver.class.getName());
    protected String tag;
    protected final InetSocketAddress localAddress;
    protected final InetSocketAddress client;
    protected final DataInputStream packetIn;
    protected final DataOutputStream ackOut;
    protected final StreamConfig config;
    protected final InputEventHandler inputEventHandler;
    /**
     * Value from the handler's onOpen, passed back in onReceived and onClose.
     */
    private Object streamID;
    /**
     * Set from the writer thread and read by the reading thread; only the first failure is kept.
     */
    private volatile IOException lastException;
    private boolean closed;
    /**
     * Set by process() once it queues no more acks, or when construction fails.
     */
    protected volatile boolean ended;
    /**
     * Acks queued but not yet flushed: raised in addAck and lowered after each batch flush.
     */
    private final AtomicInteger unwrittenAcks = new AtomicInteger();
    private final LinkedBlockingQueue<PacketACK> ackQueue;
    private final AckWriteThread ackWriteThread;
    private final Lock ackWriteLock;
    private final Condition ackFinishedCondition;


    public PacketReceiver(NetSocket inSocket, StreamConfig config) throws IOException {
        if (config.getNetSocketFactory() == null) {
            throw new NullPointerException("The config should set a NetSocketFactory properly");
        }
        this.localAddress = config.getNetSocketFactory().getLocalAddress();
        this.client = inSocket.getRemoteAddress();
        this.tag = "{" + NetUtils.desc(this.localAddress) + "}";
        this.ackQueue = new LinkedBlockingQueue<PacketACK>();
        this.config = config;
        this.inputEventHandler = config.getInputEventHandler();
        this.packetIn = inSocket.getInputStream();
        this.ackOut = inSocket.getOutputStream();
        this.ackWriteLock = new ReentrantLock(false);
        this.ackFinishedCondition = ackWriteLock.newCondition();
        // The writer starts before any subclass constructor body runs, but it only calls subclass
        // code through onWriteACK once an ack is queued.
        this.ackWriteThread = new AckWriteThread();
        this.ackWriteThread.start();
        try {
            onOpen();
        } catch (IOException | RuntimeException e) {
            // process() will not run, so the ack writer is stopped here.
            ended = true;
            throw e;
        }
    }

    /**
     * Called only from process(); a second call rethrows any stored failure instead of calling
     * onClose again.
     */
    private void close() throws IOException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(this.tag + "Close");
        }
        if (closed) {
            if (lastException != null) {
                throw lastException;
            }
            return;
        }
        closed = true;
        onClose();
        if (lastException != null) {
            throw lastException;
        }
        // Waits until the writer thread has written the acks queued so far; the count is checked
        // again under the lock so that a signal is not missed.
        if (unwrittenAcks.get() > 0) {
            try {
                ackWriteLock.lock();
                while (unwrittenAcks.get() > 0 && lastException == null) {
                    ackFinishedCondition.awaitUninterruptibly();
                }
            } finally {
                ackWriteLock.unlock();
            }
        }
        if (lastException != null) {
            throw lastException;
        }
    }

    /**
     * Reads until PACKET.read returns null, the end packet arrives, or a packet's ack reports a
     * failure, then closes. The end packet's ack is queued only after close(), and it carries the
     * local node as failed if close() failed, so the sender learns whether the whole stream was
     * handled.
     */
    public void process() throws IOException {
        StreamPacket packet = null;
        PacketACK ack = null;
        try {
            try {
                while ((packet = this.receivePacket()) != null) {
                    ack = new PacketACK(packet.getSeqNo());
                    try {
                        onReceivedPacket(packet, ack);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, tag + "Found exception", e);
                        }
                        // An error from the hook is reported in this packet's ack as a local
                        // failure instead of ending the stream at once.
                        ack.addFailedNode(new NodeInfo(localAddress, NodeStatus.FAIL));
                    }
                    if (packet.isEnd()) {
                        break;
                    }
                    this.addAck(ack);
                    // After an ack with a failure is queued, reading stops; the sender is told
                    // through that ack.
                    if (ack.getFailedNodes() != null) {
                        break;
                    }
                }
            } catch (Throwable e) {
                // A read or queue error still closes the handler; an end packet seen by then is
                // acked with the close result, and the original error is rethrown.
                try {
                    close();
                } catch (Throwable e1) {
                    if (e1 != lastException && logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, tag + "Found exception", e1);
                    }
                    if (packet != null && packet.isEnd()) {
                        ack.addFailedNode(new NodeInfo(localAddress, NodeStatus.FAIL));
                    }
                } finally {
                    if (packet != null && packet.isEnd()) {
                        this.addAck(ack);
                    }
                }
                throw e;
            }

            try {
                close();
            } catch (Throwable e) {
                if (e != lastException && logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, tag + "Found exception", e);
                }
                if (packet != null && packet.isEnd()) {
                    ack.addFailedNode(new NodeInfo(localAddress, NodeStatus.FAIL));
                }
            } finally {
                if (packet != null && packet.isEnd()) {
                    this.addAck(ack);
                }
            }
        } finally {
            // Lets the writer exit once the queue is empty. The join is bounded by the basic
            // timeout so that a stuck writer cannot hold this thread forever, and an interrupt is
            // flagged again.
            ended = true;
            try {
                this.ackWriteThread.join(config.getBasicTimeout());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void onOpen() throws IOException {
        if (this.inputEventHandler != null) {
            this.streamID = this.inputEventHandler.onOpen();
        }
    }

    protected void onClose() throws IOException {
        if (this.inputEventHandler != null) {
            this.inputEventHandler.onClose(streamID);
        }
    }

    protected void onReceivedPacket(StreamPacket packet, PacketACK ack) throws IOException {
        // Packets with empty data are not passed to the handler.
        if (this.inputEventHandler != null && packet.getData().length > 0) {
            this.inputEventHandler.onReceived(streamID, packet.getData());
        }
    }

    /**
     * Hook run on the writer thread just before each ack is written; it does nothing by default.
     */
    protected void onWriteACK(PacketACK ack) throws IOException {

    }

    private StreamPacket receivePacket() throws IOException {
        // A writer failure stops further reading.
        if (lastException != null) {
            throw lastException;
        }
        StreamPacket packet = PACKET.read(this.packetIn);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(this.tag + "Received " + packet);
        }
        return packet;
    }

    private void addAck(PacketACK ack) throws IOException {
        if (lastException != null) {
            throw lastException;
        }
        // An ack whose sequence is still waiting in the queue is dropped and not counted; e.g. if
        // ack 7 has not been written yet, a second ack 7 is ignored.
        for (PacketACK a : ackQueue) {
            if (a.getSeqNo() == ack.getSeqNo()) {
                return;
            }
        }
        unwrittenAcks.incrementAndGet();
        ackQueue.add(ack);
    }

    /**
     * Keeps and logs only the first failure.
     */
    private void setLastException(IOException lastException) {
        if (this.lastException != null) {
            return;
        }
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, tag + "Found exception", lastException);
        }
        this.lastException = lastException;
    }
}
