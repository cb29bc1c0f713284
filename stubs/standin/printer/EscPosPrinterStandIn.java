// Stand-in for an ESC/POS network receipt printer (the "raw" TCP port 9100 kind), which a run cannot
// have: a TCP server on 127.0.0.1 that accepts any number of connections and keeps every byte it
// receives, in memory (receivedBytes()) and appended to a file. It sends nothing back: the app's
// TCP print path only writes (no status query is read).
// Run: java standin.printer.EscPosPrinterStandIn [port, default 9100] [file, default escpos-received.bin]
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EscPosPrinterStandIn {
    public static final int DEFAULT_PORT = 9100;

    private final int requestedPort;
    private final File output;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
    private volatile ServerSocket server;

    /** Listens on port (0 picks a free one, see port()) and appends what arrives to output. */
    public EscPosPrinterStandIn(int port, File output) {
        this.requestedPort = port;
        this.output = output;
    }

    public EscPosPrinterStandIn(File output) {
        this(DEFAULT_PORT, output);
    }

    /** Binds 127.0.0.1 and starts accepting on a background thread. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File parent = output.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        server = socket;
        Thread acceptor = new Thread(() -> acceptLoop(socket), "escpos-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port listened on (the chosen one when constructed with 0), or -1 when not started. */
    public int port() {
        ServerSocket socket = server;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** Everything received so far, over all connections, in arrival order. */
    public byte[] receivedBytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Stops listening and drops open connections; what was received stays readable. */
    public synchronized void stop() throws IOException {
        ServerSocket socket = server;
        server = null;
        if (socket != null) {
            socket.close();
        }
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
            clients.clear();
        }
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread reader = new Thread(() -> receive(client), "escpos-standin-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // Closed by stop(), or a failed accept: the loop condition decides.
            }
        }
    }

    private void receive(Socket client) {
        byte[] buffer = new byte[8192];
        try (Socket connection = client; InputStream in = connection.getInputStream()) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                keep(buffer, count);
            }
        } catch (IOException e) {
            // The connection ended; what arrived before is kept.
        } finally {
            clients.remove(client);
        }
    }

    private void keep(byte[] buffer, int count) throws IOException {
        synchronized (received) {
            received.write(buffer, 0, count);
            try (OutputStream file = new FileOutputStream(output, true)) {
                file.write(buffer, 0, count);
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = new File(args.length > 1 ? args[1] : "escpos-received.bin");
        EscPosPrinterStandIn printer = new EscPosPrinterStandIn(port, file);
        printer.start();
        System.out.println("ESC/POS printer stand-in on 127.0.0.1:" + printer.port() + ", writing to "
                + file.getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                printer.stop();
            } catch (IOException ignored) {
                // Exiting anyway.
            }
        }));
        Thread.currentThread().join();
    }
}
