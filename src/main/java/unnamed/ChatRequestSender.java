/*
 * Builds one request per server call: each method creates a RequestPayload of its RequestType,
 * puts the caller's request id and arguments into the body under the server's key names, and
 * passes it to send. The request id is what SocketEventHandler.onReply later uses to find the
 * listeners waiting for the reply. send forwards to the client's sender only while that field is
 * non-null, so a call made after disconnect is dropped without any error or callback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;

import java.util.List;

import org.json.JSONArray;

/**
 * Builds the requests that MilatroClient does not build itself and hands them to the client's
 * sender. After disconnect() the sender is null, and then nothing is sent.
 */
public final class ChatRequestSender {

    /**
     * The flags are fixed: deviceType 2, production and voip true, deleteOthers false. Only the
     * token, package name and request id change from call to call.
     */
    public static void registerPushToken(MilatroClient client, String token, String packageName, int requestId) {
        RequestPayload payload = new RequestPayload(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
        payload.put("requestId", requestId);
        payload.put("deviceType", 2);
        payload.put("production", true);
        payload.put("voip", true);
        payload.put("packageName", packageName);
        payload.put("deviceToken", token);
        payload.put("deleteOthers", false);
        send(client, payload);
    }

    /**
     * Unregistering also names the owner through userId and projectId, which the caller supplies;
     * a successful AUTHEN reply stores both on the client.
     */
    public static void unregisterPushToken(MilatroClient client, String token, String packageName, String userId, int projectId, int requestId) {
        RequestPayload payload = new RequestPayload(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER);
        payload.put("requestId", requestId);
        payload.put("packageName", packageName);
        payload.put("deviceToken", token);
        payload.put("userId", userId);
        payload.put("projectId", projectId);
        send(client, payload);
    }

    /**
     * revokeAll 1 revokes the messages for every member, 0 only for the caller.
     */
    public static void revokeMessages(MilatroClient client, int requestId, String conversationId, JSONArray messageIds, int revokeAll) {
        RequestPayload payload = new RequestPayload(RequestType.REVOKE_MESSAGES);
        payload.put("requestId", requestId);
        payload.put("convId", conversationId);
        payload.put("messageIds", messageIds);
        payload.put("revokeAll", revokeAll);
        send(client, payload);
    }

    /**
     * The caller's conversations last updated after start and before end, newest first, at most
     * count. A null oaId, channelTypes or chatStatus does not filter.
     */
    public static void loadConversations(int requestId, MilatroClient client, long start, long end, int count, boolean deleted, boolean unread,
                                         String oaId, List<Conversation.ChannelType> channelTypes, List<Integer> chatStatus) {
        RequestPayload payload = new RequestPayload(RequestType.CHAT_LOAD_CONVERSATIONS);
        payload.put("requestId", requestId);
        payload.put("start", start);
        payload.put("end", end);
        payload.put("count", count);
        payload.put("isDeleted", deleted);
        payload.put("isUnread", unread);
        // A null oaId leaves the key out of the body, because org.json's put removes a key whose
        // value is null.
        payload.put("oaId", oaId);
        // Channel types go out as their getValue() numbers in list order. An empty list still
        // sends an empty array, while null omits the key.
        if (channelTypes != null) {
            JSONArray types = new JSONArray();
            for (Conversation.ChannelType type : channelTypes) {
                types.put(type.getValue());
            }
            payload.put("channelTypes", types);
        }
        // The status integers are copied into the array as they are.
        if (chatStatus != null) {
            payload.put("chatStatus", new JSONArray(chatStatus));
        }
        send(client, payload);
    }

    public static void loadConversation(int requestId, MilatroClient client, String conversationId) {
        RequestPayload payload = new RequestPayload(RequestType.CHAT_LOAD_CONVERSATION);
        payload.put("requestId", requestId);
        payload.put("convId", conversationId);
        send(client, payload);
    }

    /**
     * Blocks a user when userId is given, or adding the caller to a group when conversationId is.
     */
    public static void block(MilatroClient client, int requestId, String userId, String conversationId) {
        // Both ids are put even when one is null, and a null one drops out of the body, so the
        // server sees only the id that was given.
        RequestPayload payload = new RequestPayload(RequestType.BLOCK);
        payload.put("requestId", requestId);
        payload.put("userId", userId);
        payload.put("convId", conversationId);
        send(client, payload);
    }

    /**
     * With no sender the payload is discarded, so no reply ever arrives for its request id.
     */
    private static void send(MilatroClient client, RequestPayload payload) {
        if (client.sender != null) {
            client.sender.send(payload);
        }
    }
}
