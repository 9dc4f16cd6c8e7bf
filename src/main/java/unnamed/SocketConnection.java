/*
 * One thread per connection. run connects over plain TCP or TLS, calls handler.onOpen, then reads
 * newline-terminated JSON frames and passes each to handler.onFrame, updating lastReceived. An
 * exception or end of stream ends the loop, and the finally block closes the socket and calls
 * handler.onClose. send and close lock on this object together with the socket setup, so other
 * threads can write or close at any time. A close that races the connect makes run skip onOpen.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * The link to one chat server. Its thread opens the socket, then hands each frame that arrives,
 * one JSON object a line, to its handler until the link closes.
 */
public class SocketConnection extends Thread {
    public final SocketEventHandler handler;
    private final String ip;
    private final int port;
    private final boolean tls;
    private final String sslAcceptedIP;

    /**
     * Both stay null until the connect succeeds; send and close treat null as not yet open.
     */
    private Socket socket;
    private Writer writer;
    private volatile boolean running;
    /**
     * Set by any close(), including one made before the socket exists, and never cleared.
     */
    private volatile boolean closed;
    /**
     * When the last frame arrived, for ConnectionMonitor.
     */
    public volatile long lastReceived;

    public SocketConnection(SocketEventHandler handler, String ip, int port, boolean tls, String sslAcceptedIP) {
        this.handler = handler;
        this.ip = ip;
        this.port = port;
        this.tls = tls;
        this.sslAcceptedIP = sslAcceptedIP;
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        try {
            // Either way the connect happens in the constructor and blocks this thread until it
            // succeeds or throws.
            Socket opened = tls ? socketFactory().createSocket(ip, port) : new Socket(ip, port);
            // socket and writer are set under the lock, so a concurrent send or close sees either
            // both unset or both set.
            synchronized (this) {
                socket = opened;
                writer = new OutputStreamWriter(opened.getOutputStream(), StandardCharsets.UTF_8);
            }
            // If close() ran during the connect it found no socket to close; this check skips the
            // session, and the finally block closes the new socket.
            if (!closed) {
                // Starting the clock at open gives the monitor a full timeout before the first
                // frame is due.
                lastReceived = System.currentTimeMillis();
                handler.onOpen(this);
                BufferedReader reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    lastReceived = System.currentTimeMillis();
                    // A line that is not valid JSON, or a JSONException from the handler, ends the
                    // connection through the catch below.
                    handler.onFrame(new JSONObject(line));
                }
            }
        } catch (Exception e) {
            // After close(), an exception is the expected result of closing the socket under a
            // blocked readLine, so it is not printed.
            if (!closed) {
                e.printStackTrace();
            }
        } finally {
            // This runs on every exit, so each started connection calls onClose once, after
            // running has turned false.
            close();
            running = false;
            handler.onClose();
        }
    }

    /**
     * The server's certificate is accepted as it is only when the address connected to is the
     * accepted one; otherwise the platform's checks apply.
     */
    private SSLSocketFactory socketFactory() throws GeneralSecurityException {
        if (!ip.equals(sslAcceptedIP)) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }

    /**
     * True from start() until run's finally block, including while the socket is still connecting.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Calling it again only closes the socket again, which has no effect on an already closed
     * Socket.
     */
    public synchronized void close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the frame could not be written.
     */
    public synchronized boolean send(RequestPayload payload) {
        // Before setup or after close the write is refused, so ConnectionWorker keeps the payload
        // for the next socket.
        if (writer == null || closed) {
            return false;
        }
        try {
            // The newline ends the frame, matching the line-by-line reading on each side.
            writer.write(payload.toString() + "\n");
            writer.flush();
            return true;
        } catch (IOException e) {
            // A failed write closes the link, which ends the reader and leads to onClose and,
            // while the handler is active, a reconnect.
            close();
            return false;
        }
    }
}
