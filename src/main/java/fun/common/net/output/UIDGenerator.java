package fun.common.net.output;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Distributed id generator: local address hash in the high bits, a sequence in the low bits
 *
 */
public final class UIDGenerator {
    private static AtomicLong sequence = new AtomicLong();

    private UIDGenerator() {
    }

    public static long next(InetSocketAddress localAddress) {
        if (localAddress == null) {
            // Without an address the high 32 bits are zero.
            return 0xFFFFFFFFL & sequence.incrementAndGet();
        }
        // Low 32 bits come from the sequence and high 32 bits from the address hash. The sequence
        // wraps after 2^32 values.
        return 0xFFFFFFFFL & sequence.incrementAndGet() | ((long) localAddress.hashCode()) << 32;
    }
}
