/*
 * Builds the output stream a client writes to, chosen by the configured output mode.
 */
package fun.common.net.output;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class StreamClientAgent {
    
    private StreamConfig config;
    
    public StreamClientAgent(StreamConfig config) {
        this.config = config;
    }
    
    /**
     * The stream connects through socketFactory, or through the config's factory when it is null.
     */
    public OutputStream getOutputStream(InetSocketAddress[] targets, boolean allowPartialFailure, NetSocketFactory socketFactory) throws IOException {
        OutputStream out = null;
        if (socketFactory == null) {
            socketFactory = config.getNetSocketFactory();
        }
        // CHAIN gives a ChainOutputStream; every other mode, DIRECT included, gives a
        // ParallelOuputStream with no thread pool.
        switch (config.getOuputMode()) {
            case CHAIN:
                out = new ChainOutputStream(targets, config, allowPartialFailure, socketFactory);
                break;
            default:
                out = new ParallelOuputStream(null, targets, config, allowPartialFailure, socketFactory);
                break;
        }
        return out;
    }
}
