/*
 * Runs one full session of the client library against a StandInServer under Robolectric: two
 * clients connect, one creates a conversation with the other, loads conversations from the server
 * and from the local cache, then receives a custom message. Each asynchronous step has its own
 * CountDownLatch, and run waits on it before starting the next step, so the steps happen strictly
 * in order. print turns any conversation callback into console output plus a countdown. connect
 * builds a client whose listener counts down the shared connected and received latches.
 */
package com.milatro;

import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The library as an app uses it, against the stand-in server, under Robolectric's Android:
 * mvn -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    /**
     * Prints the callback's result, or its error, and counts down.
     */
    private static <T> CallbackListener<T> print(String what, CountDownLatch done) {
        // onSuccess and onError each count down once, so a latch of one is released however the
        // request ends.
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                // A List result, as from the two loads, prints only the conversation ids. A single
                // Conversation, as from createConversation, prints its id and its members' user
                // ids.
                if (result instanceof List) {
                    List<String> ids = new ArrayList<>();
                    for (Object conversation : (List<?>) result) {
                        ids.add(((Conversation) conversation).getId());
                    }
                    System.out.println(what + ": " + ids);
                } else {
                    Conversation conversation = (Conversation) result;
                    List<String> members = new ArrayList<>();
                    for (User user : conversation.getParticipants()) {
                        members.add(user.getUserId());
                    }
                    System.out.println(what + ": " + conversation.getId() + " with " + members);
                }
                done.countDown();
            }

            @Override
            public void onError(MilatroError error) {
                System.out.println(what + " failed: " + error.getCode() + " " + error.getMessage());
                done.countDown();
            }
        };
    }

    /**
     * Both clients share the two latches. connected starts at two, so await in run returns only
     * after both onConnectionConnected calls. received starts at one, so the first custom message
     * either client gets releases it.
     */
    private static MilatroClient connect(StandInServer server, String userId, CountDownLatch connected, CountDownLatch received) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setHost(Collections.singletonList(new SocketAddress("127.0.0.1", server.chatPort(), "127.0.0.1")));
        // The listener is set before connect is called, so it is in place when connect starts.
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
                System.out.println("connected: " + client.getUserId());
                connected.countDown();
            }

            @Override
            public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
                System.out.println("disconnected: " + client.getUserId());
            }

            @Override
            public void onConnectionError(MilatroClient client, MilatroError error) {
                System.out.println("connection error: " + error.getMessage());
            }

            @Override
            public void onCustomMessage(String fromUserId, JSONObject message) {
                System.out.println("custom message from " + fromUserId + ": " + message);
                received.countDown();
            }
        });
        client.connect(StandInServer.token(1, userId));
        return client;
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Waits at most 20 seconds, and a timeout throws so the test fails instead of hanging. A
        // countdown that already happened makes await return at once.
        if (!latch.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no answer");
        }
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start("stubs/standin-data.json");
        CountDownLatch connected = new CountDownLatch(2);
        CountDownLatch received = new CountDownLatch(1);
        MilatroClient alice = connect(server, "alice", connected, received);
        MilatroClient bob = connect(server, "bob", connected, received);
        await(connected);

        CountDownLatch created = new CountDownLatch(1);
        // A modifiable ArrayList copy, unlike Collections.singletonList on its own, which rejects
        // changes.
        List<User> members = new ArrayList<>(Collections.singletonList(new User("bob")));
        alice.createConversation(members, print("created", created));
        await(created);

        CountDownLatch loaded = new CountDownLatch(1);
        alice.getLastConversations(10, print("loaded", loaded));
        await(loaded);

        CountDownLatch cached = new CountDownLatch(1);
        // Passes alice's user id, the owner id that cached conversations carry in localOwnerId.
        alice.getLocalConversations("alice", print("cached", cached));
        await(cached);

        // No listener is given for the send. Arrival shows up through onCustomMessage, which
        // counts down received.
        bob.sendCustomMessage("alice", new JSONObject().put("text", "hello from bob"), null);
        await(received);

        alice.disconnect();
        bob.disconnect();
        // No latch waits for the disconnects, so a fixed half-second pause comes before the server
        // stops.
        Thread.sleep(500);
        server.stop();
    }
}
