/*
 * Checks that NetUtils.broadcast runs one task per target with a 300 ms limit and files each
 * outcome under its target. Four tasks cover the cases: success, a returned IOException, a thrown
 * exception, and a task that never finishes. Only the success leaves no entry in the results map.
 */
package fun.common.util;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NetUtilsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void broadcastRecordsEachFailureUnderItsTarget() {
        InetSocketAddress[] targets = new InetSocketAddress[4];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new InetSocketAddress("127.0.0.1", 7001 + i);
        }
        final IOException returned = new IOException("returned");
        // Never counted down, so the fourth task blocks until broadcast gives up on it.
        final CountDownLatch never = new CountDownLatch(1);
        Callable<IOException>[] tasks = new Callable[] {
            () -> null,
            () -> returned,
            () -> {
                throw new IllegalStateException("thrown");
            },
            () -> {
                never.await();
                return null;
            }
        };
        Map<InetSocketAddress, IOException> results = new HashMap<>();
        // 300 ms is the time limit that the fourth task outlasts.
        NetUtils.broadcast(targets, tasks, 300, results);

        // Three entries: the task returning null counts as success and leaves its target out.
        assertEquals(3, results.size());
        // A returned IOException is stored as the same object, not wrapped.
        assertSame(returned, results.get(targets[1]));
        // The thrown exception arrives two causes deep inside the stored IOException.
        assertTrue(results.get(targets[2]).getCause().getCause() instanceof IllegalStateException);
        // A task that outlasts the limit is stored as an IOException caused by a TimeoutException.
        assertTrue(results.get(targets[3]).getCause() instanceof TimeoutException);
    }
}
