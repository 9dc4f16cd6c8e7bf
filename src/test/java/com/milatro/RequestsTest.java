package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.ChatStore;

public class RequestsTest extends StandInTestBase {

    @Test
    public void updatesTheGivenUserFieldsOnly() {
        MilatroClient alice = connect("alice");
        Status updated = new Status();
        // The blank and null arguments leave the stored email and avatar as they were, and only
        // name and phone change.
        alice.updateUser("Alice B", "", null, "0199", updated);
        assertEquals(0, updated.get());

        Result<List<User>> info = new Result<>();
        alice.getUserInfo(Arrays.asList("alice", "bob"), info);
        User user = info.get().get(0);
        assertEquals("Alice B", user.getName());
        assertEquals("0199", user.getPhone());
        assertEquals("alice@example.com", user.getEmail());
        assertEquals("https://example.com/alice.png", user.getAvatarUrl());
        assertEquals("Bob", info.get().get(1).getName());
        // The local user cache is updated too, not only the server.
        assertEquals("0199", alice.getUser("alice").getPhone());

        Result<List<User>> none = new Result<>();
        alice.getUserInfo(new ArrayList<>(), none);
        // An empty id list is refused locally with -2.
        assertEquals(-2, none.errorCode());
    }

    @Test
    public void registersAndUnregistersPushTokens() {
        MilatroClient alice = connect("alice");
        String packageName = context().getPackageName();
        // This is the store's live map, so the assertions below see the server's changes directly.
        Map<String, String> tokens = server.store.account(1, "alice").pushTokens;
        // The entry is planted so the delete-others call has a token from another package to
        // remove.
        tokens.put("com.example.other", "old");

        Status registered = new Status();
        alice.registerPushToken("token-1", registered);
        assertEquals(0, registered.get());
        assertEquals("token-1", tokens.get(packageName));

        Status replaced = new Status();
        // Tokens of the listed packages are removed and the new one is stored under this app's
        // package, leaving exactly one entry.
        alice.registerPushTokenAndDeleteOthers("token-2", Arrays.asList("com.example.other", packageName), replaced);
        assertEquals(0, replaced.get());
        assertEquals(Collections.singletonMap(packageName, "token-2"), tokens);

        Status unregistered = new Status();
        alice.unregisterPushToken("token-2", unregistered);
        assertEquals(0, unregistered.get());
        assertTrue(tokens.isEmpty());

        Status empty = new Status();
        // A blank token and an unconnected client are both refused with -1. The map stays empty,
        // so neither request reached the server.
        alice.registerPushToken(" ", empty);
        assertEquals(-1, empty.get());
        Status notConnected = new Status();
        new MilatroClient(context()).registerPushToken("token-3", notConnected);
        assertEquals(-1, notConnected.get());
        assertTrue(tokens.isEmpty());
    }

    @Test
    public void sendsCustomMessagesUntilBlocked() throws Exception {
        Events aliceEvents = new Events();
        MilatroClient alice = connect(standin.StandInServer.token(1, "alice"), aliceEvents);
        MilatroClient bob = connect("bob");

        Status sent = new Status();
        bob.sendCustomMessage("alice", new JSONObject().put("text", "hi"), sent);
        assertEquals(0, sent.get());
        await(() -> aliceEvents.messages.size() == 1);
        assertEquals("hi", aliceEvents.messages.get(0).getString("text"));
        // Index 1, because index 0 holds alice's connected entry.
        assertEquals("message from bob", aliceEvents.log.get(1));

        Status blocked = new Status();
        alice.blockUser("bob", blocked);
        assertEquals(0, blocked.get());
        Status refused = new Status();
        bob.sendCustomMessage("alice", new JSONObject().put("text", "again"), refused);
        // Code 4 is what the server returns once alice has blocked bob.
        assertEquals(4, refused.get());
    }

    @Test
    public void changesAnAttributeAndPreventsAddingToAGroup() {
        MilatroClient alice = connect("alice");
        Status changed = new Status();
        alice.changeAttribute("mood", "busy", changed);
        assertEquals(0, changed.get());
        assertEquals("busy", server.store.account(1, "alice").attributes.get("mood"));

        Status prevented = new Status();
        alice.preventAddingToGroup("seed-team", prevented);
        assertEquals(0, prevented.get());
        assertTrue(server.store.account(1, "alice").noAddingToGroups.contains("seed-team"));
        Status unknown = new Status();
        alice.preventAddingToGroup("no-such-conversation", unknown);
        assertEquals(3, unknown.get());
    }

    @Test
    public void deletesAndRevokesMessages() {
        MilatroClient alice = connect("alice");
        Map<String, ChatStore.Message> messages = server.store.conversations.get("seed-pair").messages;

        Status deleted = new Status();
        alice.deleteMessages("seed-pair", new JSONArray().put("m1"), deleted);
        assertEquals(0, deleted.get());
        // Delete hides the message only for alice by adding her to deletedFor.
        assertTrue(messages.get("m1").deletedFor.contains("alice"));

        Status revoked = new Status();
        alice.revokeMessages("seed-pair", new JSONArray().put("m2"), true, revoked);
        assertEquals(0, revoked.get());
        // Revoke marks the message itself.
        assertTrue(messages.get("m2").revoked);

        Status unknownDelete = new Status();
        alice.deleteMessages("seed-pair", new JSONArray().put("m9"), unknownDelete);
        assertEquals(3, unknownDelete.get());
        Status unknownRevoke = new Status();
        // One unknown id among known ones fails the whole request with 3.
        alice.revokeMessages("seed-pair", new JSONArray().put("m1").put("m9"), false, unknownRevoke);
        assertEquals(3, unknownRevoke.get());
        Status empty = new Status();
        alice.revokeMessages("seed-pair", new JSONArray(), false, empty);
        // An empty id array is refused with -1 before sending.
        assertEquals(-1, empty.get());
    }

    @Test
    public void joinsAnOaConversation() {
        MilatroClient alice = connect("alice");
        Status joined = new Status();
        alice.joinOaConversation("seed-oa-help", joined);
        assertEquals(0, joined.get());

        Result<List<Conversation>> loaded = new Result<>();
        alice.getLastConversations(10, "oa-1", loaded);
        assertEquals("seed-oa-help", loaded.get().get(0).getId());
        // After joining, seed-oa-help is the newest oa-1 conversation, alongside seed-oa-news.
        assertEquals(2, loaded.get().size());
    }
}
