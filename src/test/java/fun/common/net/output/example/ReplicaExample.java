/*
 * Shows how a caller uses the library: a TCP NetSocket and factory, a Node server that feeds every
 * stream to an InputEventHandler, a handler that stores streams as files, and open, which builds a
 * replicated OutputStream. Node accepts connections and runs each one through StreamServerAgent on
 * a daemon thread. open goes through StreamClientAgent with a client-side factory. main wires
 * these into a serve command and a send command.
 */
package fun.common.net.output.example;

import fun.common.net.output.InputEventHandler;
import fun.common.net.output.NetSocket;
import fun.common.net.output.NetSocketFactory;
import fun.common.net.output.StreamClientAgent;
import fun.common.net.output.StreamConfig;
import fun.common.net.output.StreamServerAgent;
import fun.common.net.output.StreamProtocol.StreamOutputMode;
import fun.common.util.NetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The caller's part of the library: a plain TCP transport, a node server and a client.
 * 
 * <pre>
 * ReplicaExample serve PORT DIR
 * ReplicaExample send MODE FILE PARTIAL HOST:PORT...
 * </pre>
 */
public class ReplicaExample {

    private static final Logger logger = Logger.getLogger(ReplicaExample.class.getName());

    /**
     * A TCP socket. Made with a remote address it connects on the first stream call, so a dead
     * node shows there as an IOException; made from an accepted socket it is already connected.
     */
    public static class TcpNetSocket extends NetSocket {
        /**
         * Null until open for a socket made from a remote address; set at construction for an
         * accepted one.
         */
        private Socket socket;
        private DataInputStream in;
        /**
         * Both data streams are made once and then shared by every caller; output is buffered, so
         * it must be flushed before the peer sees it.
         */
        private DataOutputStream out;

        public TcpNetSocket(InetSocketAddress remoteAddress) {
            super(remoteAddress);
        }

        public TcpNetSocket(Socket accepted) {
            // The remote address of a connected TCP socket is an InetSocketAddress, which the cast
            // relies on.
            super((InetSocketAddress) accepted.getRemoteSocketAddress());
            this.socket = accepted;
        }

        /**
         * Synchronized so two first calls from different threads cannot open two sockets.
         */
        private synchronized void open() throws IOException {
            if (socket == null) {
                // A refused connection throws ConnectException here, on the first stream call
                // rather than at construction.
                socket = new Socket(getRemoteAddress().getHostString(), getRemoteAddress().getPort());
            }
            if (in == null) {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            }
        }

        @Override
        public DataInputStream getInputStream() throws IOException {
            open();
            return in;
        }

        @Override
        public DataOutputStream getOutputStream() throws IOException {
            open();
            return out;
        }

        @Override
        public synchronized void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Makes TCP sockets; its local address is the address clients name this node by.
     */
    public static class TcpNetSocketFactory extends NetSocketFactory {
        public TcpNetSocketFactory(InetSocketAddress localAddress) {
            super(localAddress);
        }

        @Override
        public NetSocket getNetSocket(InetSocketAddress target) {
            return new TcpNetSocket(target);
        }
    }

    /**
     * A node listening on 127.0.0.1; each connection runs its input processor in a thread of its
     * own. Port 0 lets the system pick one.
     */
    public static class Node implements Closeable {
        private final ServerSocket server;

        public Node(int port, InputEventHandler handler) throws IOException {
            // Backlog of 50, bound to loopback only; with port 0 the system picks the port.
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            final StreamConfig config = new StreamConfig();
            config.setNetSocketFactory(new TcpNetSocketFactory(getAddress()));
            // The one handler is shared by every connection of this node, whose workers run at
            // once, so it must cope with concurrent calls.
            config.setInputEventHandler(handler);
            Thread acceptor = new Thread(() -> {
                // accept throws once the server socket is closed; the loop then sees isClosed and
                // ends.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(() -> serve(config, new TcpNetSocket(socket)));
                        // Daemon threads, so open connections and the acceptor do not keep the JVM
                        // running.
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // the server socket was closed
                    }
                }
            }, "node-" + server.getLocalPort());
            acceptor.setDaemon(true);
            acceptor.start();
        }

        public InetSocketAddress getAddress() {
            // Reports the port actually bound, which differs from the requested port when that was
            // 0.
            return new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
        }

        @Override
        public void close() throws IOException {
            server.close();
        }

        private static void serve(StreamConfig config, NetSocket socket) {
            try {
                // getInputProcessor handles the stream header and throws if the connection cannot
                // go on; process then runs the stream until it ends.
                new StreamServerAgent(config).getInputProcessor(socket).process();
            } catch (IOException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("{" + NetUtils.desc(config.getNetSocketFactory().getLocalAddress()) + "}Stream ended: " + e);
                }
            } finally {
                // The socket is released whether the stream ended normally or with an error.
                NetUtils.forceClose(logger, "", socket);
            }
        }
    }

    /**
     * Writes each stream to a new file in a folder: 1.bin, 2.bin, ...
     */
    public static class FileHandler implements InputEventHandler {
        private final File dir;
        /**
         * Numbers the streams of this handler from 1, so files are 1.bin, 2.bin and so on.
         */
        private final AtomicInteger count = new AtomicInteger();

        public FileHandler(File dir) {
            this.dir = dir;
        }

        @Override
        public Object onOpen() throws IOException {
            File file = new File(dir, count.incrementAndGet() + ".bin");
            // Creates or truncates an empty file, so a stream without data still leaves a file. It
            // throws when the folder does not exist.
            new FileOutputStream(file).close();
            return file;
        }

        @Override
        public void onReceived(Object streamID, byte[] data) throws IOException {
            // Reopens the file in append mode for each chunk, so no file handle stays open between
            // calls.
            try (OutputStream out = new FileOutputStream((File) streamID, true)) {
                out.write(data);
            }
        }

        @Override
        public void onClose(Object streamID) throws IOException {
            File file = (File) streamID;
            // The size printed is what was appended for this stream.
            System.out.println(file + " " + file.length() + " bytes");
        }
    }

    /**
     * Opens a replicated stream as a caller does: the socket factory goes to getOutputStream only.
     */
    public static OutputStream open(StreamConfig config, boolean allowPartialFailure, InetSocketAddress... targets)
            throws IOException {
        // Port 0 on loopback as the client's local address.
        NetSocketFactory factory = new TcpNetSocketFactory(new InetSocketAddress("127.0.0.1", 0));
        return new StreamClientAgent(config).getOutputStream(targets, allowPartialFailure, factory);
    }

    public static void main(String[] args) throws Exception {
        // serve PORT DIR: creates the folder if needed and starts a node.
        if (args.length == 3 && args[0].equals("serve")) {
            File dir = new File(args[2]);
            dir.mkdirs();
            Node node = new Node(Integer.parseInt(args[1]), new FileHandler(dir));
            System.out.println("Serving " + NetUtils.desc(node.getAddress()) + ", streams go to " + dir);
            // Joining the current thread never returns, so the process keeps serving until it is
            // killed.
            Thread.currentThread().join();
        } else if (args.length >= 5 && args[0].equals("send")) {
            StreamConfig config = new StreamConfig();
            config.setOuputMode(StreamOutputMode.valueOf(args[1]));
            // Everything after the first four arguments is a target.
            InetSocketAddress[] targets = new InetSocketAddress[args.length - 4];
            for (int i = 0; i < targets.length; i++) {
                String[] hostPort = args[i + 4].split(":");
                targets[i] = new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
            }
            long sent = 0;
            try (InputStream in = new FileInputStream(args[2]);
                    OutputStream out = open(config, Boolean.parseBoolean(args[3]), targets)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the file, which ends the loop; sent is increased
                // only after each write.
                for (int n; (n = in.read(buffer)) > 0; sent += n) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                System.out.println("Failed: " + e);
                System.exit(1);
            }
            System.out.println("Sent " + sent + " bytes to " + NetUtils.desc(targets));
        } else {
            System.out.println("Usage: ReplicaExample serve PORT DIR");
            System.out.println("       ReplicaExample send CHAIN|DIRECT FILE true|false HOST:PORT...");
            // A usage error exits with status 2, apart from the failure exit of send.
            System.exit(2);
        }
    }
}
