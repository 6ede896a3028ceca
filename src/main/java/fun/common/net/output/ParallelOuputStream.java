/*
 * Writes the same packet sequence to several targets at once, through one PacketSender per target.
 * The constructor builds a stream header. initStreams then connects to every target in parallel,
 * sending the header and reading an ACK before wrapping each socket in a sender. writePacket,
 * flush and close pass each call on to every sender that has not failed. Failures go through
 * setOrThrowException, which rethrows at once unless partial failure is allowed; when it is, the
 * target is recorded and the stream keeps going until every target has failed.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.net.output.StreamProtocol.StreamPacket;
import fun.common.util.NetUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import static fun.common.net.output.StreamProtocol.ACK;
import static fun.common.net.output.StreamProtocol.CONNECT;

public class ParallelOuputStream extends ReplicaOutputStream {
    
    private static final Logger logger = Logger.getLogger(ParallelOuputStream.class.getName());
    
    /**
     * The stream ID in upper-case hex, e.g. ID 255 gives "{FF}"; every sender gets it as its log
     * tag.
     */
    private String tag;
    private final PacketSender[] streams;
    private boolean closed;
    /**
     * First exception per failed target; PartialFailureException is given this same map.
     */
    private Map<InetSocketAddress, IOException> lastExceptions;
    
    private Executor threadPool;
    
    /**
     * Delegates with a null pool, which is passed on to NetUtils.broadcast as it is.
     */
    public ParallelOuputStream(InetSocketAddress[] targets, StreamConfig config, boolean allowPartialFailure) throws IOException {
        this(null, targets, config, allowPartialFailure);
    }
    
    public ParallelOuputStream(Executor threadPool, InetSocketAddress[] targets, StreamConfig config, boolean allowPartialFailure) throws IOException {
        this(threadPool, targets, config, allowPartialFailure, config.getNetSocketFactory());
    }
    
    public ParallelOuputStream(Executor threadPool, InetSocketAddress[] targets, StreamConfig config, boolean allowPartialFailure,
            NetSocketFactory netSocketFactory) throws IOException {
        // The header carries a new stream ID made from the local address, the DIRECT mode and
        // config.getMaxTimeout(); initStreams sends it to each target.
        super(targets,
                config,
                new StreamHeader(
                        UIDGenerator.next(netSocketFactory.getLocalAddress()),
                        StreamOutputMode.DIRECT,
                        config.getMaxTimeout(),
                        null),
                allowPartialFailure,
                netSocketFactory);
        this.threadPool = threadPool;
        tag = "{" + Long.toHexString(streamHeader.getStreamID()).toUpperCase() + "}";
        lastExceptions = new ConcurrentHashMap<>();
        
        if (logger.isLoggable(Level.FINER)) {
            logger.fine(tag + "Creating parallel stream " + NetUtils.desc(netSocketFactory.getLocalAddress())
                    + "->" + NetUtils.desc(targets[0]) + ", " + streamHeader );
        }
        // Runs last because the connect tasks read tag and streamHeader.
        streams = initStreams(targets, config, netSocketFactory);
    }
    
    /**
     * Every caller in ReplicaOutputStream passes currentPacket, so enqueuing the field sends the
     * given packet.
     */
    @Override
    protected void writePacket(StreamPacket packet) throws IOException {
        for (PacketSender stream : streams) {
            try {
                // Skips targets already marked failed, so one dead target does not stop the
                // others.
                if (!lastExceptions.containsKey(stream.getTarget())) {
                    stream.enqueuePacket(currentPacket);
                }
            } catch (IOException e) {
                // When partial failure is not allowed this rethrows, and the remaining senders do
                // not get the packet.
                setOrThrowException(stream.getTarget(), e);
            } finally {
                // Closing a failed sender closes its socket streams; this repeats on each later
                // call, when PacketSender.close only rethrows its stored failure.
                if (lastExceptions.containsKey(stream.getTarget())) {
                    NetUtils.forceClose(logger, tag, stream);
                }
            }
        }
    }
    
    
    @Override
    public void flush() throws IOException {
        // Sends the partly filled packet first, so each sender's flush also waits for its ACK.
        flushCurrentPacket();
        for (PacketSender stream : streams) {
            try {
                if (!lastExceptions.containsKey(stream.getTarget())) {
                    stream.flush();
                }
            } catch (IOException e) {
                setOrThrowException(stream.getTarget(), e);
            } finally {
                if (lastExceptions.containsKey(stream.getTarget())) {
                    NetUtils.forceClose(logger, tag, stream);
                }
            }
        }
    }
    
    @Override
    public void close() throws IOException {
        // A repeated close throws again while any target has failed, even when partial failure was
        // allowed.
        if (closed) {
            if (!lastExceptions.isEmpty()) {
                throw new PartialFailureException(lastExceptions);
            } else {
                return;
            }
        }
        closed = true;
        
        // Sends the end-marked packet to every live sender before closing them, since each
        // sender's close waits for that packet's ACK.
        closeCurrentPacket();
        if (streams != null) {
            for (PacketSender stream : streams) {
                try {
                    if (!lastExceptions.containsKey(stream.getTarget())) {
                        stream.close();
                    }
                } catch (IOException e) {
                    setOrThrowException(stream.getTarget(), e);
                } catch (Throwable t) {
                    setOrThrowException(stream.getTarget(), new IOException(t));
                }
            }
        }
        // Any recorded failure still fails close, and getFailedTargets tells the caller which
        // targets missed data.
        if (!lastExceptions.isEmpty()) {
            throw new PartialFailureException(lastExceptions);
        }
    }
    
    /**
     * With allowPartialFailure false every failure is thrown. With it true and three targets, the
     * first two failures are recorded and the third is thrown; a repeat failure for a recorded
     * target keeps the first exception.
     */
    private void setOrThrowException(InetSocketAddress target, IOException e) throws IOException {
        if (!allowPartialFailure) {
            throw e;
        }
        if (!lastExceptions.containsKey(target)) {
            lastExceptions.put(target, e);
        }
        if (lastExceptions.size() == targets.length) {
            throw e;
        }
    }
    
    private PacketSender[] initStreams(final InetSocketAddress[] targets, final StreamConfig config,
            final NetSocketFactory netSocketFactory) throws IOException {
        // A concurrent queue, because the tasks may add senders from several threads.
        final ConcurrentLinkedQueue<PacketSender> streams = new ConcurrentLinkedQueue<>();
        Callable<IOException>[] tasks = new Callable[targets.length];
        for(int i=0;i<targets.length;i++){
            final InetSocketAddress target = targets[i];
            // Returns its failure instead of throwing it, after closing the socket it opened.
            tasks[i] = new Callable<IOException>(){
                @Override
                public IOException call() throws Exception {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(tag + "Connect to " + NetUtils.desc(target));
                    }
                    NetSocket socket = null;
                    try {
                        socket = netSocketFactory.getNetSocket(target);
                        CONNECT.write(socket.getOutputStream(), streamHeader );
                        ACK.read(socket.getInputStream());
                        // The sender is keyed by the socket's remote address, which writePacket,
                        // flush and close use to look up failures.
                        PacketSender stream = new PacketSender(socket.getRemoteAddress(), socket.getOutputStream(), socket.getInputStream(), config );
                        stream.setTag(tag);
                        streams.add(stream);
                    }catch(IOException e){
                        NetUtils.forceClose(logger, tag, socket);
                        return e;
                    }
                    return null;
                }
            };
        }
        Map<InetSocketAddress, IOException> results = new HashMap<>();
        // Each entry left in results is treated as a failed target.
        NetUtils.broadcast(threadPool, targets, tasks, config.getMaxTimeout(), results);
        if(!results.isEmpty()){
            for(Entry<InetSocketAddress, IOException> e : results.entrySet()){
                // May throw and give up on the whole stream, closing the senders that connected;
                // otherwise only those senders are returned.
                try {
                    setOrThrowException(e.getKey(), e.getValue());
                } catch (IOException ex) {
                    for (PacketSender stream : streams) {
                        NetUtils.forceClose(logger, tag, stream);
                    }
                    throw ex;
                }
            }
        }
        // Only connected targets get a sender, so the array can be shorter than targets.
        return streams.toArray(new PacketSender[0]);
    }
}
