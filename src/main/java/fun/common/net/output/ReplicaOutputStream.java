/*
 * An OutputStream that cuts written bytes into numbered StreamPackets and passes each full,
 * flushed or final packet to writePacket, which subclasses implement to send it. currentPacket is
 * the packet being filled and sequence is the number for the next one. The nested exceptions
 * report failures by target address or by failed node.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.NodeInfo;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.net.output.StreamProtocol.StreamPacket;
import fun.common.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class ReplicaOutputStream extends OutputStream {
    
    /**
     * Groups the failures of several targets; it keeps the map it is given, not a copy.
     */
    public static class PartialFailureException extends IOException {
        private static final long serialVersionUID = -3815608848949213677L;
        private Map<InetSocketAddress, IOException> lastExceptions;
        
        public PartialFailureException(Map<InetSocketAddress, IOException> lastExceptions) {
            this.lastExceptions = lastExceptions;
        }
        
        public Set<InetSocketAddress> getFailedTargets() {
            return lastExceptions.keySet();
        }
        
        @Override
        public void printStackTrace() {
            printStackTrace(System.err);
        }
        
        @Override
        public void printStackTrace(PrintStream s) {
            // Prints the summary line, then each target's own stack trace after its host and port.
            s.println(this);
            for (Entry<InetSocketAddress, IOException> e : lastExceptions.entrySet()) {
                s.print("Caused by [" + e.getKey().getHostString() + ":" + e.getKey().getPort() + "]: ");
                e.getValue().printStackTrace(s);
            }
        }
        
        @Override
        public void printStackTrace(PrintWriter s) {
            s.println(this);
            for (Entry<InetSocketAddress, IOException> e : lastExceptions.entrySet()) {
                s.print("Caused by [" + e.getKey().getHostString() + ":" + e.getKey().getPort() + "]: ");
                e.getValue().printStackTrace(s);
            }
        }
        
        @Override
        public String getMessage() {
            // Joins one "host:port-message" entry per failed target with ", ".
            List<String> messages = new ArrayList<String>();
            for (Entry<InetSocketAddress, IOException> e : lastExceptions.entrySet()) {
                messages.add((e.getKey().getHostString() + ":" + e.getKey().getPort() + "-" + e.getValue().getMessage()));
            }
            return StringUtils.concat(", ", messages);
        }
    }
    
    /**
     * Carries the node list that an ACK reported as failed.
     */
    public static class TargetFailureException extends IOException {
        private static final long serialVersionUID = -7106694892863916602L;
        private List<NodeInfo> targetInfos;
        
        public TargetFailureException(List<NodeInfo> targetInfos) {
            this.targetInfos = targetInfos;
        }
        
        @Override
        public String getMessage() {
            return StringUtils.concat(", ", targetInfos);
        }
        
        public List<NodeInfo> getFailedNodes(){
            return targetInfos;
        }
    }
    
    protected final InetSocketAddress[] targets;
    protected final StreamConfig config;
    protected final StreamHeader streamHeader;
    protected final boolean allowPartialFailure;
    
    protected final NetSocketFactory netSocketFactory;
    
    /**
     * Packet being filled; null between packets.
     */
    protected StreamPacket currentPacket;
    
    /**
     * Next sequence number; it rises by one for every packet made, the end packet included.
     */
    private int sequence;
    
    public ReplicaOutputStream(InetSocketAddress[] targets, StreamConfig config, StreamHeader streamHeader, boolean allowPartialFailure,
            NetSocketFactory netSocketFactory) {
        this.targets = targets;
        this.config = config;
        this.allowPartialFailure = allowPartialFailure;
        this.streamHeader = streamHeader;
        this.netSocketFactory = netSocketFactory;
    }
    
    @Override
	public final void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // A packet is sent only when its write returns 0, so a packet filled exactly stays current
        // until more bytes, a flush or a close arrive. If a packet takes up to 65536 bytes, one
        // write of 100000 bytes sends packet 0 and leaves 34464 bytes in packet 1.
        while (len > 0) {
            if(currentPacket == null){
                // The size is read for each packet, so a config change applies to the next packet.
                currentPacket = new StreamPacket(sequence++, config.getPacketSize() );
            }
            int write = currentPacket.write(b, off, len);
            off += write;
            len -= write;
            if (write == 0) {
                writePacket(currentPacket);
                currentPacket = null;
            }
        }
    }
    
    public void closeCurrentPacket() throws IOException {
        // With no packet pending, an empty packet of size 0 is made so the end marker still goes
        // out under its own sequence number.
        if(currentPacket == null){
            currentPacket = new StreamPacket(sequence++, 0);
        }
        currentPacket.setEnd(true);
        writePacket(currentPacket);
        currentPacket = null;
    }
    
    public void flushCurrentPacket() throws IOException {
        // A partial packet goes out as it is; the next write starts a new packet rather than
        // filling this one.
        if(currentPacket != null){
            writePacket(currentPacket);
            currentPacket = null;
        }
    }
    
    protected abstract void writePacket(StreamPacket packet) throws IOException;
    
    /**
     * Sets the number the next packet will get.
     */
    protected void resetSequence(int sequence) {
        this.sequence = sequence;
    }
}
