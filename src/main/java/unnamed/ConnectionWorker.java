/*
 * A daemon thread takes queued payloads one at a time in FIFO order. It holds the head payload
 * until the client is connected and the current socket accepts the write, and only then takes the
 * next one. Any thread may call send, and whoever owns the worker swaps socket on reconnect; the
 * held payload is retried on whichever socket is current.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the client's requests through its current socket, in the order they were queued. A
 * request waits while the client is not authenticated, and is sent again after a reconnect when
 * the link dropped under it.
 */
public class ConnectionWorker extends Thread {
    private final MilatroClient client;
    private final LinkedBlockingQueue<RequestPayload> queue = new LinkedBlockingQueue<>();
    public volatile SocketConnection socket;
    public volatile boolean running;

    public ConnectionWorker(MilatroClient client) {
        this.client = client;
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    public void send(RequestPayload payload) {
        queue.add(payload);
    }

    @Override
    public void run() {
        // Holds the one request in flight across loop turns, so a failed write is retried instead
        // of lost.
        RequestPayload payload = null;
        try {
            while (running) {
                if (payload == null) {
                    // The 100 ms poll timeout lets the loop notice running turning false even when
                    // the queue stays empty.
                    payload = queue.poll(100, TimeUnit.MILLISECONDS);
                } else if (client.connected && socket.send(payload)) {
                    payload = null;
                } else {
                    Thread.sleep(20);
                }
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }
}
