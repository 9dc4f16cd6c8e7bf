/*
 * Local-cache tests that need no server. Under Robolectric they write straight into the
 * ChatDatabase singleton and read back through the client's local queries. The conversation helper
 * builds rows owned by alice, with upper-cased member names and alice as the only admin. The three
 * saved rows use different created and updated times, so each query's ordering can be told apart.
 * The last tests check the attachment update with its change event, and the per-key call-message
 * queues.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatDatabase;
import unnamed.ChatMessage;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {
    /**
     * The test application context is shared by every client and by the database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Names are upper-cased so tests can tell the stored name apart from the id. Alice gets ADMIN,
     * so roles are checked to round-trip.
     */
    private static Conversation conversation(String id, String name, long created, long updated, Conversation.ChannelType channel,
                                             String oaId, String... members) {
        Conversation conversation = new Conversation();
        conversation.id = id;
        conversation.setName(name);
        conversation.localOwnerId = "alice";
        conversation.creator = "alice";
        conversation.createdAt = created;
        conversation.updatedAt = updated;
        conversation.channelType = channel;
        conversation.oaId = oaId;
        for (String member : members) {
            User user = new User(member);
            user.setName(member.toUpperCase());
            user.setRole(member.equals("alice") ? User.Role.ADMIN : User.Role.MEMBER);
            conversation.addParticipant(user);
        }
        return conversation;
    }

    private static List<String> ids(List<Conversation> conversations) {
        List<String> ids = new ArrayList<>();
        for (Conversation conversation : conversations) {
            ids.add(conversation.getId());
        }
        return ids;
    }

    @Test
    public void keepsOneDeviceIdPerContext() {
        String first = new MilatroClient(context).deviceId;
        // The id is android- followed by a lower-case UUID.
        assertTrue(first.matches("android-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // A second client on the same context gets the same id, so it is stored, not generated per
        // client.
        assertEquals(first, new MilatroClient(context).deviceId);
    }

    @Test
    public void readsSavedConversationsInEachOrder() {
        MilatroClient client = new MilatroClient(context);
        ChatDatabase db = ChatDatabase.getInstance(context);
        db.saveConversation(conversation("c-pair", "Beta", 10, 100, Conversation.ChannelType.NORMAL, "", "alice", "bob"));
        db.saveConversation(conversation("c-oa", "alpha", 20, 200, Conversation.ChannelType.FACEBOOK, "oa-1", "alice"));
        db.saveConversation(conversation("c-old", "Gamma", 5, 300, Conversation.ChannelType.ZALO, "oa-1", "alice"));

        StandInTestBase.Result<List<Conversation>> all = new StandInTestBase.Result<>();
        client.getLocalConversations("alice", all);
        // This is createdAt descending: c-oa 20, c-pair 10, c-old 5. Updated times alone would put
        // c-old first.
        assertEquals(Arrays.asList("c-oa", "c-pair", "c-old"), ids(all.get()));
        List<User> members = all.get().get(1).getParticipants();
        assertEquals(2, members.size());
        assertEquals("BOB", members.get(1).getName());
        assertEquals(User.Role.MEMBER, members.get(1).getRole());

        StandInTestBase.Result<List<Conversation>> oa = new StandInTestBase.Result<>();
        client.getLocalConversations("alice", "oa-1", oa);
        // Only the two oa-1 rows, in updatedAt descending order: c-old 300, then c-oa 200.
        assertEquals(Arrays.asList("c-old", "c-oa"), ids(oa.get()));

        StandInTestBase.Result<List<Conversation>> byChannel = new StandInTestBase.Result<>();
        client.getLocalConversationsByChannelType("alice", false,
                Arrays.asList(Conversation.ChannelType.NORMAL, Conversation.ChannelType.FACEBOOK), byChannel);
        // ZALO is not in the list, so c-old drops out.
        assertEquals(Arrays.asList("c-pair", "c-oa"), ids(byChannel.get()));
        assertEquals(Conversation.ChannelType.FACEBOOK, byChannel.get().get(1).channelType);

        StandInTestBase.Result<List<Conversation>> unknown = new StandInTestBase.Result<>();
        client.getLocalConversations("nobody", unknown);
        // -3 is reported when the owner has no saved conversations.
        assertEquals(-3, unknown.errorCode());
        StandInTestBase.Result<List<Conversation>> noUser = new StandInTestBase.Result<>();
        client.getLocalConversations(null, noUser);
        // A null owner is rejected with -1 before any lookup.
        assertEquals(-1, noUser.errorCode());
    }

    @Test
    public void findsUsersUntilCleared() {
        MilatroClient client = new MilatroClient(context);
        ChatDatabase.getInstance(context).saveConversation(conversation("c-pair", "Pair", 1, 1, Conversation.ChannelType.NORMAL, "", "alice", "bob"));
        // getUser reads names from saved participants, so BOB comes from the helper's
        // upper-casing.
        assertEquals("BOB", client.getUser("bob").getName());

        // After clearing, the same queries give the empty-owner error and no user.
        client.clearDb();
        StandInTestBase.Result<List<Conversation>> after = new StandInTestBase.Result<>();
        client.getLocalConversations("alice", after);
        assertEquals(-3, after.errorCode());
        assertNull(client.getUser("bob"));
    }

    @Test
    public void updatesAnAttachmentAndTellsTheChange() {
        MilatroClient client = new MilatroClient(context);
        ChatDatabase db = ChatDatabase.getInstance(context);
        // The row is inserted by raw SQL with only the columns the update needs, so no
        // conversation has to exist.
        db.writableDatabase.execSQL("INSERT INTO messages (message_id, user_id, file_path) VALUES ('m1', 'alice', 'old')");
        List<MilatroChange> changes = new ArrayList<>();
        // A plain ArrayList is read with no await, so the change is expected to arrive before
        // updateAttachment returns.
        client.setChangeEventListener(changes::add);

        Message message = new Message();
        message.setId("m1");
        message.setClientId("alice");
        message.setFilePath("/sdcard/photo.jpg");
        message.setFileUrl("https://example.com/photo.jpg");
        client.updateAttachment(message);

        Cursor cursor = db.readableDatabase.rawQuery("SELECT file_path, file_url FROM messages WHERE message_id = 'm1'", null);
        cursor.moveToFirst();
        assertEquals("/sdcard/photo.jpg", cursor.getString(0));
        assertEquals("https://example.com/photo.jpg", cursor.getString(1));
        cursor.close();
        assertEquals(MilatroChange.Type.UPDATE, changes.get(0).getType());
        // The event carries the same Message object that was passed in, not a copy read back from
        // the database.
        assertSame(message, changes.get(0).getObject());
    }

    @Test
    public void queuesMessagesByKeyKeepingOnlyTheLatestSdp() {
        MilatroClient client = new MilatroClient(context);
        ChatMessage[] messages = new ChatMessage[4];
        String[] types = {"sdp", "candidate", "sdp", "candidate"};
        // sdp and candidate messages are queued alternately under one key.
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new ChatMessage();
            messages[i].type = types[i];
            client.queueMessage("call-1", messages[i]);
        }
        // A later sdp replaces the earlier one, so only messages[2] is kept.
        assertSame(messages[2], client.sdpMessages.get("call-1"));
        // Candidates stay queued in arrival order, separate from the sdp.
        assertEquals(Arrays.asList(messages[1], messages[3]), new ArrayList<>(client.messageQueues.get("call-1")));
    }
}
