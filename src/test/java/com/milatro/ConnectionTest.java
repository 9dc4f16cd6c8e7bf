package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import standin.StandInServer;

public class ConnectionTest extends StandInTestBase {

    @Test
    public void connectsThroughTheFirstHost() {
        Events events = new Events();
        MilatroClient client = connect(StandInServer.token(7, "alice"), events);
        assertEquals(Arrays.asList("connected false"), events.log);
        assertTrue(client.isConnected());
        assertEquals("alice", client.getUserId());
        assertEquals(7, client.getProjectId());
    }

    @Test
    public void connectsThroughTheAddressTheApiGives() {
        new MilatroClient(context()).setHost(new ArrayList<>());
        MilatroClient client = connect("bob");
        assertTrue(client.isConnected());
        assertEquals("bob", client.getUserId());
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
        server.dropConnections(1, "alice");
        await(() -> events.log.size() == 3);
        assertEquals(Arrays.asList("connected false", "disconnected true", "connected true"), events.log);
        assertTrue(client.isConnected());
    }

    @Test
    public void disconnectsAndConnectsAgain() {
        Events events = new Events();
        MilatroClient client = connect(StandInServer.token(1, "alice"), events);
        client.disconnect();
        await(() -> events.log.size() == 2);
        assertEquals("disconnected false", events.log.get(1));
        assertFalse(client.isConnected());

        client.connect(StandInServer.token(1, "alice"));
        await(() -> events.log.size() == 3);
        assertEquals("connected false", events.log.get(2));
        assertTrue(client.isConnected());
    }
}
