/*
 * Abstract connection to one remote address, supplying a data stream for each direction; the
 * address is fixed at construction and is used by callers to name the peer in acks, errors and
 * logs.
 */
package fun.common.net.output;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class NetSocket implements Closeable {

    private InetSocketAddress remoteAddress;

    public NetSocket(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }
    
    public abstract DataInputStream getInputStream() throws IOException;

    public abstract DataOutputStream getOutputStream() throws IOException;

    @Override
    public abstract void close() throws IOException;

}
