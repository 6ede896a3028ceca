/*
 * Defines the wire formats for a stream transfer. The client writes a CONNECT header with the
 * version, mode, stream id, timeout and target list, then a series of PACKET frames, and the
 * server answers with ACK records that may list failed nodes. Each IPC constant pairs a write that
 * serializes fields through DataOutputStream with a read that parses them in the same order
 * through DataInputStream, so both halves must change together. StreamPacket can fill a
 * fixed-capacity buffer, and StreamHeader can derive the header for the next chain hop by dropping
 * the first target.
 */
package fun.common.net.output;

import fun.common.util.NetUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 1. client send header(would make a connection) {@link StreamProtocol#CONNECT}
 * 2. server validate the received data and send ack to client {@link StreamProtocol#ACK}
 * 3. If validate success loop 4 else response ack indicate fail
 * 4. Client send {@link StreamProtocol#PACKET}, receive {@link StreamProtocol#ACK}
 */
public final class StreamProtocol {
    /**
     * CONNECT.write always sends this constant, not the header's own version field, and the server
     * rejects any header whose version differs from it.
     */
    public static final int STREAM_VERSION = 1;

    /**
     * Node transport status
     *
     */
    public static enum NodeStatus {
        SUCCESS, // Node transport success
        FAIL, // Node transport fail
        /**
         * Statuses travel as name() and are parsed back with valueOf, so renaming a constant
         * changes the wire format.
         */
        BAD_VERSOIN
    }

    /**
     *  Stream transport mode
     *
     */
    public static enum StreamOutputMode {
        /**
         * Direction connect to target node
         * */
        DIRECT,
        /**
         * Transactional chain-style transport ,each node will send to next node
         * */
        CHAIN
    }

    /**
     * ACK serializes each entry as host string, port, then status name.
     */
    public static final class NodeInfo {
        private InetSocketAddress node;
        private NodeStatus status;

        public NodeInfo(InetSocketAddress node, NodeStatus status) {
            this.node = node;
            this.status = status;
        }

        public InetSocketAddress getNode() {
            return node;
        }

        /**
         * get transport status of the node
         * @return
         */
        public NodeStatus getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "[node=" + node.getHostString() + ":" + node.getPort() + ", status=" + status + "]";
        }
    }

    /**
     * Acknowledge of received packet
     *
     */
    public static final class PacketACK {
        /**
         * Used as the seqNo of an ACK sent during the connection stage; the server sends it when
         * it rejects a bad version.
         */
        public static final int FLAG_CONNECT = -1;
        /**
         * id of the packet
         */
        private int seqNo;
        /**
         * failed nodes
         */
        private List<NodeInfo> failedNodes;

        public PacketACK(int seqNo) {
            this.seqNo = seqNo;
        }

        public int getSeqNo() {
            return seqNo;
        }

        /**
         * The list is created on first add, so an ACK with no failures keeps it null.
         */
        public void addFailedNode(NodeInfo node) {
            if (failedNodes == null)
                failedNodes = new ArrayList<NodeInfo>();
            failedNodes.add(node);
        }

        /**
         * Returns the live list, or null if no node was ever added; ACK.write sends a null list as
         * count 0.
         */
        public List<NodeInfo> getFailedNodes() {
            return failedNodes;
        }

        @Override
        public String toString() {
            // The failed-node part is left out when the list is null or empty.
            return "PacketACK [packetID=" + seqNo
                    + (failedNodes != null && failedNodes.size() != 0 ? ", failedNodes=" + failedNodes : "") + "]";
        }

    }

    /**
     * Header of the stream transport
     *
     */
    public static final class StreamHeader {
        /**
         * On the server this holds the version read from the wire; every constructor except the
         * full one fills in STREAM_VERSION.
         */
        private int version;
        private long streamID;
        private StreamOutputMode mode;
        private InetSocketAddress[] targets;
        private int timeout;

        /**
         * Leaves timeout 0 and targets null; CONNECT sends null targets as a count of 0.
         */
        public StreamHeader(long streamID, StreamOutputMode mode) {
            this(STREAM_VERSION, streamID, mode, 0, null);
        }

        public StreamHeader(long streamID, StreamOutputMode mode, int timeout, InetSocketAddress[] targets) {
            this(STREAM_VERSION, streamID, mode, timeout, targets);
        }

        public StreamHeader(int version, long streamID, StreamOutputMode mode, int timeout,
                InetSocketAddress[] targets) {
            this.version = version;
            this.streamID = streamID;
            this.mode = mode;
            this.targets = targets;
            this.timeout = timeout;
        }

        public int getVersion() {
            return version;
        }

        /**
         * target nodes the stream will transport to
         * @return
         */
        public InetSocketAddress[] getTargets() {
            return targets;
        }

        /**
         * Identifier of the stream transport
         * 
         * @return streamID
         */
        public long getStreamID() {
            return streamID;
        }

        /**
         * Timeout in stream transport
         * 
         * @return
         */
        public int getTimeout() {
            return timeout;
        }

        /**
         * Transport mode
         * 
         * @return
         */
        public StreamOutputMode getMode() {
            return mode;
        }

        /**
         * construct a new header , remove the first target and reset its timeout
         * 
         * @return
         */
        public StreamHeader nextChainHeader(int timeout) {
            // Returns null when no targets remain. For targets [A, B, C] the result carries [B, C]
            // with the given timeout and the same streamID and mode; its version is reset to
            // STREAM_VERSION.
            if (this.targets == null || this.targets.length == 0) {
                return null;
            }
            return new StreamHeader(streamID, mode, timeout, Arrays.copyOfRange(this.targets, 1, this.targets.length));
        }

        /**
         * clone with new host list
         * @param targets
         * @return
         */
        public StreamHeader clone(InetSocketAddress[] targets) {
            // Keeps streamID, mode and timeout; the version becomes STREAM_VERSION.
            return new StreamHeader(streamID, mode, timeout, targets);
        }

        @Override
        public String toString() {
            return "SreamHeader [chainID=" + Long.toHexString(streamID) + ", mode=" + mode.name() + ", targets="
                    + NetUtils.desc(targets) + ", timeout=" + timeout + "ms]";
        }

    }

    /**
     * Stream transport transport packet
     *
     */
    public static final class StreamPacket {
        /**
         * sequence number of the packet
         * */
        private int seqNo;
        /**
         * flag indicate is last packet
         * */
        private boolean isEnd;
        /**
         * data content of the packet
         * */
        private byte[] data;
        /**
         * data capacity
         * */
        private int capacity;
        /**
         * current length of the data
         * */
        private int length;

        private StreamPacket(int seqNo) {
            this.seqNo = seqNo;
        }

        /**
         * The array is stored as given and its full length counts as data, so a null array throws
         * NullPointerException.
         */
        public StreamPacket(int seqNo, byte[] data, boolean isEnd) {
            this(seqNo);
            this.data = data;
            this.length = data.length;
            this.isEnd = isEnd;
        }

        /**
         * Starts empty: length 0 and isEnd false until setEnd is called.
         */
        public StreamPacket(int seqNo, int capacity) {
            this(seqNo);
            this.capacity = capacity;
            data = new byte[capacity];
        }

        /**
         * write into packet
         * 
         * @param bytes
         * @param off
         * @param len
         * @return
         */
        public int write(byte[] bytes, int off, int len) {
            // Copies only what fits in the remaining space and returns that count so the caller
            // can carry the rest into the next packet. With capacity 10, length 7 and len 5, it
            // copies 3 and length becomes 10.
            int write = Math.min(len, (capacity - length));
            System.arraycopy(bytes, off, data, length, write);
            length += write;
            return write;
        }

        public void setEnd(boolean isEnd) {
            this.isEnd = isEnd;
        }

        /**
         * Returns the whole backing array; only the first getLength bytes are payload, which is
         * what PACKET.write sends.
         */
        public byte[] getData() {
            return data;
        }

        public int getSeqNo() {
            return seqNo;
        }

        public int getLength() {
            return length;
        }

        public boolean isEnd() {
            return isEnd;
        }

        @Override
        public String toString() {
            return "StreamPacket [seqNo=" + seqNo + ", isEnd=" + isEnd + ", length=" + length + "]";
        }
    }

    private StreamProtocol() {
    }

    /**
     * Reads a length-prefixed payload without trusting the length up front. It starts with at most
     * 8192 bytes and doubles the buffer as data arrives; for length 20000 the sizes are 8192,
     * 16384, then 20000. readFully throws EOFException if the stream ends early.
     */
    private static byte[] readData(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid packet length " + length);
        }
        byte[] data = new byte[Math.min(length, 8192)];
        in.readFully(data);
        while (data.length < length) {
            int offset = data.length;
            // The long arithmetic keeps the doubled size from overflowing int before it is capped
            // at length.
            data = Arrays.copyOf(data, (int) Math.min(length, 2L * offset));
            in.readFully(data, offset, data.length - offset);
        }
        return data;
    }

    /**
     * Inter-process communication protocol
     *
     * @param <T>
     */
    public interface IPC<T> {
        /**
         * write and read must use the same field order, because nothing on the wire marks field
         * boundaries.
         */
        void write(DataOutputStream out, T t) throws IOException;

        T read(DataInputStream in) throws IOException;
    }

    /**
     * Stream header protocol
     */
    public static final IPC<StreamProtocol.StreamHeader> CONNECT = new IPC<StreamProtocol.StreamHeader>() {
        @Override
        public void write(DataOutputStream out, StreamHeader streamHeader) throws IOException {
            out.writeInt(STREAM_VERSION);
            // The mode travels as its enum name; on read, valueOf throws IllegalArgumentException,
            // not IOException, for an unknown name.
            out.writeUTF(streamHeader.getMode().name());
            out.writeLong(streamHeader.getStreamID());
            out.writeInt(streamHeader.getTimeout());
            InetSocketAddress[] targets = streamHeader.getTargets();
            // Null targets are sent as a count of 0, and read turns 0 back into null, so an empty
            // array arrives as null.
            int size = (targets == null ? 0 : targets.length);
            out.writeInt(size);
            if (size > 0) {
                for (InetSocketAddress target : targets) {
                    out.writeUTF(target.getHostString());
                    out.writeInt(target.getPort());
                }
            }
            // Flushing pushes the header to the peer before the caller waits for its ACK.
            out.flush();
        }

        @Override
        public StreamHeader read(DataInputStream in) throws IOException {
            int version = in.readInt();
            StreamOutputMode mode = StreamOutputMode.valueOf(in.readUTF());
            long streamID = in.readLong();
            int timeout = in.readInt();
            int size = in.readInt();
            if (size < 0) {
                throw new IOException("Invalid target size " + size);
            }
            if (size == 0) {
                return new StreamHeader(version, streamID, mode, timeout, null);
            }
            List<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
            for (int i = 0; i < size; i++) {
                // Java evaluates the arguments left to right, so the host is read before the port,
                // matching the writer. The InetSocketAddress constructor tries to resolve the host
                // name.
                targets.add(new InetSocketAddress(in.readUTF(), in.readInt()));
            }
            return new StreamHeader(version, streamID, mode, timeout,
                    targets.toArray(new InetSocketAddress[targets.size()]));
        }
    };

    /**
     * Stream data protocol
     */
    public static final IPC<StreamProtocol.StreamPacket> PACKET = new IPC<StreamProtocol.StreamPacket>() {
        @Override
        public void write(DataOutputStream out, StreamPacket packet) throws IOException {
            // write packetID
            out.writeInt(packet.getSeqNo());
            // write data
            out.writeInt(packet.getLength());
            // Frame layout is seqNo, length, the first length bytes of data, then the isEnd flag.
            // This write does not flush, so bytes may stay buffered until the caller flushes.
            out.write(packet.getData(), 0, packet.getLength());
            // write isEnd flag
            out.writeBoolean(packet.isEnd());
        }

        @Override
        public StreamPacket read(DataInputStream in) throws IOException {
            int seqNo = in.readInt();
            int length = in.readInt();
            byte[] data = readData(in, length);
            boolean isEnd = in.readBoolean();
            // The rebuilt packet's length equals the payload size read.
            return new StreamPacket(seqNo, data, isEnd);
        }
    };

    /**
     * Stream ack protocol
     */
    public static final IPC<PacketACK> ACK = new IPC<PacketACK>() {
        @Override
        public void write(DataOutputStream out, PacketACK ack) throws IOException {
            // Layout is seqNo, a failure count, then host, port and status name for each failed
            // node.
            out.writeInt(ack.getSeqNo());
            if (ack.getFailedNodes() != null) {
                out.writeInt(ack.getFailedNodes().size());
                for (NodeInfo nodeInfo : ack.getFailedNodes()) {
                    out.writeUTF(nodeInfo.getNode().getHostString());
                    out.writeInt(nodeInfo.getNode().getPort());
                    out.writeUTF(nodeInfo.getStatus().name());
                }
            } else {
                out.writeInt(0);
            }
            out.flush();
        }

        @Override
        public PacketACK read(DataInputStream in) throws IOException {
            PacketACK ack = new PacketACK(in.readInt());
            // A negative count skips the loop, like 0 does, and the returned ACK keeps a null
            // failed-node list.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                ack.addFailedNode(new NodeInfo(new InetSocketAddress(in.readUTF(), in.readInt()),
                        NodeStatus.valueOf(in.readUTF())));
            }
            return ack;
        }
    };
}
