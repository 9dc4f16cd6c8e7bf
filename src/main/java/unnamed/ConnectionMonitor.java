package unnamed;

/**
 * Once the client is authenticated, pings the server at an interval and closes a socket that
 * stopped answering, so that its handler reconnects.
 */
public class ConnectionMonitor extends Thread {
    public static final long PING_INTERVAL = 10000;
    public static final long TIMEOUT = 30000;

    public volatile SocketConnection socket;
    public volatile boolean running;

    public ConnectionMonitor() {
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(PING_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            SocketConnection current = socket;
            if (running && current != null && current.handler.client.connected) {
                if (System.currentTimeMillis() - current.lastReceived > TIMEOUT) {
                    current.close();
                } else {
                    current.send(new RequestPayload(RequestType.PING));
                }
            }
        }
    }
}
