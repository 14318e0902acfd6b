package com.selmezo.ics.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a local server that records each HTTP request's header and body, then forwards the
 * request to another local port and passes the answer back (a proxy), or never answers.
 */
public class RecordingServer implements Runnable {
    public final List<String> headers = new CopyOnWriteArrayList<String>();
    public final List<String> bodies = new CopyOnWriteArrayList<String>();
    /** How many requests, the first ones, go unanswered before forwarding begins. */
    public int unanswered;
    private final ServerSocket socket;
    private final int forwardPort;

    /** forwardPort 0: never answer. */
    public RecordingServer(int forwardPort) throws IOException {
        this.forwardPort = forwardPort;
        socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void run() {
        try {
            for (;;) {
                Socket client = socket.accept();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                InputStream in = client.getInputStream();
                while (!request.toString("ISO-8859-1").contains("\r\n\r\n")) request.write(in.read());
                String header = request.toString("ISO-8859-1");
                int length = 0;
                for (String line : header.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                byte[] body = in.readNBytes(length);
                request.write(body);
                headers.add(header);
                bodies.add(new String(body, "ISO-8859-1"));
                if (forwardPort == 0 || bodies.size() <= unanswered) continue;
                try (Socket server = new Socket(InetAddress.getLoopbackAddress(), forwardPort)) {
                    server.getOutputStream().write(request.toByteArray());
                    OutputStream out = client.getOutputStream();
                    server.getInputStream().transferTo(out);
                    out.flush();
                }
                client.close();
            }
        } catch (IOException e) {
            // the socket was closed
        }
    }
}
