/*
 * Sends packets to one target over a given output stream and checks the acknowledgements that come
 * back on a given input stream. The constructor starts two daemon threads. The write thread moves
 * each packet from the send queue to the ACK queue and writes it. The ACK thread removes the head
 * of the ACK queue as each in-order ACK arrives. Callers add packets with enqueuePacket, which
 * blocks while too many are held, and use flush or close to wait until both queues drain. The
 * first failure on either thread is stored in lastException, wakes any waiters and is rethrown by
 * later calls to enqueuePacket, flush and close.
 */
package fun.common.net.output;

import fun.common.net.output.ReplicaOutputStream.TargetFailureException;
import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.StreamProtocol.StreamPacket;
import fun.common.util.NetUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import static fun.common.net.output.StreamProtocol.ACK;
import static fun.common.net.output.StreamProtocol.PACKET;

public class PacketSender implements Closeable {
    
    private static final Logger logger = Logger.getLogger(PacketSender.class.getName());
    
    /**
     * Prefix for every log line; ParallelOuputStream replaces it with its stream ID through
     * setTag.
     */
    protected String         tag;
    /**
     * Packets accepted by enqueuePacket but not yet written; only the write thread removes from
     * it.
     */
    private final Queue<StreamPacket> pendingSendQueue;
    /**
     * Packets written but not yet acknowledged, oldest first; the write thread adds and the ACK
     * thread removes, so its head is the packet the next ACK is checked against.
     */
    private final Queue<StreamPacket> pendingAckQueue;
    private final InetSocketAddress target;
    private final DataOutputStream  out;
    private final DataInputStream  ackIn;
    
    private final PacketWriteThread packetWriteThread;
    
    private final AckReadThread ackReadThread;
    
    /**
     * Limit on the packets held in both queues together; enqueuePacket waits only while the total
     * is above it.
     */
    private final int       maxPackets;
    
    /**
     * Set by close and read by both threads to decide when to stop.
     */
    private volatile boolean closed;
    
    /**
     * writeLock pairs with notEmptyCondition, on which the write thread sleeps; readLock pairs
     * with notFullCondition, on which enqueuePacket and flush wait for ACKs to free room.
     */
    private final Lock     writeLock;
    private final Lock     readLock;
    private final Condition notEmptyCondition;
    private final Condition notFullCondition;
    
    /**
     * First failure seen by either thread; nothing clears it, so a failed sender cannot be reused.
     */
    private volatile IOException lastException;
    
    /**
     * The threads start here, so both streams must already be connected; maxPackets is read once,
     * so later config changes do not reach this sender.
     */
    public PacketSender(InetSocketAddress target, DataOutputStream out, DataInputStream ackIn, StreamConfig config) {
        this.tag = "{->" + NetUtils.desc(target) + "}";
        pendingSendQueue = new LinkedBlockingQueue<>();
        pendingAckQueue = new LinkedBlockingQueue<>();
        
        this.target = target;
        this.out = out;
        this.ackIn = ackIn;
        
        this.maxPackets = config.getMaxPackets();
        
        writeLock = new ReentrantLock(false);
        readLock = new ReentrantLock(false);
        notEmptyCondition = writeLock.newCondition();
        notFullCondition = readLock.newCondition();
        
        packetWriteThread = new PacketWriteThread();
        packetWriteThread.start();
        
        ackReadThread = new AckReadThread();
        ackReadThread.start();
    }
    
    public InetSocketAddress getTarget() {
        return target;
    }
    
    /**
     * Fails fast on a stored error, applies backpressure, then hands the packet to the write
     * thread.
     */
    public void enqueuePacket(final StreamPacket packet) throws IOException {
        if (lastException != null) {
            throw lastException;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(tag + "Enqueue " + packet);
        }
        // With maxPackets 80 and one caller, a call that sees 80 held packets adds an 81st, and
        // the next call waits until an ACK brings the total back to 80; the unlocked check skips
        // readLock in the common case.
        if (pendingSendQueue.size() + pendingAckQueue.size() > maxPackets) {
            try {
                readLock.lock();
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(tag + "Queue is full, waiting to enqueue packet " + packet );
                }
                while (pendingSendQueue.size() + pendingAckQueue.size() > maxPackets && lastException == null) {
                    // Woken by the ACK thread after an acknowledged packet or by setLastException;
                    // interrupts do not end the wait.
                    notFullCondition.awaitUninterruptibly();
                }
            } finally {
                readLock.unlock();
            }
        }
        // Checked again because the wait above can end on a failure rather than on free room.
        if (lastException != null) {
            throw lastException;
        }
        try {
            // The write thread holds this lock except while it waits, so adding here waits for any
            // batch being written.
            writeLock.lock();
            pendingSendQueue.add(packet);
            notEmptyCondition.signal();
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Returns a new list with unacknowledged packets before unsent ones, which keeps the order in
     * which they were written.
     */
    public Queue<StreamPacket> getUnSentPackets() {
        Queue<StreamPacket> packets = new LinkedList<>();
        for (StreamPacket p : pendingAckQueue) {
            packets.add(p);
        }
        for (StreamPacket p : pendingSendQueue) {
            packets.add(p);
        }
        return packets;
    }
    
    /**
     * Wakes the write thread in case it is idle, then blocks until every enqueued packet has been
     * acknowledged or a failure is recorded.
     */
    public void flush() throws IOException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(tag + "Flush" );
        }
        if (lastException != null) {
            throw lastException;
        }
        try {
            writeLock.lock();
            // After close sets closed, this signal is what lets a sleeping write thread see the
            // flag.
            notEmptyCondition.signal();
        } finally {
            writeLock.unlock();
        }
        if (!pendingSendQueue.isEmpty() || !pendingAckQueue.isEmpty()) {
            try {
                readLock.lock();
                // Each ACK wakes only one waiter, so both queues are rechecked after every wakeup.
                while ((!pendingSendQueue.isEmpty() || !pendingAckQueue.isEmpty()) && lastException == null) {
                    notFullCondition.awaitUninterruptibly();
                }
            } finally {
                readLock.unlock();
            }
        }
        if (lastException != null) {
            throw lastException;
        }
    }
    
    /**
     * A second call returns at once, or rethrows the stored failure if there is one.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            if (lastException != null) {
                throw lastException;
            } else {
                return;
            }
        }
        // Set before flush so the write thread, woken by flush, can exit once both queues are
        // empty.
        closed = true;
        try {
            flush();
        } finally {
            // The streams are closed after a failure as well, so the ACK reader does not stay
            // blocked on them.
            NetUtils.forceClose(logger, tag, out);
            NetUtils.forceClose(logger, tag, ackIn);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(tag + "Closed" );
        }
    }
    
    protected void setTag(String tag) {
        this.tag = tag;
    }
    
    /**
     * Only the first exception is kept and logged. Both conditions are signalled so the write
     * thread and a caller blocked in enqueuePacket or flush recheck lastException and stop
     * waiting.
     */
    private void setLastException(IOException e) {
        if (lastException == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, tag + "Found exception", e);
            }
            lastException = e;
        }
        try {
            writeLock.lock();
            notEmptyCondition.signal();
        } finally {
            writeLock.unlock();
        }
        try {
            readLock.lock();
            notFullCondition.signal();
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * if found exception, close thread, else block
     *
     */
    private class PacketWriteThread extends Thread {
        public PacketWriteThread() {
            setName("Packet write thread - " + NetUtils.desc(target));
            setDaemon(true);
        }
        
        @Override
        public void run() {
            StreamPacket packet = null;
            try {
                // The lock is held for the whole loop, so other threads get writeLock only while
                // this thread waits or after it exits.
                writeLock.lock();
                for (;;) {
                    while (pendingSendQueue.isEmpty() && !closed && lastException == null) {
                        notEmptyCondition.awaitUninterruptibly();
                    }
                    // Stops on a failure, or after close once every packet has also been
                    // acknowledged, so a closed sender with ACKs outstanding keeps this thread
                    // running.
                    if ((closed && pendingSendQueue.isEmpty() && pendingAckQueue.isEmpty()) || lastException != null) {
                        break;
                    }
                    // Reached after close while only ACKs are outstanding; the loop goes round
                    // without writing.
                    if (pendingSendQueue.isEmpty()) {
                        continue;
                    }
                    // Drains the whole send queue as one batch before a single flush of the output
                    // stream.
                    while((packet = pendingSendQueue.peek()) != null) {
                        // move the packet to the queue awaiting acknowledgement
                        pendingAckQueue.add(packet);
                        pendingSendQueue.remove();
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer(tag + "Write " + packet );
                        }
                        PACKET.write(out, packet);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                // The failure ends the thread, and the finally block releases the lock.
                setLastException(e);
            } catch (Throwable t) {
                setLastException(new IOException(t));
            } finally {
                writeLock.unlock();
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(tag + "Packet write thread exit, closed=" + closed
                            + ", queue=" + (pendingAckQueue.size() + pendingSendQueue.size())
                            + (lastException==null?"":" for exception "+lastException)
                            );
                }
            }
        }
    }
    
    /**
     * Reads one ACK at a time, checks it against the oldest unacknowledged packet and removes that
     * packet, waking one blocked caller.
     */
    private class AckReadThread extends Thread {
        public AckReadThread() {
            setName("ACK read thread - " + NetUtils.desc(target));
            setDaemon(true);
        }
        
        @Override
        public void run() {
            try {
                PacketACK ack = null;
                StreamPacket packet = null;
                // Keeps reading until the end packet is acknowledged, or a failure is recorded.
                while ((!closed || !pendingSendQueue.isEmpty() || !pendingAckQueue.isEmpty())
                        && lastException == null) {
                    ack = ACK.read(ackIn);
                    // A failed-node list in the ACK becomes a TargetFailureException, which ends
                    // this thread and is stored as lastException.
                    if (ack.getFailedNodes() != null) {
                        throw new TargetFailureException(ack.getFailedNodes());
                    }
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(tag + "Received " + ack );
                    }
                    // ACKs must come back in write order: an ACK numbered 5 while packet 4 heads
                    // the queue fails the stream. If the queue is empty, peek returns null and the
                    // resulting NullPointerException is stored wrapped in an IOException.
                    if (ack.getSeqNo() != (packet = pendingAckQueue.peek()).getSeqNo()) {
                        throw new IOException("Bad order of response, expect " + packet.getSeqNo() + ", get " + ack.getSeqNo());
                    }
                    pendingAckQueue.remove();
                    try {
                        readLock.lock();
                        // Wakes one caller waiting in enqueuePacket or flush.
                        notFullCondition.signal();
                    } finally {
                        readLock.unlock();
                    }
                    // No ACK follows the end packet's, even when close has not been called yet.
                    if (packet.isEnd()) {
                        break;
                    }
                }
            } catch (IOException e) {
                setLastException(e);
            } catch (Throwable t) {
                setLastException(new IOException(t));
            } finally {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(tag + "ACK read thread exit, closed=" + closed
                            + ", queue=" + (pendingAckQueue.size() + pendingSendQueue.size())
                            + (lastException==null?"":" for exception "+lastException)
                            );
                }
            }
        }
    }
}
