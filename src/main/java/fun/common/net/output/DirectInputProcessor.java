/*
 * Receiving side of a stream with no further hops: the constructor sends a plain connect ack right
 * away, and the inherited PacketReceiver logic handles packets and acks from then on.
 */
package fun.common.net.output;

import fun.common.net.output.StreamProtocol.PacketACK;
import fun.common.net.output.StreamProtocol.StreamHeader;
import fun.common.util.NetUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import static fun.common.net.output.StreamProtocol.ACK;

public class DirectInputProcessor extends PacketReceiver {

    private static final Logger logger = Logger.getLogger(DirectInputProcessor.class.getName());
    protected final StreamHeader streamHeader;

    public DirectInputProcessor(StreamHeader streamHeader, NetSocket inSocket, StreamConfig config)
            throws IOException {
        super(inSocket, config);
        this.streamHeader = streamHeader;
        this.tag =
                "{" + Long.toHexString(streamHeader.getStreamID()).toUpperCase() + "-" + NetUtils.desc(this.localAddress)
                        + "}";
        ackConnect(new PacketACK(PacketACK.FLAG_CONNECT));
    }

    /**
     * If the connect ack cannot be written, ended is set so that the ack writer thread started by
     * the superclass exits, and the error is thrown.
     */
    private void ackConnect(PacketACK ack) throws IOException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(this.tag + "Write connect ack to " + NetUtils.desc(this.client));
        }
        try {
            ACK.write(ackOut, ack);
        } catch (IOException e) {
            ended = true;
            throw e;
        }
    }

}
