/*
 * Process-wide state. connectionLock makes the ping monitor start only once in onAuthen, and
 * statusListeners maps each request id to its listener until the matching reply removes it.
 */
package unnamed;

import com.milatro.listener.StatusListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Request ids, shared by every client, and the status listeners waiting for their replies.
 */
public final class RequestRegistry {
    public static final Object requestIdLock = new Object();
    public static int requestCounter;
    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static final Object connectionLock = new Object();
}
