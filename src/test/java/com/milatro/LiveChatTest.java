/*
 * Live-chat tests covering the chat-profile, token and ticket calls, the visitor-to-agent chat
 * request path, and the typing relay. The first and third tests use an unconnected client, because
 * those calls work over HTTP with only a key. The visitor flow chains the calls: an agent fetches
 * a token, a second client connects with it as a visitor, the visitor opens a live chat, and the
 * agent's listener and chatRequests map receive the request. Reply parsing is also checked by
 * passing hand-written JSON straight to the response listeners.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.UserTypingEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.RequestPayload;
import unnamed.RequestType;

public class LiveChatTest extends StandInTestBase {

    @Test
    public void getsTheChatProfileOfAKey() {
        // Never connected: getChatProfile needs only the key.
        MilatroClient client = new MilatroClient(context());
        Result<ChatProfile> profile = new Result<>();
        client.getChatProfile("key-1", profile);
        assertEquals("profile-1", profile.get().id);
        assertEquals(1, profile.get().projectId);
        assertTrue(profile.get().autoCreateTicket);
        assertTrue(profile.get().zaloAsLiveChat);
        assertEquals(3, profile.get().agentMaxServe);
        // queues.get(1) is the second queue in the seed data for key-1.
        assertEquals("Support", profile.get().queues.get(1).name);

        Result<ChatProfile> unknown = new Result<>();
        client.getChatProfile("key-9", unknown);
        assertEquals(3, unknown.errorCode());
        assertEquals("Chat profile not found", unknown.error.getMessage());
    }

    @Test
    public void aVisitorsLiveChatReachesTheAgents() {
        MilatroClient agent = connect("agent");
        List<ChatRequest> heard = Collections.synchronizedList(new ArrayList<>());
        agent.setLiveChatEventListener(heard::add);

        Result<String> token = new Result<>();
        agent.getLiveChatToken("key-1", "Visitor", "visitor@example.com", token);
        // The token from the agent's request is used to sign in a separate client, which the store
        // then marks as a visitor account.
        MilatroClient visitor = connect(token.get(), new Events());
        assertTrue(visitor.isConnected());
        assertTrue(server.store.account(1, visitor.getUserId()).visitor);

        Result<Conversation> chat = new Result<>();
        visitor.createLiveChat("Help", "{\"page\":\"pricing\"}", chat);
        assertEquals(Conversation.ChannelType.LIVECHAT, chat.get().channelType);
        // The custom data string is stored and returned as is, not parsed.
        assertEquals("{\"page\":\"pricing\"}", chat.get().getCustomData());
        // The agent hears about the chat asynchronously, so the test waits for the listener.
        await(() -> heard.size() == 1);
        assertEquals(chat.get().getId(), heard.get(0).convId);
        assertEquals("Visitor", heard.get(0).customerName);
        // The agent's chatRequests map is keyed by conversation id and records which visitor
        // asked.
        assertEquals(visitor.getUserId(), agent.chatRequests.get(chat.get().getId()).customerId);

        Result<List<ChatRequest>> pending = new Result<>();
        agent.getChatRequests(pending);
        assertEquals(chat.get().getId(), pending.get().get(0).convId);

        Result<String> refused = new Result<>();
        agent.getLiveChatToken("key-9", "Visitor", "visitor@example.com", refused);
        assertEquals(3, refused.errorCode());
    }

    @Test
    public void createsTickets() throws Exception {
        MilatroClient client = new MilatroClient(context());
        Status withoutPhone = new Status();
        // The note contains & and =, and the assertion below checks it reaches the store
        // unchanged.
        client.createLiveChatTicket("key-1", "Visitor", "visitor@example.com", "Call me & ask=Ann", withoutPhone);
        assertEquals(0, withoutPhone.get());
        Status withPhone = new Status();
        // The overload with a phone number takes it before the note. The four-field call above
        // stores an empty phone.
        client.createLiveChatTicket("key-1", "Visitor", "visitor@example.com", "0123", "Mail-me", withPhone);
        assertEquals(0, withPhone.get());
        JSONObject first = server.store.tickets.get(0);
        assertEquals("Call me & ask=Ann", first.getString("note"));
        assertEquals("", first.getString("phone"));
        assertEquals("0123", server.store.tickets.get(1).getString("phone"));

        Status unknown = new Status();
        client.createLiveChatTicket("key-9", "Visitor", "visitor@example.com", "Call-me", unknown);
        assertEquals(3, unknown.get());
        // The refused key adds no ticket, so the count stays at the two made above.
        assertEquals(2, server.store.tickets.size());
    }

    @Test
    public void reportsARepliesMissingField() throws Exception {
        Result<ChatProfile> profile = new Result<>();
        // r is 0, but the profile lacks the fields the listener reads, so it reports -1 instead of
        // success.
        new ChatProfileResponseListener(profile).onResponse(new JSONObject("{\"r\":0,\"chatProfile\":{\"id\":\"p\"},\"queues\":[]}"));
        assertEquals(-1, profile.errorCode());
        Result<String> token = new Result<>();
        // Success code with no token field also yields -1.
        new LiveChatTokenResponseListener(token).onResponse(new JSONObject("{\"r\":0}"));
        assertEquals(-1, token.errorCode());
        Status ticket = new Status();
        // An empty reply with no r at all is treated the same way.
        new LiveChatTicketResponseListener(ticket).onResponse(new JSONObject("{}"));
        assertEquals(-1, ticket.get());
    }

    @Test
    public void relaysTypingToTheOtherMembers() {
        MilatroClient alice = connect("alice");
        MilatroClient carol = connect("carol");
        List<String> typing = Collections.synchronizedList(new ArrayList<>());
        // The anonymous listener records the display name only on begin, so the end entry has
        // three parts.
        carol.setUserTypingEventListener(new UserTypingEventListener() {
            @Override
            public void onBeginTyping(String conversationId, String userId, String displayName) {
                typing.add("begin " + conversationId + " " + userId + " " + displayName);
            }

            @Override
            public void onEndTyping(String conversationId, String userId, String displayName) {
                typing.add("end " + conversationId + " " + userId);
            }
        });
        // Raw payloads go through alice's sender in begin-then-end order, and carol is expected to
        // see them in that order.
        for (int type : new int[]{RequestType.USER_BEGIN_TYPING, RequestType.USER_END_TYPING}) {
            RequestPayload payload = new RequestPayload(type);
            payload.put("convId", "seed-team");
            alice.sender.send(payload);
        }
        await(() -> typing.size() == 2);
        // Alice is the display name the server attaches to alice's id.
        assertEquals("begin seed-team alice Alice", typing.get(0));
        assertEquals("end seed-team alice", typing.get(1));
    }
}
