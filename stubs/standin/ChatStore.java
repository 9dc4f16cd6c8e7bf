// Part of the stand-in chat server (see StandInServer): its users, conversations, messages, chat
// profiles and tickets, kept in memory, and the work of each request.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestType;

public class ChatStore {
    /**
     * The fields of a user's info, as the client sends and reads them.
     */
    private static final String[] INFO = {"display_name", "email", "avatar_url", "phone", "location", "browser", "platform",
            "device", "ipaddress", "hostname", "useragent"};
    private static final int LIVE_CHAT = 1;

    public static class Account {
        public int projectId;
        public String userId;
        public boolean visitor;
        public final JSONObject info = new JSONObject();
        public final Map<String, String> pushTokens = new HashMap<>();
        public final Map<String, String> attributes = new HashMap<>();
        public final Set<String> blocked = new HashSet<>();
        public final Set<String> noAddingToGroups = new HashSet<>();
    }

    public static class Conversation {
        String id;
        int projectId;
        String name = "";
        boolean group;
        boolean distinct;
        String oaId = "";
        String customData;
        String creator;
        long created;
        long updated;
        int channelType;
        int chatStatus;
        boolean ended;
        final Map<String, String> members = new LinkedHashMap<>();
        final Map<String, Integer> unread = new HashMap<>();
        final Set<String> deletedFor = new HashSet<>();
        public final Map<String, Message> messages = new LinkedHashMap<>();
    }

    public static class Message {
        String sender;
        public boolean revoked;
        public final Set<String> deletedFor = new HashSet<>();
    }

    private final StandInServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, JSONObject> chatProfiles = new HashMap<>();
    public final List<JSONObject> tickets = new ArrayList<>();
    private final Map<Integer, List<JSONObject>> chatRequests = new HashMap<>();
    private int lastId;
    private long lastTime;

    ChatStore(StandInServer server) {
        this.server = server;
    }

    static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("r", code).put("msg", message);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("r", 0);
    }

    /**
     * The user, made when it is first named.
     */
    public synchronized Account account(int projectId, String userId) {
        Account account = accounts.get(projectId + "/" + userId);
        if (account == null) {
            account = new Account();
            account.projectId = projectId;
            account.userId = userId;
            accounts.put(projectId + "/" + userId, account);
        }
        return account;
    }

    /**
     * A strictly increasing time, so that every change has its own.
     */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    synchronized void load(JSONObject data) throws JSONException {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            Account account = account(user.getInt("projectId"), user.getString("userId"));
            account.visitor = user.optBoolean("visitor");
            copyInfo(user, account.info);
        }
        JSONArray seeded = data.optJSONArray("conversations");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject item = seeded.getJSONObject(i);
            Conversation conversation = new Conversation();
            conversation.id = item.getString("id");
            conversation.projectId = item.getInt("projectId");
            conversation.name = item.optString("name");
            conversation.group = item.optBoolean("isGroup");
            conversation.oaId = item.optString("oaId");
            conversation.creator = item.optString("creator");
            conversation.created = item.getLong("created");
            conversation.updated = item.getLong("updated");
            conversation.channelType = item.optInt("channelType");
            conversation.chatStatus = item.optInt("chatStatus");
            JSONObject members = item.getJSONObject("members");
            for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                String member = it.next();
                conversation.members.put(member, members.getString(member));
            }
            JSONObject unread = item.optJSONObject("unread");
            for (Iterator<String> it = unread == null ? null : unread.keys(); it != null && it.hasNext(); ) {
                String member = it.next();
                conversation.unread.put(member, unread.getInt(member));
            }
            JSONArray deletedFor = item.optJSONArray("deletedFor");
            for (int j = 0; deletedFor != null && j < deletedFor.length(); j++) {
                conversation.deletedFor.add(deletedFor.getString(j));
            }
            JSONArray messages = item.optJSONArray("messages");
            for (int j = 0; messages != null && j < messages.length(); j++) {
                Message message = new Message();
                message.sender = messages.getJSONObject(j).getString("sender");
                conversation.messages.put(messages.getJSONObject(j).getString("id"), message);
            }
            conversations.put(conversation.id, conversation);
        }
        JSONArray profiles = data.optJSONArray("chatProfiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            chatProfiles.put(profiles.getJSONObject(i).getString("key"), profiles.getJSONObject(i));
        }
    }

    private static void copyInfo(JSONObject from, JSONObject to) throws JSONException {
        for (String field : INFO) {
            if (from.has(field)) {
                to.put(field, from.get(field));
            }
        }
    }

    private JSONObject userJson(int projectId, String userId) throws JSONException {
        JSONObject user = new JSONObject().put("userId", userId);
        copyInfo(account(projectId, userId).info, user);
        return user;
    }

    private JSONObject conversationJson(Conversation conversation, String caller) throws JSONException {
        JSONArray participants = new JSONArray();
        for (Map.Entry<String, String> member : conversation.members.entrySet()) {
            participants.put(userJson(conversation.projectId, member.getKey()).put("role", member.getValue()));
        }
        return new JSONObject().put("id", conversation.id).put("name", conversation.name).put("isGroup", conversation.group)
                .put("distinct", conversation.distinct).put("creator", conversation.creator).put("created", conversation.created)
                .put("updated", conversation.updated).put("totalUnread", unread(conversation, caller))
                .put("oaId", conversation.oaId).put("customData", conversation.customData)
                .put("channelType", conversation.channelType).put("chatStatus", conversation.chatStatus)
                .put("ended", conversation.ended).put("deleted", conversation.deletedFor.contains(caller))
                .put("participants", participants);
    }

    private static int unread(Conversation conversation, String userId) {
        Integer unread = conversation.unread.get(userId);
        return unread == null ? 0 : unread;
    }

    /**
     * The conversation of the caller's project that the caller belongs to, or null.
     */
    private Conversation membersConversation(Account caller, String conversationId) {
        Conversation conversation = conversations.get(conversationId);
        if (conversation == null || conversation.projectId != caller.projectId || !conversation.members.containsKey(caller.userId)) {
            return null;
        }
        return conversation;
    }

    /**
     * The reply to one request of a signed-in user, or null for a request without a reply.
     */
    synchronized JSONObject handle(Account caller, int service, JSONObject body) throws JSONException {
        switch (service) {
            case RequestType.PING:
                return ok();
            case RequestType.PUSH_DEVICE_TOKEN_REGISTER:
                caller.pushTokens.put(body.getString("packageName"), body.getString("deviceToken"));
                JSONArray others = body.optBoolean("deleteOthers") ? body.optJSONArray("packageNames") : null;
                for (int i = 0; others != null && i < others.length(); i++) {
                    if (!others.getString(i).equals(body.getString("packageName"))) {
                        caller.pushTokens.remove(others.getString(i));
                    }
                }
                return ok();
            case RequestType.PUSH_DEVICE_TOKEN_UNREGISTER:
                if (!body.getString("deviceToken").equals(caller.pushTokens.get(body.getString("packageName")))) {
                    return error(3, "Device token not found");
                }
                caller.pushTokens.remove(body.getString("packageName"));
                return ok();
            case RequestType.CUSTOM_MESSAGE:
                return customMessage(caller, body);
            case RequestType.CHANGE_ATTRIBUTE:
                caller.attributes.put(body.getString("attribute"), body.optString("value"));
                return ok();
            case RequestType.CHAT_CREATE_CONVERSATION:
                return createConversation(caller, body);
            case RequestType.CHAT_LOAD_CONVERSATIONS:
                return loadConversations(caller, body);
            case RequestType.CHAT_LOAD_CONVERSATION:
                Conversation found = membersConversation(caller, body.optString("convId"));
                if (found == null) {
                    return error(3, "Conversation not found");
                }
                return ok().put("conversation", conversationJson(found, caller.userId));
            case RequestType.CHAT_CONVERSATION_FOR_USERS:
                return conversationForUsers(caller, body.getJSONArray("participants"));
            case RequestType.CHAT_UNREAD_CONVERSATION_COUNT:
                int total = 0;
                for (Conversation conversation : conversations.values()) {
                    if (conversation.projectId == caller.projectId && conversation.members.containsKey(caller.userId)) {
                        total += unread(conversation, caller.userId);
                    }
                }
                return ok().put("total", total);
            case RequestType.GET_USER_INFO:
                JSONArray users = new JSONArray();
                for (String userId : body.getString("userIds").split(", ")) {
                    if (accounts.containsKey(caller.projectId + "/" + userId)) {
                        users.put(userJson(caller.projectId, userId));
                    }
                }
                return ok().put("users", users);
            case RequestType.CHAT_USER_UPDATE_INFO:
                copyInfo(body, caller.info);
                return ok();
            case RequestType.DELETE_MESSAGES:
            case RequestType.REVOKE_MESSAGES:
                return removeMessages(caller, body, service == RequestType.REVOKE_MESSAGES && body.optInt("revokeAll") == 1);
            case RequestType.BLOCK:
                if (body.has("userId")) {
                    caller.blocked.add(body.getString("userId"));
                    return ok();
                }
                if (membersConversation(caller, body.optString("convId")) == null) {
                    return error(3, "Conversation not found");
                }
                caller.noAddingToGroups.add(body.getString("convId"));
                return ok();
            case RequestType.CHAT_JOIN_OA_CONVERSATION:
                Conversation oaConversation = conversations.get(body.optString("convId"));
                if (oaConversation == null || oaConversation.projectId != caller.projectId || oaConversation.oaId.isEmpty()) {
                    return error(3, "OA conversation not found");
                }
                oaConversation.members.put(caller.userId, "member");
                return ok();
            case RequestType.CHAT_REQUEST_LOAD:
                List<JSONObject> pending = chatRequests.get(caller.projectId);
                return ok().put("chatRequests", new JSONArray(pending == null ? new ArrayList<>() : pending));
            case RequestType.USER_BEGIN_TYPING:
            case RequestType.USER_END_TYPING:
                Conversation typedIn = membersConversation(caller, body.optString("convId"));
                if (typedIn != null) {
                    JSONObject typing = new JSONObject().put("convId", typedIn.id).put("userId", caller.userId)
                            .put("displayName", caller.info.optString("display_name"));
                    sendToOthers(typedIn, caller.userId, service, typing);
                }
                return null;
            default:
                return error(5, "Unknown request " + service);
        }
    }

    private JSONObject customMessage(Account caller, JSONObject body) throws JSONException {
        Account recipient = account(caller.projectId, body.getString("toUser"));
        if (recipient.blocked.contains(caller.userId)) {
            return error(4, "Blocked by the recipient");
        }
        List<StandInServer.Session> links = server.connected(caller.projectId, recipient.userId);
        if (links.isEmpty()) {
            return error(4, "The recipient is not connected");
        }
        JSONObject delivered = new JSONObject().put("fromUser", caller.userId).put("message", body.getJSONObject("message"));
        for (StandInServer.Session link : links) {
            link.send(RequestType.CUSTOM_MESSAGE_FROM_OTHER, delivered);
        }
        return ok();
    }

    private JSONObject createConversation(Account caller, JSONObject body) throws JSONException {
        Set<String> members = new HashSet<>();
        members.add(caller.userId);
        JSONArray participants = body.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            members.add(participants.getString(i));
        }
        JSONArray infos = body.optJSONArray("participantsInfo");
        for (int i = 0; infos != null && i < infos.length(); i++) {
            JSONObject info = infos.getJSONObject(i);
            Account member = account(caller.projectId, info.getString("userId"));
            if (!member.info.has("display_name")) {
                copyInfo(info, member.info);
            }
        }
        boolean distinct = body.optBoolean("distinct");
        Conversation conversation = null;
        for (Conversation existing : conversations.values()) {
            if (distinct && existing.distinct && existing.projectId == caller.projectId && existing.members.keySet().equals(members)) {
                conversation = existing;
            }
        }
        if (conversation == null) {
            conversation = new Conversation();
            conversation.id = "conv-" + (++lastId);
            conversation.projectId = caller.projectId;
            conversation.name = body.optString("name");
            conversation.group = body.optBoolean("isGroup");
            conversation.distinct = distinct;
            conversation.oaId = body.optString("oaId");
            conversation.customData = body.optString("customData", null);
            String creatorId = body.optString("creatorId");
            conversation.creator = creatorId.isEmpty() ? caller.userId : creatorId;
            conversation.created = now();
            conversation.updated = conversation.created;
            for (String member : members) {
                conversation.members.put(member, member.equals(conversation.creator) ? "admin" : "member");
                account(caller.projectId, member);
            }
            conversations.put(conversation.id, conversation);
            if (caller.visitor) {
                conversation.channelType = LIVE_CHAT;
                askAgents(caller, conversation);
            }
        }
        return ok().put("conversation", conversationJson(conversation, caller.userId).put("localDbId", body.optString("localDbId")));
    }

    /**
     * A visitor's live chat becomes a chat request of the project, sent to its connected agents.
     */
    private void askAgents(Account visitor, Conversation conversation) throws JSONException {
        JSONObject request = new JSONObject().put("convId", conversation.id).put("customerId", visitor.userId)
                .put("customerName", visitor.info.optString("display_name"));
        chatRequests.computeIfAbsent(visitor.projectId, project -> new ArrayList<>()).add(request);
        for (Account agent : accounts.values()) {
            if (agent.projectId == visitor.projectId && !agent.visitor) {
                for (StandInServer.Session link : server.connected(agent.projectId, agent.userId)) {
                    link.send(RequestType.CHAT_REQUEST, request);
                }
            }
        }
    }

    private JSONObject loadConversations(Account caller, JSONObject body) throws JSONException {
        long start = body.getLong("start");
        long end = body.getLong("end");
        boolean deleted = body.optBoolean("isDeleted");
        boolean unread = body.optBoolean("isUnread");
        String oaId = body.optString("oaId");
        JSONArray channelTypes = body.optJSONArray("channelTypes");
        JSONArray chatStatus = body.optJSONArray("chatStatus");
        List<Conversation> found = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.projectId == caller.projectId && conversation.members.containsKey(caller.userId)
                    && conversation.updated > start && conversation.updated < end
                    && (deleted || !conversation.deletedFor.contains(caller.userId))
                    && (!unread || unread(conversation, caller.userId) > 0)
                    && (oaId.isEmpty() || oaId.equals(conversation.oaId))
                    && (channelTypes == null || contains(channelTypes, conversation.channelType))
                    && (chatStatus == null || contains(chatStatus, conversation.chatStatus))) {
                found.add(conversation);
            }
        }
        found.sort((first, second) -> Long.compare(second.updated, first.updated));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < found.size() && i < body.getInt("count"); i++) {
            answer.put(conversationJson(found.get(i), caller.userId));
        }
        return ok().put("conversations", answer);
    }

    private static boolean contains(JSONArray values, int value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private JSONObject conversationForUsers(Account caller, JSONArray participants) throws JSONException {
        Set<String> pair = new HashSet<>();
        for (int i = 0; i < participants.length(); i++) {
            pair.add(participants.getString(i));
        }
        for (Conversation conversation : conversations.values()) {
            if (conversation.projectId == caller.projectId && !conversation.group && conversation.members.keySet().equals(pair)) {
                return ok().put("conversation", conversationJson(conversation, caller.userId));
            }
        }
        return error(3, "Conversation not found");
    }

    /**
     * Deletes the messages for the caller, or revokes them for every member.
     */
    private JSONObject removeMessages(Account caller, JSONObject body, boolean forEveryone) throws JSONException {
        Conversation conversation = membersConversation(caller, body.optString("convId"));
        if (conversation == null) {
            return error(3, "Conversation not found");
        }
        JSONArray ids = body.getJSONArray("messageIds");
        for (int i = 0; i < ids.length(); i++) {
            if (!conversation.messages.containsKey(ids.getString(i))) {
                return error(3, "Message not found: " + ids.getString(i));
            }
        }
        for (int i = 0; i < ids.length(); i++) {
            Message message = conversation.messages.get(ids.getString(i));
            if (forEveryone) {
                message.revoked = true;
            } else {
                message.deletedFor.add(caller.userId);
            }
        }
        return ok();
    }

    private void sendToOthers(Conversation conversation, String sender, int service, JSONObject body) {
        for (String member : conversation.members.keySet()) {
            if (!member.equals(sender)) {
                for (StandInServer.Session link : server.connected(conversation.projectId, member)) {
                    link.send(service, body);
                }
            }
        }
    }

    synchronized JSONObject chatProfile(String key) throws JSONException {
        JSONObject profile = chatProfiles.get(key);
        if (profile == null) {
            return error(3, "Chat profile not found");
        }
        return ok().put("chatProfile", profile.getJSONObject("chatProfile")).put("queues", profile.getJSONArray("queues"));
    }

    /**
     * Makes the visitor in the key's project and signs it in.
     */
    synchronized JSONObject liveChatToken(String key, String userId, String username, String email) throws JSONException {
        JSONObject profile = chatProfiles.get(key);
        if (profile == null || userId == null || userId.isEmpty()) {
            return error(3, "Chat profile not found");
        }
        Account visitor = account(profile.getInt("projectId"), userId);
        visitor.visitor = true;
        visitor.info.put("display_name", username).put("email", email);
        return ok().put("access_token", StandInServer.token(visitor.projectId, userId));
    }

    synchronized JSONObject ticket(Map<String, String> query) throws JSONException {
        if (!chatProfiles.containsKey(query.get("key"))) {
            return error(3, "Chat profile not found");
        }
        tickets.add(new JSONObject(query));
        return ok();
    }
}
