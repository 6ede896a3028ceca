/*
 * Mutable settings that the output streams read when they are built or written to. packetSize
 * sizes each packet and maxPackets bounds each sender's queues. maxTimeout goes into the stream
 * header and bounds the parallel connect, and ouputMode picks the stream type.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.StreamOutputMode;

public class StreamConfig {
    
    /**
     * With the defaults, one sender holds up to about 81 packets of 65536 bytes, some 5.3 MB,
     * before enqueuePacket waits.
     */
    private int packetSize            = 65536;
    private int maxPackets           = 80;
    private int bufferSize          = 524288;
    private int maxTimeout     = 60000;
    private int basicTimeout     = 20000;
    /**
     * CHAIN is the default, so StreamClientAgent builds a chained stream unless this is changed.
     */
    private StreamOutputMode ouputMode = StreamOutputMode.CHAIN;
    
    /**
     * Must be set before a stream is created, unless one is handed to
     * StreamClientAgent.getOutputStream; the parallel stream uses it to make its sockets.
     */
    private NetSocketFactory netSocketFactory;
    
    private InputEventHandler inputEventHandler;
    
    public NetSocketFactory getNetSocketFactory() {
        return netSocketFactory;
    }
    
    public void setNetSocketFactory(NetSocketFactory netSocketFactory) {
        this.netSocketFactory = netSocketFactory;
    }
    
    public int getBufferSize() {
        return bufferSize;
    }
    
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
    
    public int getMaxTimeout() {
        return maxTimeout;
    }
    
    public void setMaxTimeout(int maxTimeout) {
        this.maxTimeout = maxTimeout;
    }
    
    public int getBasicTimeout() {
        return basicTimeout;
    }
    
    public void setBasicTimeout(int basicTimeout) {
        this.basicTimeout = basicTimeout;
    }
    
    public StreamOutputMode getOuputMode() {
        return ouputMode;
    }
    
    public void setOuputMode(StreamOutputMode ouputMode) {
        this.ouputMode = ouputMode;
    }
    
    /**
     * PacketSender reads this once when built, so later changes reach only new senders.
     */
    public int getMaxPackets() {
        return maxPackets;
    }
    
    public void setMaxPackets(int maxPackets) {
        this.maxPackets = maxPackets;
    }
    
    public int getPacketSize() {
        return packetSize;
    }
    
    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public void setInputEventHandler(InputEventHandler streamHandler) {
        this.inputEventHandler = streamHandler;
    }
    
    public InputEventHandler getInputEventHandler(){
        return inputEventHandler;
    }
    
}
