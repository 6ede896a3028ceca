package fun.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetUtils {

    private NetUtils() {
    }

    public static void broadcast(InetSocketAddress[] targets, Callable<IOException>[] tasks, long timeout,
            Map<InetSocketAddress, IOException> results) {
        broadcast(null, targets, tasks, timeout, results);
    }

    /**
     * Send <code>tasks</code> to target nodes async, we can specify timeout for each
     * task, this will be efficient if the task will transport data to remote node.
     * 
     * @param executor executor to run the tasks, or null to start a daemon thread per task
     * @param targets  inet address of the nodes
     * @param tasks    task to send to node, should return exception if failed or
     *                 null
     * @param timeout  task timeout in ms
     * @param results  holder for the result
     */
    public static void broadcast(Executor executor, InetSocketAddress[] targets, Callable<IOException>[] tasks,
            long timeout, Map<InetSocketAddress, IOException> results) {
        // Targets and tasks are matched by index.
        if (targets.length != tasks.length) {
            throw new IllegalArgumentException(
                    "Target size " + targets.length + " should be equal with tasks size" + tasks.length);
        }

        FutureTask<IOException>[] futureTasks = new FutureTask[targets.length];
        for (int i = 0; i < targets.length; i++) {
            InetSocketAddress target = targets[i];
            futureTasks[i] = new FutureTask<IOException>(tasks[i]);
            // Without an executor each task gets its own daemon thread, so stuck tasks do not keep
            // the JVM alive.
            if (executor == null) {
                Thread thread = new Thread(futureTasks[i]);
                thread.setName("broascast-" + desc(target));
                thread.setDaemon(true);
                thread.start();
            } else {
                executor.execute(futureTasks[i]);
            }
        }

        IOException result;
        // All tasks are started before any wait. The waits then run in order, each up to timeout.
        // Total time can reach about targets.length times timeout.
        for (int i = 0; i < targets.length; i++) {
            try {
                // blocking
                result = futureTasks[i].get(timeout, TimeUnit.MILLISECONDS);
                // Only failures go into results. A target whose task returned null gets no entry.
                if (result != null) {
                    results.put(targets[i], result);
                }
            } catch (Exception e) {
                futureTasks[i].cancel(true);
                results.put(targets[i], new IOException(e));
            }
        }
    }

    /**
     * Force the object {@link Closeable#close()} or ,ignore the exception.
     * 
     * @param logger to debug the error
     * @param tag    tag to identify the parts, usually current method
     * @param out    target object
     */
    public static void forceClose(Logger logger, String tag, Closeable out) {
        if (out != null) {
            try {
                out.close();
            } catch (Throwable e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(tag + "Ignore close exception: " + e);
                }
            }
        }
    }

    public static String desc(InetSocketAddress... addresses) {
        // Null array gives an empty string.
        if (addresses == null) {
            return "";
        }
        String desc = "";
        if (addresses.length > 1) {
            desc += "[";
        }
        for (int i = 0; i < addresses.length; i++) {
            InetSocketAddress addr = addresses[i];
            if (addr != null) {
                if (i > 0) {
                    desc += ", ";
                }
                // A resolved address prints as an IP literal; an unresolved one prints its host
                // string.
                desc += (addr.getAddress() == null ? addr.getHostString() : addr.getAddress().getHostAddress()) + ":"
                        + addr.getPort();
            }
        }
        if (addresses.length > 1) {
            desc += "]";
        }
        return desc;
    }
}
