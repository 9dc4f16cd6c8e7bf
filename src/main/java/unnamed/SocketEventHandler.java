/*
 * Each SocketConnection gets its own handler, and it is called on that connection's thread. onOpen
 * sends AUTHEN; its reply goes to onAuthen, which marks the client connected, starts the ping
 * monitor and notifies the connection listener. Server events go to their listeners, and every
 * other kind goes to onReply, which finds the listeners stored under the request id and parses the
 * result. onClose reports the drop and, unless active was cleared, starts a new server address
 * fetch; that leads to a new handler whose reconnecting flag comes from this one's dropped.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns what one connection receives into the client's state, the replies to the listeners
 * registered under each request id, and the events.
 */
public class SocketEventHandler {
    public final MilatroClient client;
    /**
     * Cleared by disconnect() and by a refused token, so that closing does not reconnect.
     */
    public volatile boolean active = true;
    /**
     * Fixed at construction and passed to onConnectionConnected, so the listener can tell a
     * reconnect from a first connect.
     */
    private final boolean reconnecting;
    /**
     * Set only by a successful AUTHEN reply; onClose uses it to decide whether there is a
     * connection to report as lost.
     */
    private volatile boolean authenticated;
    /**
     * Set when an active connection closes; the next handler reads it through client.socket to set
     * its reconnecting flag.
     */
    private volatile boolean dropped;
    private SocketConnection connection;

    public SocketEventHandler(MilatroClient client) {
        // reconnecting comes from whatever handler client.socket holds at construction; with no
        // earlier socket it is false.
        this.client = client;
        // the connection replaces one that the server dropped
        this.reconnecting = client.socket != null && client.socket.handler.dropped;
    }

    /**
     * Authentication goes straight to the connection, not through ConnectionWorker, whose queue
     * waits for client.connected, and only this reply sets that flag.
     */
    public void onOpen(SocketConnection connection) {
        this.connection = connection;
        RequestPayload payload = new RequestPayload(RequestType.AUTHEN);
        payload.put("accessToken", client.accessToken);
        payload.put("deviceId", client.deviceId);
        connection.send(payload);
    }

    public void onClose() {
        MilatroConnectionListener listener = client.connectionListener;
        // Read once, so both listener calls below agree on whether this link was ever
        // authenticated.
        boolean wasConnected = authenticated;
        if (wasConnected) {
            client.connected = false;
        }
        // Example: an authenticated link that drops calls the listener with (client, true) and
        // fetches the addresses again; a link that never authenticated fetches again without
        // telling the listener.
        if (active) {
            dropped = true;
            if (wasConnected && listener != null) {
                listener.onConnectionDisconnected(client, true);
            }
            MilatroClient.setReconnecting(client, true);
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // client.accessToken is read when the task runs, not when it is queued.
                    MilatroClient.fetchServerAddress(client, client.accessToken);
                }
            });
        } else if (wasConnected && listener != null) {
            // A cleared handler only reports the loss, passing false since no reconnect is
            // scheduled.
            listener.onConnectionDisconnected(client, false);
        }
    }

    /**
     * A frame without service or body throws JSONException, which ends the connection in
     * SocketConnection.run.
     */
    public void onFrame(JSONObject frame) throws JSONException {
        int type = frame.getInt("service");
        JSONObject body = frame.getJSONObject("body");
        MilatroConnectionListener listener = client.connectionListener;
        switch (type) {
            case RequestType.AUTHEN:
                onAuthen(body);
                return;
            case RequestType.CUSTOM_MESSAGE_FROM_OTHER:
                if (listener != null) {
                    listener.onCustomMessage(body.getString("fromUser"), body.getJSONObject("message"));
                }
                return;
            case RequestType.CHAT_REQUEST:
                ChatRequest chatRequest = chatRequest(body);
                // Keyed by convId, so a second request for the same conversation replaces the
                // first.
                client.chatRequests.put(chatRequest.convId, chatRequest);
                if (client.liveChatListener != null) {
                    client.liveChatListener.onReceiveChatRequest(chatRequest);
                }
                return;
            case RequestType.USER_BEGIN_TYPING:
            case RequestType.USER_END_TYPING:
                if (client.userTypingListener != null) {
                    String conversationId = body.getString("convId");
                    String userId = body.getString("userId");
                    // displayName is optional and becomes an empty string when absent.
                    String displayName = body.optString("displayName");
                    if (type == RequestType.USER_BEGIN_TYPING) {
                        client.userTypingListener.onBeginTyping(conversationId, userId, displayName);
                    } else {
                        client.userTypingListener.onEndTyping(conversationId, userId, displayName);
                    }
                }
                return;
            default:
                // Every kind not handled above is treated as the reply to an earlier request.
                onReply(type, body);
        }
    }

    /**
     * r 0 is success. Any other r is an error code that is passed to the listener and ends this
     * connection without reconnecting.
     */
    private void onAuthen(JSONObject body) throws JSONException {
        MilatroConnectionListener listener = client.connectionListener;
        int r = body.getInt("r");
        if (r == 0) {
            client.userId = body.getString("userId");
            client.projectId = body.getInt("projectId");
            authenticated = true;
            client.connected = true;
            // The lock and the running check start the shared monitor only once across handlers;
            // starting a Thread twice throws IllegalThreadStateException.
            synchronized (RequestRegistry.connectionLock) {
                if (client.monitor != null && !client.monitor.running) {
                    client.monitor.start();
                }
            }
            if (listener != null) {
                listener.onConnectionConnected(client, reconnecting);
            }
        } else {
            // Clearing active before the close makes onClose report instead of reconnect, and
            // clearing alreadyConnected stops pending server address replies and errors.
            active = false;
            MilatroClient.setAlreadyConnected(client, false);
            if (listener != null) {
                listener.onConnectionError(client, new MilatroError(r, body.optString("msg")));
            }
            connection.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void onReply(int type, JSONObject body) throws JSONException {
        // A reply without requestId is looked up under 0, and a missing r counts as success.
        int requestId = body.optInt("requestId");
        // Both listeners are removed before either is called, so each is called at most once and a
        // later reply with the same id finds nothing.
        StatusListener statusListener = RequestRegistry.statusListeners.remove(requestId);
        CallbackListener callback = client.callbacks.remove(requestId);
        int r = body.optInt("r");
        // On error the body is never parsed, and both listeners get the same MilatroError.
        if (r != 0) {
            MilatroError error = new MilatroError(r, body.optString("msg"));
            if (statusListener != null) {
                statusListener.onError(error);
            }
            if (callback != null) {
                callback.onError(error);
            }
            return;
        }
        // The status listener hears of success before the body is parsed; the callback gets the
        // parsed result afterwards.
        if (statusListener != null) {
            statusListener.onSuccess();
        }
        Object result = null;
        switch (type) {
            case RequestType.CHAT_CREATE_CONVERSATION:
            case RequestType.CHAT_LOAD_CONVERSATION:
            case RequestType.CHAT_CONVERSATION_FOR_USERS:
                Conversation conversation = saveConversation(body.getJSONObject("conversation"));
                // A reply for a conversation created locally carries its localDbId, and the
                // in-memory conversation under that key takes the server id.
                Conversation created = conversation.localId == null ? null : client.conversationsByLocalId.get(conversation.localId);
                if (created != null) {
                    created.id = conversation.id;
                }
                result = conversation;
                break;
            case RequestType.CHAT_LOAD_CONVERSATIONS:
                List<Conversation> conversations = new ArrayList<>();
                JSONArray conversationsData = body.getJSONArray("conversations");
                for (int i = 0; i < conversationsData.length(); i++) {
                    conversations.add(saveConversation(conversationsData.getJSONObject(i)));
                }
                result = conversations;
                break;
            case RequestType.CHAT_UNREAD_CONVERSATION_COUNT:
                // The result is an Integer read from total.
                result = body.getInt("total");
                break;
            case RequestType.GET_USER_INFO:
                List<User> users = new ArrayList<>();
                JSONArray usersData = body.getJSONArray("users");
                for (int i = 0; i < usersData.length(); i++) {
                    User user = user(usersData.getJSONObject(i));
                    // Each user is stored in ChatDatabase before the list reaches the callback.
                    ChatDatabase.getInstance(client.context).saveUser(user);
                    users.add(user);
                }
                result = users;
                break;
            case RequestType.CHAT_REQUEST_LOAD:
                List<ChatRequest> chatRequests = new ArrayList<>();
                JSONArray chatRequestsData = body.getJSONArray("chatRequests");
                for (int i = 0; i < chatRequestsData.length(); i++) {
                    chatRequests.add(chatRequest(chatRequestsData.getJSONObject(i)));
                }
                result = chatRequests;
                break;
            // Kinds with nothing to parse, such as REVOKE_MESSAGES or BLOCK, call back with a null
            // result.
            default:
                break;
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Saves the conversation for the connected user and tells the change listener.
     */
    private Conversation saveConversation(JSONObject data) throws JSONException {
        Conversation conversation = new Conversation();
        conversation.id = data.getString("id");
        // The null default keeps localId null when the key is missing, and the caller's lookup
        // depends on that.
        conversation.localId = data.optString("localDbId", null);
        // Owned by the userId that the AUTHEN reply stored.
        conversation.localOwnerId = client.userId;
        conversation.setName(data.optString("name"));
        conversation.group = data.optBoolean("isGroup");
        conversation.distinct = data.optBoolean("distinct");
        conversation.creator = data.optString("creator");
        conversation.createdAt = data.optLong("created");
        conversation.updatedAt = data.optLong("updated");
        conversation.totalUnread = data.optInt("totalUnread");
        conversation.oaId = data.optString("oaId");
        conversation.customData = data.optString("customData", null);
        conversation.channelType = Conversation.ChannelType.getType(data.optInt("channelType"));
        conversation.ended = data.optBoolean("ended");
        // Only an explicit deleted true gives DELETED; a missing flag reads as false and gives
        // NORMAL.
        conversation.state = data.optBoolean("deleted") ? Conversation.State.DELETED : Conversation.State.NORMAL;
        conversation.participants = new ArrayList<>();
        // participants is required; a reply without it throws before anything is saved.
        JSONArray participants = data.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            conversation.participants.add(user(participants.getJSONObject(i)));
        }
        // A true result means a new row, reported as INSERT; false is reported as UPDATE.
        boolean inserted = ChatDatabase.getInstance(client.context).saveConversation(conversation);
        if (client.changeEventListener != null) {
            MilatroChange.Type change = inserted ? MilatroChange.Type.INSERT : MilatroChange.Type.UPDATE;
            client.changeEventListener.onChangeEvent(new MilatroChange(change, conversation));
        }
        return conversation;
    }

    /**
     * Every optional field stays null when its key is missing, except userId, which becomes an
     * empty string.
     */
    private static User user(JSONObject data) {
        User user = new User(data.optString("userId"));
        user.setName(data.optString("display_name", null));
        user.setAvatarUrl(data.optString("avatar_url", null));
        user.setEmail(data.optString("email", null));
        user.setPhone(data.optString("phone", null));
        user.setLocation(data.optString("location", null));
        user.setBrowser(data.optString("browser", null));
        user.setPlatform(data.optString("platform", null));
        user.setDevice(data.optString("device", null));
        user.setIpAddress(data.optString("ipaddress", null));
        user.setHostName(data.optString("hostname", null));
        user.setUserAgent(data.optString("useragent", null));
        // role is set only when the key is present, so an absent role keeps whatever the User
        // constructor chose.
        if (data.has("role")) {
            user.setRole(User.Role.getRole(data.optString("role")));
        }
        return user;
    }

    /**
     * convId is required; customerId and customerName default to empty strings.
     */
    private static ChatRequest chatRequest(JSONObject data) throws JSONException {
        ChatRequest chatRequest = new ChatRequest();
        chatRequest.convId = data.getString("convId");
        chatRequest.customerId = data.optString("customerId");
        chatRequest.customerName = data.optString("customerName");
        return chatRequest;
    }
}
