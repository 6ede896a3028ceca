/*
 * Handles the server side of a new stream connection. It reads the CONNECT header from the
 * accepted socket and checks its version. On a mismatch it writes an ACK whose seqNo is
 * FLAG_CONNECT, listing this node's local address as BAD_VERSOIN, and then throws. Otherwise it
 * hands the header, socket and shared config to a ChainInputProcessor or DirectInputProcessor,
 * chosen by the header's mode.
 */
package fun.common.net.output;

import fun.common.util.NetUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamServerAgent {
    private static final Logger logger = Logger.getLogger(StreamServerAgent.class.getName());
    /**
     * Shared with every processor created here; its socket factory supplies the local address
     * reported in a rejection.
     */
    private StreamConfig config;

    public StreamServerAgent(StreamConfig config) {
        super();
        this.config = config;
    }

    /**
     * create a suitable {@link InputProcessor} by the <code>inSocket</code>, call
     * this method on server-side the stream service
     * 
     * @param inSocket
     * @return
     * @throws IOException
     */
    public InputProcessor getInputProcessor(NetSocket inSocket) throws IOException {
        // The header must be the first thing read from the socket; an unknown mode name surfaces
        // from valueOf as IllegalArgumentException.
        StreamProtocol.StreamHeader header = StreamProtocol.CONNECT.read(inSocket.getInputStream());
        // validate version
        if (header.getVersion() != StreamProtocol.STREAM_VERSION) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Version not matched, server " + StreamProtocol.STREAM_VERSION + ", client "
                        + NetUtils.desc(inSocket.getRemoteAddress()) + " version " + header.getVersion());
            }
            // bad version, send ack to client
            StreamProtocol.PacketACK ack = new StreamProtocol.PacketACK(StreamProtocol.PacketACK.FLAG_CONNECT);
            ack.addFailedNode(new StreamProtocol.NodeInfo(config.getNetSocketFactory().getLocalAddress(),
                    StreamProtocol.NodeStatus.BAD_VERSOIN));
            // The ACK is written, and flushed by ACK.write, before throwing, so the client learns
            // why the connection was refused.
            StreamProtocol.ACK.write(inSocket.getOutputStream(), ack);
            throw new IOException("Bad version ,current " + StreamProtocol.STREAM_VERSION + ", client "
                    + header.getVersion());
        }

        InputProcessor processor = null;
        switch (header.getMode()) {
        case CHAIN:
            processor = new ChainInputProcessor(header, inSocket, config);
            break;
        case DIRECT:
            processor = new DirectInputProcessor(header, inSocket, config);
            break;
        // Reached only if StreamOutputMode gains a value that has no processor here.
        default:
            throw new IOException("Mode " + header.getMode() + " not supported");
        }
        return processor;
    }
}
