/*
 * One process-wide list, copy-on-write, so readers iterate a stable snapshot while a writer
 * replaces the hosts.
 */
package unnamed;

import com.milatro.common.SocketAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat servers, shared by every client: set by setHost or by the server address request.
 */
public final class HostList {
    public static final List<SocketAddress> hosts = new CopyOnWriteArrayList<>();
}
