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
     * socketFactory is not used; streams take their factory from config.
     */
    public OutputStream getOutputStream(InetSocketAddress[] targets, boolean allowPartialFailure, NetSocketFactory socketFactory) throws IOException {
        OutputStream out = null;
        switch (config.getOuputMode()) {
            // Chain mode is used only when it is set; every other mode falls back to parallel.
            case CHAIN:
                out = new ChainOutputStream(targets, config, allowPartialFailure);
                break;
            default:
                out = new ParallelOuputStream(targets, config, allowPartialFailure);
                break;
        }
        return out;
    }
}
