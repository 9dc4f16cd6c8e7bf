package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.milatro.common.SocketAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.StandInServer;
import unnamed.ConnectionMonitor;

public class ConnectionTest extends StandInTestBase {

    @Test
    public void connectsThroughTheFirstHost() {
        Events events = new Events();
        MilatroClient client = connect(StandInServer.token(7, "alice"), events);
        // The false flag marks a first connection, not a reconnect.
        assertEquals(Arrays.asList("connected false"), events.log);
        assertTrue(client.isConnected());
        assertEquals("alice", client.getUserId());
        assertEquals(7, client.getProjectId());
    }

    @Test
    public void connectsThroughTheAddressTheApiGives() {
        // The host list is set to empty on a throwaway client, and the client made next still
        // connects, so the setting is not tied to one instance. With no host to try, the address
        // has to come from the HTTP API.
        new MilatroClient(context()).setHost(new ArrayList<>());
        MilatroClient client = connect("bob");
        assertTrue(client.isConnected());
        assertEquals("bob", client.getUserId());
    }

    @Test
    public void asksTheApiAgainUntilItAnswers() {
        MilatroClient client = client();
        client.setHost(new ArrayList<>());
        // No host is set and this path fails, so every lookup fails and the client keeps retrying.
        client.setBaseAPIUrl(server.httpUrl() + "/missing");
        // The count is taken before connecting, so threads left by other clients cancel out and
        // only this client's new queue is measured.
        long volleyThreads = volleyThreads();
        client.connect(StandInServer.token(1, "bob"));
        // The reconnecting flag shows that at least one lookup has failed before the URL is
        // corrected below.
        await(() -> client.reconnecting);
        // Only the URL changes here; the same client keeps retrying and picks up the new one on a
        // later try.
        client.setBaseAPIUrl(server.httpUrl());
        await(() -> client.isConnected());
        assertEquals("bob", client.getUserId());
        // Every try goes through the client's one request queue and its four network threads.
        assertEquals(volleyThreads + 4, volleyThreads());
    }

    /**
     * NetworkDispatcher threads belong to Volley request queues, so their number shows how many
     * queues are running.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void reportsARefusedToken() {
        Events events = new Events();
        MilatroClient client = connect("not a token", events);
        assertEquals(1, events.errors.get(0).getCode());
        assertFalse(client.isConnected());
        assertTrue(events.log.isEmpty());
    }

    @Test
    public void reconnectsAfterTheServerDropsTheLink() {
        Events events = new Events();
        MilatroClient client = connect(StandInServer.token(1, "alice"), events);
        // After the server drops the link, the client logs a disconnect and a connect that both
        // carry the reconnecting flag, so three entries appear in all.
        server.dropConnections(1, "alice");
        await(() -> events.log.size() == 3);
        assertEquals(Arrays.asList("connected false", "disconnected true", "connected true"), events.log);
        assertTrue(client.isConnected());
    }

    @Test
    public void reconnectsWhenTheServerStopsAnswering() {
        // The ping and timeout are shortened so a silent server is noticed quickly enough for
        // await's 20-second deadline.
        ConnectionMonitor.pingInterval = 100;
        ConnectionMonitor.timeout = 500;
        try {
            Events events = new Events();
            connect(StandInServer.token(1, "alice"), events);
            server.silence(1, "alice");
            await(() -> events.log.size() == 3);
            assertEquals(Arrays.asList("connected false", "disconnected true", "connected true"), events.log);
        } finally {
            ConnectionMonitor.pingInterval = 10000;
            ConnectionMonitor.timeout = 30000;
        }
    }

    @Test
    public void refusesAnUnacceptedCertificate() {
        MilatroClient client = client();
        // The only host differs from the base setup by its empty third field. The broken API URL
        // below leaves no other address to fall back on.
        client.setHost(Collections.singletonList(new SocketAddress("127.0.0.1", server.chatPort(), "")));
        client.setBaseAPIUrl(server.httpUrl() + "/missing");
        client.connect(StandInServer.token(1, "alice"));
        // Reaching the reconnecting state proves the attempt failed, and isConnected confirms that
        // no link was kept.
        await(() -> client.reconnecting);
        assertFalse(client.isConnected());
    }

    @Test
    public void disconnectsAndConnectsAgain() {
        Events events = new Events();
        MilatroClient client = connect(StandInServer.token(1, "alice"), events);
        client.disconnect();
        await(() -> events.log.size() == 2);
        // An explicit disconnect reports false, unlike the server-side drops above, because no
        // reconnect follows it.
        assertEquals("disconnected false", events.log.get(1));
        assertFalse(client.isConnected());

        client.connect(StandInServer.token(1, "alice"));
        await(() -> events.log.size() == 3);
        // Connecting again after disconnect is a fresh connection, so it logs false and not true.
        assertEquals("connected false", events.log.get(2));
        assertTrue(client.isConnected());
    }
}
