package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

public class ConversationsTest extends StandInTestBase {

    /**
     * get blocks until the callback fires. If the call failed, the value is null and the loop
     * throws.
     */
    private static List<String> ids(Result<List<Conversation>> result) {
        List<String> ids = new ArrayList<>();
        for (Conversation conversation : result.get()) {
            ids.add(conversation.getId());
        }
        return ids;
    }

    /**
     * Builds User objects from bare ids, with no names or roles, as the create call expects.
     */
    private static List<User> users(String... userIds) {
        List<User> users = new ArrayList<>();
        for (String userId : userIds) {
            users.add(new User(userId));
        }
        return users;
    }

    @Test
    public void createsADistinctConversationOnceAndCachesIt() {
        MilatroClient alice = connect("alice");
        // The list is synchronized because change events may be added outside the test thread.
        List<MilatroChange> changes = Collections.synchronizedList(new ArrayList<>());
        alice.setChangeEventListener(changes::add);
        ConversationOptions options = new ConversationOptions();
        options.setName("Trio");
        options.setGroup(true);
        options.setDistinct(true);

        Result<Conversation> created = new Result<>();
        alice.createConversation(users("bob", "carol"), options, created);
        Conversation conversation = created.get();
        assertNotNull(conversation.getId());
        // Three participants: the creator alice plus the two users passed in.
        assertEquals(3, conversation.getParticipants().size());
        // The created conversation is also held in the client's map keyed by local id.
        assertEquals(conversation.getId(), alice.conversationsByLocalId.get(conversation.getLocalId()).getId());
        assertEquals(MilatroChange.Type.INSERT, changes.get(0).getType());

        Result<Conversation> again = new Result<>();
        // Same members in a different order with distinct set: the server returns the existing
        // conversation, and the client reports an UPDATE instead of a second INSERT.
        alice.createConversation(users("carol", "bob"), options, again);
        assertEquals(conversation.getId(), again.get().getId());
        assertEquals(MilatroChange.Type.UPDATE, changes.get(1).getType());

        Result<List<Conversation>> cached = new Result<>();
        alice.getLocalConversations("alice", cached);
        assertEquals(Arrays.asList(conversation.getId()), ids(cached));
        // Carol's display name was cached from the participant data that came back with the
        // conversation.
        assertEquals("Carol", alice.getUser("carol").getName());
    }

    @Test
    public void loadsWhatEachFilterLets() {
        MilatroClient alice = connect("alice");
        Result<List<Conversation>> last = new Result<>();
        alice.getLastConversations(2, last);
        // Only two are asked for, and seed-deleted is skipped without the flag, so the two newest
        // remaining ones come back.
        assertEquals(Arrays.asList("seed-oa-news", "seed-team"), ids(last));

        Result<List<Conversation>> withDeleted = new Result<>();
        alice.getLastConversations(10, true, withDeleted);
        assertEquals(Arrays.asList("seed-oa-news", "seed-deleted", "seed-team", "seed-pair"), ids(withDeleted));

        Result<List<Conversation>> after = new Result<>();
        alice.getConversationsAfter(1500, 10, after);
        // seed-oa-news appears after 1500 but not before 2500, so its time is at least 2500.
        // seed-pair appears only before 2500, so its time is at most 1500. seed-team appears in
        // both, so it falls between. seed-deleted appears in neither because deleted conversations
        // are left out.
        assertEquals(Arrays.asList("seed-oa-news", "seed-team"), ids(after));

        Result<List<Conversation>> before = new Result<>();
        alice.getConversationsBefore(2500, 10, before);
        assertEquals(Arrays.asList("seed-team", "seed-pair"), ids(before));

        Result<List<Conversation>> unread = new Result<>();
        alice.getLastUnreadConversations(10, unread);
        assertEquals(Arrays.asList("seed-oa-news", "seed-pair"), ids(unread));

        Result<List<Conversation>> oa = new Result<>();
        // The oa-1 argument narrows the unread list to that official account's conversations.
        alice.getUnreadConversationsBefore(5000, 10, "oa-1", oa);
        assertEquals(Arrays.asList("seed-oa-news"), ids(oa));

        ConversationFilter filter = new ConversationFilter();
        filter.setChannelTypes(Arrays.asList(Conversation.ChannelType.FACEBOOK));
        Result<List<Conversation>> facebook = new Result<>();
        // Time 0 lets every conversation through, so only the channel-type filter narrows the
        // result.
        alice.getConversationsAfter(0, 10, filter, facebook);
        assertEquals(Arrays.asList("seed-team"), ids(facebook));
        assertEquals(Conversation.ChannelType.FACEBOOK, facebook.get().get(0).channelType);
    }

    @Test
    public void getsOneConversationFromTheServerOrTheCache() {
        MilatroClient alice = connect("alice");
        Result<Conversation> fromServer = new Result<>();
        alice.getConversation("seed-team", fromServer);
        assertEquals("Team", fromServer.get().getName());
        // Index 1 is the second participant, which the seed data gives the ADMIN role.
        assertEquals(User.Role.ADMIN, fromServer.get().getParticipants().get(1).getRole());
        assertNotNull(alice.getUser("carol"));

        Result<Conversation> fromCache = new Result<>();
        alice.getConversation("seed-team", fromCache);
        // A positive dbId shows the second answer came from the local database that the first call
        // filled.
        assertTrue(fromCache.get().dbId > 0);

        Result<Conversation> pair = new Result<>();
        alice.getConversationByUserId("bob", pair);
        assertEquals("seed-pair", pair.get().getId());

        Result<Conversation> unknown = new Result<>();
        alice.getConversationFromServer("seed-oa-help", unknown);
        // Code 3 comes from the server. Alice has not joined seed-oa-help, which RequestsTest only
        // does by calling joinOaConversation.
        assertEquals(3, unknown.errorCode());
    }

    @Test
    public void sumsTheUnreadCountsOnceSignedIn() {
        MilatroClient alice = client();
        // There is no await between connect and getTotalUnread, so the request is expected to be
        // answered once sign-in completes rather than failing at once.
        alice.connect(StandInServer.token(1, "alice"));
        Result<Integer> total = new Result<>();
        alice.getTotalUnread(total);
        assertEquals(Integer.valueOf(5), total.get());
    }

    @Test
    public void refusesToCreateBeforeConnecting() {
        Result<Conversation> created = new Result<>();
        new MilatroClient(context()).createConversation(users("bob"), created);
        // -1 is reported on a client that never connected, before any request is sent.
        assertEquals(-1, created.errorCode());
    }
}
