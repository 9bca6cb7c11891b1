/*
 * Stand-in for a network receipt printer, which can't be had here; it listens on this machine only.
 * TCP 127.0.0.1:9100 takes ESC/POS bytes, shows them in readable form and answers DLE EOT n
 * status queries from the state it was started with; UDP 127.0.0.1:3000 answers NETEnum's search
 * probes ("BG", "B[]G") with "IP:127.0.0.1;DEVICENAME:<name>;MAC:<mac>;" for each of its names
 * (a name given twice is one printer, with one MAC, answering twice).
 * Start it with: java stubs/printer/PrinterStandIn.java [--paper-out] [--cover-open] NAME...
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class PrinterStandIn implements Closeable {
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final boolean paperOut;
    final boolean coverOpen;
    final String[] names;
    final ServerSocket tcp;
    final DatagramSocket udp;
    final Thread[] servers = {new Thread(this::serveTcp), new Thread(this::serveUdp)};
    Socket client;
    int connectionsEnded;

    public PrinterStandIn(boolean paperOut, boolean coverOpen, String... names) throws IOException {
        this.paperOut = paperOut;
        this.coverOpen = coverOpen;
        this.names = names;
        tcp = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(3000, InetAddress.getLoopbackAddress());
        for (Thread server : servers) {
            server.setDaemon(true);
            server.start();
        }
    }

    /** The bytes received, once a connection has come and gone (or after 5 s). */
    public synchronized byte[] receivedWhenClosed() throws InterruptedException {
        for (int i = 0; (client != null || connectionsEnded == 0) && i < 50; i++) {
            wait(100);
        }
        return received.toByteArray();
    }

    /** Status bytes for DLE EOT 1 to 4: bits 1 and 4 always set. */
    byte status(int n) {
        // The replies come only from the flags given at start, unlike a real ESC/POS printer,
        // whose DLE EOT replies follow its live state. Here DLE EOT 1 and 3 always give 0x12, with
        // no offline or error bits.
        int bits = n == 2 ? (coverOpen ? 0x04 : 0) | (paperOut ? 0x20 : 0) : n == 4 && paperOut ? 0x60 : 0;
        return (byte) (0x12 | bits);
    }

    void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                synchronized (this) {
                    client = socket;
                }
                InputStream in = socket.getInputStream();
                StringBuilder shown = new StringBuilder();
                int b, last = -1, beforeLast = -1;
                while ((b = in.read()) >= 0) {
                    synchronized (this) {
                        received.write(b);
                    }
                    shown.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("<%02X>", b));
                    boolean statusQuery = beforeLast == 0x10 && last == 0x04;
                    if (statusQuery) {
                        socket.getOutputStream().write(status(b));
                    }
                    if (b == '\n' || statusQuery) {
                        System.out.println("printer: " + shown);
                        shown.setLength(0);
                    }
                    beforeLast = last;
                    last = b;
                }
                if (shown.length() > 0) {
                    System.out.println("printer: " + shown);
                }
            } catch (IOException e) {
                // closed by close(), or the client went away: wait for the next one
            }
            synchronized (this) {
                client = null;
                connectionsEnded++;
                notifyAll();
            }
        }
    }

    void serveUdp() {
        byte[] buffer = new byte[64];
        while (!udp.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                udp.receive(probe);
                String text = new String(buffer, 0, probe.getLength());
                if (text.equals("BG") || text.equals("B[]G")) {
                    for (int i = 0; i < names.length; i++) {
                        // The last byte of the MAC is the index of the name's first occurrence, so
                        // the names Kitchen and Kitchen both report :00. A real printer reports
                        // its own hardware address instead.
                        byte[] reply = String.format("IP:127.0.0.1;DEVICENAME:%s;MAC:00:11:22:33:44:%02X;",
                                names[i], Arrays.asList(names).indexOf(names[i])).getBytes();
                        udp.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed by close()
            }
        }
    }

    /** Returns once both ports are free again. */
    @Override
    public void close() throws IOException {
        synchronized (this) {
            tcp.close();
            udp.close();
            if (client != null) {
                client.close();
            }
        }
        for (Thread server : servers) {
            try {
                server.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        String[] names = options.stream().filter(a -> !a.startsWith("--")).toArray(String[]::new);
        new PrinterStandIn(options.contains("--paper-out"), options.contains("--cover-open"), names);
        System.out.println("printer: listening on 127.0.0.1, TCP 9100 and UDP 3000, as " + Arrays.toString(names));
        Thread.currentThread().join();
    }
}
