/*
 * Creates NetSocket connections to target addresses and holds the local address used in stream IDs
 * and log tags.
 */
package fun.common.net.output;

import java.net.InetSocketAddress;

public abstract class NetSocketFactory {
    private InetSocketAddress localAddress;

    public NetSocketFactory(InetSocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    public abstract NetSocket getNetSocket(InetSocketAddress target);

}
