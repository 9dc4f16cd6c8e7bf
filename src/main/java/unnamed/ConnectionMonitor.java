/*
 * A daemon thread wakes every pingInterval ms and checks the current socket while that socket's
 * client is connected. If nothing has arrived for more than timeout ms it closes the socket, and
 * otherwise it writes a PING straight to it. Closing ends SocketConnection.run, whose handler then
 * reconnects if it is still active.
 */
package unnamed;

/**
 * Once the client is authenticated, pings the server at an interval and closes a socket that
 * stopped answering, so that its handler reconnects.
 */
public class ConnectionMonitor extends Thread {
    public static volatile long pingInterval = 10000;
    public static volatile long timeout = 30000;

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
                Thread.sleep(pingInterval);
            } catch (InterruptedException e) {
                return;
            }
            SocketConnection current = socket;
            if (running && current != null && current.handler.client.connected) {
                // With the defaults, a link whose last frame came at 0 s gets pings at 10, 20 and
                // 30 s (30000 is not over the timeout) and is closed at the 40 s check.
                if (System.currentTimeMillis() - current.lastReceived > timeout) {
                    current.close();
                } else {
                    current.send(new RequestPayload(RequestType.PING));
                }
            }
        }
    }
}
