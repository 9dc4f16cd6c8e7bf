package com.milatro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the stand-in server with stubs/standin-data.json, points the library at it, and
 * disconnects every client a test made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    /**
     * A new server per test, so the in-memory store starts from the seed file every time.
     */
    protected StandInServer server;
    /**
     * Only clients from client() are listed, so those created directly with new are not
     * disconnected here.
     */
    private final List<MilatroClient> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start("stubs/standin-data.json");
        List<SocketAddress> hosts = new ArrayList<>();
        hosts.add(new SocketAddress("127.0.0.1", server.chatPort(), "127.0.0.1"));
        // This client only carries settings, so it is not tracked.
        MilatroClient client = new MilatroClient(context());
        client.setHost(hosts);
        client.setBaseAPIUrl(server.httpUrl());
        client.setMilatroXBaseUrl(server.httpUrl());
    }

    @After
    public void stopServer() throws Exception {
        for (MilatroClient client : clients) {
            client.disconnect();
            // Each socket must be gone before the server stops, so no client is still closing its
            // link when the server goes away.
            await(() -> client.socket == null);
        }
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A client that is disconnected after the test.
     */
    protected MilatroClient client() {
        MilatroClient client = new MilatroClient(context());
        clients.add(client);
        return client;
    }

    /**
     * A client connected with the token, its listener given.
     */
    protected MilatroClient connect(String token, Events events) {
        MilatroClient client = client();
        client.setConnectionListener(events);
        client.connect(token);
        // An error also ends the wait, so a refused token returns promptly instead of timing out.
        await(() -> events.log.contains("connected false") || events.log.contains("connected true") || !events.errors.isEmpty());
        return client;
    }

    protected MilatroClient connect(String userId) {
        // Project 1 is used for every plain connect.
        return connect(StandInServer.token(1, userId), new Events());
    }

    /**
     * Runs the main looper, where Volley answers, until the condition holds.
     */
    protected static void await(BooleanSupplier condition) {
        // A 20-second deadline ends the wait if the condition never holds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling the main looper runs any posted callbacks before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static class Events implements MilatroConnectionListener {
        /**
         * Synchronized lists, because callbacks may add entries while the test thread reads them.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final List<MilatroError> errors = Collections.synchronizedList(new ArrayList<>());
        final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            log.add("connected " + isReconnecting);
        }

        @Override
        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            log.add("disconnected " + isReconnecting);
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            errors.add(error);
        }

        @Override
        public void onCustomMessage(String fromUserId, JSONObject message) {
            log.add("message from " + fromUserId);
            messages.add(message);
        }
    }

    /**
     * Waits for a result or an error.
     */
    static class Result<T> extends CallbackListener<T> {
        /**
         * Volatile so the polling thread sees the writes. done is set last, so value or error is
         * already visible once done is true.
         */
        volatile boolean done;
        volatile T value;
        volatile MilatroError error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(MilatroError error) {
            this.error = error;
            done = true;
        }

        T get() {
            await(() -> done);
            // On error this returns null, and callers that expect failure use errorCode instead.
            return value;
        }

        int errorCode() {
            await(() -> done);
            // 0 means success, so it can be compared directly with server codes.
            return error == null ? 0 : error.getCode();
        }
    }

    /**
     * Waits for a status; 0 is success.
     */
    static class Status extends StatusListener {
        /**
         * Null until an answer arrives, which is what get waits on. The value is unboxed on
         * return.
         */
        volatile Integer code;

        @Override
        public void onSuccess() {
            code = 0;
        }

        @Override
        public void onError(MilatroError error) {
            code = error.getCode();
        }

        int get() {
            await(() -> code != null);
            return code;
        }
    }
}
