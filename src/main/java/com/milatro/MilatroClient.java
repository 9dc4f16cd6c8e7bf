package com.milatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiConfig;
import unnamed.ChatMessage;
import unnamed.ChatRequestSender;
import unnamed.ConnectionMonitor;
import unnamed.ConnectionWorker;
import unnamed.ConversationNameComparator;
import unnamed.ConversationRecencyComparator;
import unnamed.ConversationTimeComparator;
import unnamed.ChatDatabase;
import unnamed.EmptyChecks;
import unnamed.ErrorDispatcher;
import unnamed.HostList;
import unnamed.PushPreferences;
import unnamed.RequestPayload;
import unnamed.RequestRegistry;
import unnamed.RequestType;
import unnamed.ServerAddressErrorListener;
import unnamed.ServerAddressResponseListener;
import unnamed.SocketConnection;
import unnamed.SocketEventHandler;
import unnamed.StringUtils;

/**
 * Central client object. It holds connection state, the registries of calls, rooms and pending
 * requests, and the chat API. Connection changes, local database reads and listener registration
 * mostly run on the single-thread executor, so they happen one at a time and in the order they
 * were submitted.
 */
public class MilatroClient {

    public Context context;
    public String accessToken;
    public String serverHost;
    public int port;
    public boolean connected;
    public String deviceId;
    public String userId;
    public int projectId;
    public int retryCount;
    /**
     * Single thread, so tasks run strictly in submission order. A connect() queued before a
     * disconnect() always finishes first, and the reverse also holds.
     */
    public final ScheduledExecutorService executor;

    /**
     * Reconnect backoff in milliseconds, used only by fetchServerAddress while reconnecting. It
     * starts at 500 and doubles after each wait, capped at maxReconnectDelay: 500, 1000, 2000,
     * 4000, 5000, 5000. disconnect() resets it to 500.
     */
    public int reconnectDelay = 500;
    public int maxReconnectDelay = 5000;
    public boolean reconnecting;

    public SocketConnection socket;
    public ConnectionWorker sender;
    public ConnectionMonitor monitor;
    public boolean active;

    /**
     * Static, so one map is shared by every MilatroClient instance. disconnect() on any instance
     * clears rooms for all of them.
     */
    public static final ConcurrentHashMap<Integer, MilatroRoom> roomsById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall> callsByIntId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall2> call2sByIntId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callsByKey = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> call2sByKey = new ConcurrentHashMap<>();

    /**
     * Cleared by disconnect() together with the call maps.
     */
    public final ConcurrentHashMap<String, RequestPayload> pendingRequests = new ConcurrentHashMap<>();

    /**
     * One FIFO queue per key for non-"sdp" messages. "sdp" messages go to sdpMessages instead,
     * where only the latest per key is kept.
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<ChatMessage>> messageQueues = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ChatMessage> sdpMessages = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, Conversation> conversationsByLocalId = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<Integer, Message> messagesById = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<Integer, MilatroVideoTrack> videoTracksById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroRoom> roomsByName = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();

    /**
     * One Volley request queue for all of this client's HTTP requests, made at the first one.
     */
    private RequestQueue requestQueue;

    synchronized RequestQueue requestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Khởi tạo đối tượng MilatroClient
     *
     * @param context ứng dụng Android
     */
    public MilatroClient(Context context) {
        // Creates the executor before anything else, because every queued operation depends on it.
        this.context = context;
        executor = Executors.newSingleThreadScheduledExecutor();

        // The device id is stored in the private preferences file "com.milatro.android.sdk" under
        // "device_id". It survives restarts and is shared by all clients in the app.
        SharedPreferences pref = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        deviceId = pref.getString("device_id", null);
        // Generated only once, as "android-" followed by a random UUID. commit() writes
        // synchronously, so the id is stored before the constructor returns. It is later used as
        // the prefix of local conversation ids.
        if (deviceId == null) {
            deviceId = "android-" + UUID.randomUUID();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("device_id", deviceId);
            editor.commit();
        }

        // disconnect() sets sender and monitor to null, and connectSocket recreates them when they
        // are missing.
        sender = new ConnectionWorker(this);
        monitor = new ConnectionMonitor();

        // The returned instance is not kept; later methods fetch it again with the same context.
        ChatDatabase.getInstance(context);
    }

    public boolean alreadyConnected;

    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;

    public UserTypingEventListener userTypingListener;

    public LiveChatEventListener liveChatListener;

    /**
     * Unlike the other setters, this assignment goes through the executor. Tasks that are already
     * queued still see the previous listener.
     */
    public void setConnectionListener(MilatroConnectionListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectionListener = listener;
            }
        });
    }

    /**
     * Assigned directly on the calling thread.
     */
    public void setChangeEventListener(ChangeEventListener listener) {
        changeEventListener = listener;
    }

    public void setUserTypingEventListener(UserTypingEventListener listener) {
        userTypingListener = listener;
    }

    public void setLiveChatEventListener(LiveChatEventListener listener) {
        liveChatListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAlreadyConnected() {
        return alreadyConnected;
    }

    public final Context getContext() {
        return context;
    }

    public final ConcurrentHashMap<String, MilatroCall> getCallsByKey() {
        return callsByKey;
    }

    public final ConcurrentHashMap<String, MilatroCall2> getCalls2ByKey() {
        return call2sByKey;
    }

    public final ScheduledExecutorService getExecutor() {
        return executor;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * Kết nối đến máy chủ Milatro bằng access_token
     *
     * @param accessToken access_token
     */
    public void connect(final String accessToken) {
        // Runs on the executor. alreadyConnected makes repeated calls no-ops until disconnect() or
        // setAlreadyConnected() clears it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (alreadyConnected) {
                    return;
                }

                alreadyConnected = true;

                // With no hosts set through setHost, the server address is fetched from the API
                // first. Otherwise the first configured host is used directly.
                if (HostList.hosts.isEmpty()) {
                    fetchServerAddress(MilatroClient.this, accessToken);
                } else {
                    connectSocket(MilatroClient.this, accessToken);
                }
            }
        });
    }

    /**
     * Ngắt kết nối đến máy chủ Milatro
     */
    public void disconnect() {
        // Runs on the executor, after any connect() queued earlier.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Calls, pending requests and rooms are dropped from memory without notifying
                // their owners.
                callsByKey.clear();
                call2sByKey.clear();
                callsByIntId.clear();
                call2sByIntId.clear();
                pendingRequests.clear();

                roomsById.clear();
                roomsByName.clear();

                // Resets backoff, so the next connect starts again at 500 ms.
                reconnectDelay = 500;
                reconnecting = false;

                // The sender, monitor and socket are torn down under connectionLock. Their running
                // flags are cleared before the references are set to null.
                synchronized (RequestRegistry.connectionLock) {
                    if (sender != null) {
                        sender.running = false;
                        sender = null;
                    }

                    if (monitor != null) {
                        monitor.running = false;
                        monitor = null;
                    }

                    if (socket != null) {
                        // The handler is marked inactive before the socket is closed.
                        if (socket.handler != null) {
                            socket.handler.active = false;
                        }
                        // close() is called only while the socket reports it is running.
                        if (socket.isRunning()) {
                            socket.close();
                        }
                        socket = null;
                    }
                }
                // Cleared last, so a connect() queued after this task proceeds normally.
                alreadyConnected = false;
                active = false;
            }
        });

    }

    /**
     * Messages of type "sdp" replace any earlier one for the same key. All other types are
     * appended in arrival order. The queue for a key is created on its first message.
     */
    public final void queueMessage(String key, ChatMessage message) {
        if (message.type.equals("sdp")) {
            sdpMessages.put(key, message);
        } else {
            LinkedBlockingQueue<ChatMessage> messageQueue = messageQueues.get(key);
            if (messageQueue == null) {
                messageQueue = new LinkedBlockingQueue<ChatMessage>();
                messageQueue.add(message);
                messageQueues.put(key, messageQueue);
            } else {
                messageQueue.add(message);
            }
        }
    }

    /**
     * Đăng ký token push notification cho thiết bị
     *
     * @param token    token của thiết bị
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     */
    public void registerPushToken(String token, final StatusListener listener) {
        // Preconditions: the client is connected and the token is not blank after trimming.
        // Failures are reported with code -1 through ErrorDispatcher. With a null listener the
        // call fails silently.
        if (!connected) {
            if (listener != null) {
                ErrorDispatcher.dispatchError(-1, "MilatroClient not connected.", listener);
            }
            return;
        }

        if (token == null || token.trim().length() == 0) {
            if (listener != null) {
                ErrorDispatcher.dispatchError(-1, "Device token can not empty", listener);
            }
            return;
        }

        // The token is recorded as "registering" under "push_register_" plus the package name,
        // before the request is sent. For package "a.b" the key is "push_register_a.b".
        String packageName = context.getPackageName();
        String prefKey = StringUtils.join("push_register_", packageName);
        PushPreferences.getInstance(context).save(prefKey, token, "registering");

        // Request ids come from one counter shared by every request type and are incremented under
        // requestIdLock. The listener is filed under that id, so the server reply can be matched
        // to it.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        ChatRequestSender.registerPushToken(this, token, packageName, requestId);
    }

    /**
     * Đăng ký token push notification và xóa token của các package khác
     *
     * @param token        token của thiết bị
     * @param packageNames danh sách package
     * @param listener     đối tượng lắng nghe sự kiện có kết quả trả về hay không
     */
    public void registerPushTokenAndDeleteOthers(String token, List<String> packageNames, final StatusListener listener) {
        // Same preconditions as registerPushToken. In addition, the list of package names must not
        // be empty.
        if (!connected) {
            if (listener != null) {
                ErrorDispatcher.dispatchError(-1, "MilatroClient not connected.", listener);
            }
            return;
        }

        if (EmptyChecks.isEmpty(token)) {
            if (listener != null) {
                ErrorDispatcher.dispatchError(-1, "Device token can not empty", listener);
            }
            return;
        }

        if (EmptyChecks.isEmptyList(packageNames)) {
            if (listener != null) {
                ErrorDispatcher.dispatchError(-1, "Package names can not empty", listener);
            }
            return;
        }

        String packageName = context.getPackageName();
        String prefKey = StringUtils.join("push_register_", packageName);
        PushPreferences.getInstance(context).save(prefKey, token, "registering");

        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }

        //DEVICE_TOKEN_REGISTER
        RequestPayload payload = new RequestPayload(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
        payload.put("requestId", requestId);
        payload.put("deviceType", 2);
        payload.put("production", true);
        payload.put("voip", true);
        payload.put("packageName", packageName);
        payload.put("deviceToken", token);
        payload.put("deleteOthers", true);

        // Each package name is copied into a JSON array in list order.
        if (packageNames != null && packageNames.size() > 0) {
            JSONArray pnArr = new JSONArray();
            for (int i = 0; i < packageNames.size(); i++) {
                pnArr.put(packageNames.get(i));
            }
            payload.put("packageNames", pnArr);
        }

        // After disconnect() the sender is null, and then nothing is sent.
        if (sender != null && !EmptyChecks.isEmpty(token))
            sender.send(payload);
    }

    /**
     * Hủy đăng ký token push notification
     *
     * @param token    token của thiết bị
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     */
    public void unregisterPushToken(String token, final StatusListener listener) {
        // Same preconditions as registerPushToken.
        if (!connected) {
            if (listener != null) {
                ErrorDispatcher.dispatchError(-1, "MilatroClient not connected.", listener);
            }
            return;
        }

        if (token == null || token.trim().length() == 0) {
            if (listener != null) {
                ErrorDispatcher.dispatchError(-1, "Device token can not empty", listener);
            }
            return;
        }

        String packageName = context.getPackageName();
        // Composite name made of package, project id and user id joined by dots. For package
        // "a.b", project 7 and user "u1" it is "a.b.7.u1".
        String userName = packageName + "." + projectId + "." + userId;
        // Called before the static preferences and editor fields are used below.
        PushPreferences.getInstance(context);
        String saved = PushPreferences.preferences.getString("push_unregister", null);
        JSONArray array = null;
        // Each call appends one record {token, user_id, project_id, user_name} to the JSON array
        // stored under "push_unregister". Existing records are kept, and duplicates are not
        // checked.
        if (saved != null) {
            try {
                array = new JSONArray(saved);
                JSONObject obj = new JSONObject();
                obj.put("token", token);
                obj.put("user_id", userId);
                obj.put("project_id", projectId);
                obj.put("user_name", userName);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            array = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                obj.put("token", token);
                obj.put("user_id", userId);
                obj.put("project_id", projectId);
                obj.put("user_name", userName);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (array != null) {
            PushPreferences.editor.putString("push_unregister", array.toString());
            PushPreferences.editor.commit();
        }

        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        // Sent even when storing the record failed.
        ChatRequestSender.unregisterPushToken(this, token, packageName, userId, projectId, requestId);
    }

    /**
     * Gửi một dữ liệu JSON đến người dùng khác
     *
     * @param toUserId khóa người nhận
     * @param message dữ liệu JSON được gửi đi
     *
     */
    public void sendCustomMessage(String toUserId, JSONObject message, final StatusListener listener) {
        //create custom message
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }

        RequestPayload payload = new RequestPayload(RequestType.CUSTOM_MESSAGE);
        payload.put("requestId", requestId);
        payload.put("toUser", toUserId);
        payload.put("message", message);
        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Thay đổi attribute user
     *
     * @param attribute attribute muốn đổi
     * @param value     giá trị mới của attribute
     *
     */
    public void changeAttribute(String attribute, String value, final StatusListener listener) {
        // No connection check. The listener is filed by request id before the send.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }

        RequestPayload payload = new RequestPayload(RequestType.CHANGE_ATTRIBUTE);
        payload.put("requestId", requestId);
        payload.put("attribute", attribute);
        payload.put("value", value);

        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Tạo conversation
     *
     * @param participants danh sách user
     * @param listener     đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void createConversation(List<User> participants, final CallbackListener<Conversation> listener) {
        createConversation(participants, null, listener);
    }

    /**
     * Tạo conversation
     *
     * @param participants      danh sách user
     * @param conversationOptions các thuộc tính của conversation
     * @param listener          đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void createConversation(List<User> participants, ConversationOptions conversationOptions, final CallbackListener<Conversation> listener) {
        // Fails with -1 when userId is null.
        if (userId == null) {
            listener.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
            return;
        }

        String name = "";
        boolean group = false;
        boolean distinct = false;
        String oaId = "";
        String customData = "";
        String creatorId = "";
        if (conversationOptions != null) {
            name = conversationOptions.getName();
            group = conversationOptions.isGroup();
            distinct = conversationOptions.isDistinct();
            oaId = conversationOptions.getOaId();
            customData = conversationOptions.getCustomData();
            creatorId = conversationOptions.getCreatorId();
        }

        // A null name becomes "". The other options keep whatever value, including null, that
        // ConversationOptions returned.
        if (name == null) {
            name = "";
        }

        // Adds the current user when the caller did not include them. The caller's list is
        // modified in place, so it must support add().
        boolean contain = false;
        for (int i = 0; i < participants.size(); i++) {
            String otherUserId = participants.get(i).getUserId();
            if (otherUserId != null && otherUserId.equals(userId)) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            participants.add(new User(userId));
        }

        // The local id is deviceId, "-conversation-", then the current time in milliseconds. An
        // example is "android-<uuid>-conversation-1700000000000". Two creations in the same
        // millisecond get the same id, and the map keeps the later conversation.
        String localId = deviceId + "-conversation-" + System.currentTimeMillis();
        Conversation conversation = new Conversation();
        conversation.localOwnerId = userId;
        conversation.setName(name);
        conversation.group = group;
        conversation.distinct = distinct;
        conversation.participants = participants;
        conversation.localId = localId;
        conversation.oaId = oaId;
        conversation.customData = customData;
        conversation.creator = creatorId;
        // Cached by local id. The same id goes to the server as "localDbId".
        conversationsByLocalId.put(localId, conversation);

        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // Conversation callbacks go to the client's own callbacks map, not
        // RequestRegistry.statusListeners.
        if (listener != null) {
            callbacks.put(requestId, listener);
        }

        RequestPayload payload = new RequestPayload(RequestType.CHAT_CREATE_CONVERSATION);
        payload.put("requestId", requestId);
        payload.put("localDbId", conversation.getLocalId());
        payload.put("distinct", conversation.isDistinct());
        payload.put("isGroup", conversation.isGroup());
        String conversationName = conversation.getName() == null ? "" : conversation.getName();
        payload.put("name", conversationName);

        // participantsInfo lists every participant, including the owner. participants lists only
        // the other users' ids. With owner "u1" and members "u2" and "u3", participants is
        // ["u2","u3"] and participantsInfo has three entries.
        JSONArray participantsArray = new JSONArray();
        JSONArray userIdArray = new JSONArray();
        String localOwnerId = conversation.getClientId();
        List<User> conversationParticipants = conversation.getParticipants();
        for (User user : conversationParticipants) {
            String uid = user.getUserId();

            JSONObject participant = new JSONObject();
            try {
                participant.put("userId", uid);
                participant.put("display_name", user.getName());
                participant.put("avatar_url", user.getAvatarUrl());
                participantsArray.put(participant);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Skips the owner only when both ids are non-null and equal.
            if (uid != null && localOwnerId != null && uid.equals(localOwnerId)) {
                continue;
            }
            userIdArray.put(user.getUserId());
        }

        payload.put("participants", userIdArray);
        payload.put("participantsInfo", participantsArray);
        payload.put("oaId", conversation.getOaId());
        payload.put("customData", conversation.getCustomData());
        payload.put("creatorId", conversation.getCreator());

        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Lấy danh sách conversation  trong cache của máy
     *
     * @param localOwnerId khóa của người dùng
     * @param listener     đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLocalConversations(final String localOwnerId, final CallbackListener<List<Conversation>> listener) {
        getLocalConversations(localOwnerId, null, listener);
    }

    /**
     * Lấy danh sách conversation của OA trong cache của máy
     *
     * @param userId   khóa của người dùng
     * @param oaId    khóa của OA
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLocalConversations(final String userId, final String oaId, final CallbackListener<List<Conversation>> listener) {
        // Reads only the local database, on the executor thread. The listener must be non-null for
        // the userId check, because that check calls it directly.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    listener.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                List<Conversation> conversations = new ArrayList<>();
                if (oaId != null) {
                    ChatDatabase db = ChatDatabase.getInstance(context);
                    // The join returns one row per conversation-member pair. Columns 0–28 belong
                    // to the conversation, 29–31 are the member's conversation_id, user_id and
                    // role, and users.* follows. Sorting by conversation_id puts all rows of a
                    // conversation next to each other, which the loop below relies on.
                    Cursor cursor = db.readableDatabase.rawQuery("SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? AND conversations.oa_id = ? ORDER BY conversations.conversation_id, members.user_id ASC",
                            new String[]{userId, oaId});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // A conversation without participants still yields one row,
                                // because of the LEFT JOIN. In that row memberId is null and a
                                // User with a null id is added.
                                String conversationId = cursor.getString(2);
                                String memberId = cursor.getString(30);
                                Conversation last = conversations.size() > 0 ? conversations.get(conversations.size() - 1) : null;
                                // Consecutive rows with the same conversation id are folded into
                                // the last conversation. Later members get only role, name and
                                // avatar, while the first member also gets the contact and device
                                // fields.
                                if (last != null && conversationId.equals(last.getId())) {
                                    // another member row of the conversation read just before
                                    User member = new User(memberId);
                                    member.setRole(User.Role.getRole(cursor.getString(31)));
                                    member.setName(cursor.getString(34));
                                    member.setAvatarUrl(cursor.getString(35));
                                    last.addParticipant(member);
                                } else {
                                    Conversation conversation = new Conversation();
                                    conversation.dbId = cursor.getInt(0);
                                    conversation.localId = cursor.getString(1);
                                    conversation.id = conversationId;
                                    conversation.setName(cursor.getString(3));
                                    conversation.group = cursor.getInt(4) == 1;
                                    conversation.distinct = cursor.getInt(5) == 1;
                                    conversation.localOwnerId = cursor.getString(6);
                                    conversation.createdAt = cursor.getLong(7);
                                    conversation.lastMsgSender = cursor.getString(8);
                                    conversation.lastMsgText = cursor.getString(9);
                                    conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                    conversation.lastMsgSeq = cursor.getInt(11);
                                    conversation.creator = cursor.getString(12);
                                    conversation.lastMsgTime = cursor.getLong(13);
                                    conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                    conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                    conversation.state = Conversation.State.getState(cursor.getInt(16));
                                    conversation.totalUnread = cursor.getInt(17);
                                    conversation.lastMsgId = cursor.getString(18);
                                    conversation.updatedAt = cursor.getLong(19);
                                    conversation.lastMsgSenderName = cursor.getString(20);
                                    conversation.readTime = cursor.getLong(21);
                                    conversation.lastMsgCustomData = cursor.getString(22);
                                    conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                    conversation.ended = cursor.getInt(24) == 1;
                                    conversation.oaId = cursor.getString(25);
                                    conversation.customData = cursor.getString(26);
                                    conversation.extraInfo = cursor.getString(27);
                                    conversation.extraData = cursor.getString(28);
                                    List<User> participants = new ArrayList<>();
                                    User member = new User(memberId);
                                    member.setRole(User.Role.getRole(cursor.getString(31)));
                                    member.setName(cursor.getString(34));
                                    member.setAvatarUrl(cursor.getString(35));
                                    member.setEmail(cursor.getString(36));
                                    member.setPhone(cursor.getString(37));
                                    member.setLocation(cursor.getString(38));
                                    member.setBrowser(cursor.getString(39));
                                    member.setPlatform(cursor.getString(40));
                                    member.setDevice(cursor.getString(41));
                                    member.setIpAddress(cursor.getString(42));
                                    member.setHostName(cursor.getString(43));
                                    member.setUserAgent(cursor.getString(44));
                                    participants.add(member);
                                    conversation.participants = participants;
                                    conversations.add(conversation);
                                }
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Applied after all rows are read, because the loop needs rows in
                    // conversation_id order.
                    Collections.sort(conversations, new ConversationRecencyComparator());
                } else {
                    ChatDatabase db = ChatDatabase.getInstance(context);
                    // Same query and row layout as the OA branch, without the oa_id filter.
                    Cursor cursor = db.readableDatabase.rawQuery("SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? ORDER BY conversations.conversation_id, members.user_id ASC",
                            new String[]{userId});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String conversationId = cursor.getString(2);
                                String memberId = cursor.getString(30);
                                Conversation last = conversations.size() > 0 ? conversations.get(conversations.size() - 1) : null;
                                if (last != null && conversationId.equals(last.getId())) {
                                    // another member row of the conversation read just before
                                    User member = new User(memberId);
                                    member.setRole(User.Role.getRole(cursor.getString(31)));
                                    member.setName(cursor.getString(34));
                                    member.setAvatarUrl(cursor.getString(35));
                                    last.addParticipant(member);
                                } else {
                                    Conversation conversation = new Conversation();
                                    conversation.dbId = cursor.getInt(0);
                                    conversation.localId = cursor.getString(1);
                                    conversation.id = conversationId;
                                    conversation.setName(cursor.getString(3));
                                    conversation.group = cursor.getInt(4) == 1;
                                    conversation.distinct = cursor.getInt(5) == 1;
                                    conversation.localOwnerId = cursor.getString(6);
                                    conversation.createdAt = cursor.getLong(7);
                                    conversation.lastMsgSender = cursor.getString(8);
                                    conversation.lastMsgText = cursor.getString(9);
                                    conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                    conversation.lastMsgSeq = cursor.getInt(11);
                                    String creator = cursor.getString(12);
                                    conversation.creator = creator;
                                    conversation.lastMsgTime = cursor.getLong(13);
                                    conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                    conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                    conversation.state = Conversation.State.getState(cursor.getInt(16));
                                    conversation.totalUnread = cursor.getInt(17);
                                    conversation.lastMsgId = cursor.getString(18);
                                    conversation.updatedAt = cursor.getLong(19);
                                    conversation.lastMsgSenderName = cursor.getString(20);
                                    conversation.readTime = cursor.getLong(21);
                                    conversation.lastMsgCustomData = cursor.getString(22);
                                    conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                    conversation.ended = cursor.getInt(24) == 1;
                                    String conversationOaId = cursor.getString(25);
                                    conversation.oaId = conversationOaId;
                                    conversation.customData = cursor.getString(26);
                                    conversation.extraInfo = cursor.getString(27);
                                    conversation.extraData = cursor.getString(28);
                                    List<User> participants = new ArrayList<>();
                                    User member = new User(memberId);
                                    member.setRole(User.Role.getRole(cursor.getString(31)));
                                    member.setName(cursor.getString(34));
                                    member.setAvatarUrl(cursor.getString(35));
                                    member.setEmail(cursor.getString(36));
                                    member.setPhone(cursor.getString(37));
                                    member.setLocation(cursor.getString(38));
                                    member.setBrowser(cursor.getString(39));
                                    member.setPlatform(cursor.getString(40));
                                    member.setDevice(cursor.getString(41));
                                    member.setIpAddress(cursor.getString(42));
                                    member.setHostName(cursor.getString(43));
                                    member.setUserAgent(cursor.getString(44));
                                    participants.add(member);
                                    conversation.participants = participants;
                                    // OA conversations are only kept when created by this user
                                    if (EmptyChecks.isEmpty(conversationOaId)) {
                                        conversations.add(conversation);
                                    } else if (creator.equals(userId)) {
                                        conversations.add(conversation);
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // This branch sorts with a different comparator than the OA branch.
                    Collections.sort(conversations, new ConversationNameComparator());
                }

                // An empty result is reported as error -3, not as an empty success.
                if (conversations.size() > 0) {
                    if (listener != null) {
                        listener.onSuccess(conversations);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            }
        });
    }

    /**
     * Lấy danh sách conversation trong cache của máy theo loại channel
     *
     * @param userId    khóa của người dùng
     * @param isArchive trạng thái lưu trữ của conversation
     * @param types     danh sách channel của conversation
     * @param listener  đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLocalConversationsByChannelType(final String userId, final boolean isArchive, final List<Conversation.ChannelType> types, final CallbackListener<List<Conversation>> listener) {
        // Same row layout and folding as getLocalConversations. In addition, it filters on channel
        // type and on the ended column.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    listener.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                if (types == null) {
                    listener.onError(new MilatroError(-1, "Channel type is null."));
                    return;
                }
                // Builds a comma-separated list of channel type values for the IN clause. Values 0
                // and 2 give "0,2" once the trailing comma is cut. An empty list leaves the IN
                // list empty.
                String ct = "";
                for (int i = 0; i < types.size(); i++) {
                    ct = ct + types.get(i).getValue() + ",";
                }
                if (!EmptyChecks.isEmpty(ct))
                    ct = ct.substring(0, ct.length() - 1);
                ChatDatabase db = ChatDatabase.getInstance(context);
                List<Conversation> conversations = new ArrayList<>();
                String query = "SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? AND conversations.type in ("
                        + ct + ") AND conversations.ended = ? ORDER BY conversations.conversation_id, members.user_id ASC";
                // isArchive is matched against ended as "1" or "0".
                Cursor cursor = db.readableDatabase.rawQuery(query, new String[]{userId, String.valueOf(isArchive ? 1 : 0)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String conversationId = cursor.getString(2);
                            String memberId = cursor.getString(30);
                            Conversation last = conversations.size() > 0 ? conversations.get(conversations.size() - 1) : null;
                            if (last != null && conversationId.equals(last.getId())) {
                                // another member row of the conversation read just before
                                User member = new User(memberId);
                                member.setRole(User.Role.getRole(cursor.getString(31)));
                                member.setName(cursor.getString(34));
                                member.setAvatarUrl(cursor.getString(35));
                                last.addParticipant(member);
                            } else {
                                Conversation conversation = new Conversation();
                                conversation.dbId = cursor.getInt(0);
                                conversation.localId = cursor.getString(1);
                                conversation.id = conversationId;
                                conversation.setName(cursor.getString(3));
                                conversation.group = cursor.getInt(4) == 1;
                                conversation.distinct = cursor.getInt(5) == 1;
                                conversation.localOwnerId = cursor.getString(6);
                                conversation.createdAt = cursor.getLong(7);
                                conversation.lastMsgSender = cursor.getString(8);
                                conversation.lastMsgText = cursor.getString(9);
                                conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                conversation.lastMsgSeq = cursor.getInt(11);
                                conversation.creator = cursor.getString(12);
                                conversation.lastMsgTime = cursor.getLong(13);
                                conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                conversation.state = Conversation.State.getState(cursor.getInt(16));
                                conversation.totalUnread = cursor.getInt(17);
                                conversation.lastMsgId = cursor.getString(18);
                                conversation.updatedAt = cursor.getLong(19);
                                conversation.lastMsgSenderName = cursor.getString(20);
                                conversation.readTime = cursor.getLong(21);
                                conversation.lastMsgCustomData = cursor.getString(22);
                                conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                conversation.ended = cursor.getInt(24) == 1;
                                conversation.oaId = cursor.getString(25);
                                conversation.customData = cursor.getString(26);
                                conversation.extraInfo = cursor.getString(27);
                                conversation.extraData = cursor.getString(28);
                                List<User> participants = new ArrayList<>();
                                User member = new User(memberId);
                                member.setRole(User.Role.getRole(cursor.getString(31)));
                                member.setName(cursor.getString(34));
                                member.setAvatarUrl(cursor.getString(35));
                                member.setEmail(cursor.getString(36));
                                member.setPhone(cursor.getString(37));
                                member.setLocation(cursor.getString(38));
                                member.setBrowser(cursor.getString(39));
                                member.setPlatform(cursor.getString(40));
                                member.setDevice(cursor.getString(41));
                                member.setIpAddress(cursor.getString(42));
                                member.setHostName(cursor.getString(43));
                                member.setUserAgent(cursor.getString(44));
                                participants.add(member);
                                conversation.participants = participants;
                                conversations.add(conversation);
                            }
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // Sorted after reading, so the row folding still sees rows in conversation_id
                // order.
                Collections.sort(conversations, new ConversationTimeComparator());
                if (conversations.size() > 0) {
                    if (listener != null) {
                        listener.onSuccess(conversations);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            }
        });
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation gần thời điểm hiện tại nhất
     *
     * @param count    số conversation muốn lấy
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLastConversations(int count, final CallbackListener<List<Conversation>> listener) {
        getLastConversations(count, false, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA gần thời điểm hiện tại nhất
     *
     * @param count    số conversation muốn lấy
     * @param oaId    khóa của OA
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLastConversations(int count, String oaId, final CallbackListener<List<Conversation>> listener) {
        getLastConversations(count, false, oaId, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation gần thời điểm hiện tại nhất
     *
     * @param count      số conversation muốn lấy
     * @param hasDeleted true: lấy cả conversation bị xóa, false: lấy các conversation đã xóa
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLastConversations(int count, boolean hasDeleted, final CallbackListener<List<Conversation>> listener) {
        getLastConversations(count, hasDeleted, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA gần thời điểm hiện tại nhất
     *
     * @param count      số conversation muốn lấy
     * @param hasDeleted true: lấy cả conversation bị xóa, false: lấy các conversation đã xóa
     * @param oaId      khóa của OA
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLastConversations(int count, boolean hasDeleted, String oaId, final CallbackListener<List<Conversation>> listener) {
        // Time range 0 to Long.MAX_VALUE, so there is no bound on either side. Only count limits
        // the result.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, hasDeleted, false, oaId, null, null);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation gần thời điểm hiện tại nhất
     *
     * @param count number of required conversations
     * @param conversationFilter a conversation filter
     * @param listener listener
     *
     */
    public void getLastConversations(int count, ConversationFilter conversationFilter, final CallbackListener<List<Conversation>> listener) {
        // conversationFilter must be non-null. All filter fields, including the channel types and
        // chat status, are read from it.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, conversationFilter.isDeleted(), conversationFilter.isUnread(),conversationFilter.getOaId(), conversationFilter.getChannelTypes(), conversationFilter.getFilterChatStatus());
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation chưa đọc gần thời điểm hiện tại nhất
     *
     * @param count      số conversation muốn lấy
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLastUnreadConversations(int count, final CallbackListener<List<Conversation>> listener) {
        getLastUnreadConversations(count, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA chưa đọc gần thời điểm hiện tại nhất
     *
     * @param count      số conversation muốn lấy
     * @param oaId      khóa của OA
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getLastUnreadConversations(int count, String oaId, final CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        // Unread variants always pass deleted = false and unread = true.
        ChatRequestSender.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, false, true, oaId, null, null);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation sau một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsAfter(long sequence, int count, final CallbackListener<List<Conversation>> listener) {
        getConversationsAfter(sequence, count, false, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA sau một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param oaId    khóa của OA
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsAfter(long sequence, int count, String oaId, final CallbackListener<List<Conversation>> listener) {
        getConversationsAfter(sequence, count, false, oaId, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation sau một thời điểm nào đó
     *
     * @param sequence   thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count      số conversation muốn lấy
     * @param hasDeleted true: lấy cả conversation bị xóa, false: lấy các conversation đã xóa
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsAfter(long sequence, int count, boolean hasDeleted, final CallbackListener<List<Conversation>> listener) {
        getConversationsAfter(sequence, count, hasDeleted, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA sau một thời điểm nào đó
     *
     * @param sequence   thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count      số conversation muốn lấy
     * @param hasDeleted true: lấy cả conversation bị xóa, false: lấy các conversation đã xóa
     * @param oaId      khóa của OA
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsAfter(long sequence, int count, boolean hasDeleted, String oaId, final CallbackListener<List<Conversation>> listener) {
        // "After" variants use sequence as the lower bound and leave the upper bound open.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, sequence, Long.MAX_VALUE, count, hasDeleted, false, oaId, null, null);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation sau một thời điểm nào đó
     *
     * @param count number of required conversations
     * @param startTimestamp start timestamp
     * @param conversationFilter a conversation filter
     * @param listener listener
     *
     */
    public void getConversationsAfter(long startTimestamp, int count, ConversationFilter conversationFilter, final CallbackListener<List<Conversation>> listener) {
        // conversationFilter must be non-null.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, startTimestamp, Long.MAX_VALUE, count, conversationFilter.isDeleted(), conversationFilter.isUnread(),conversationFilter.getOaId(), conversationFilter.getChannelTypes(), conversationFilter.getFilterChatStatus());
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation chưa đọc sau một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getUnreadConversationsAfter(long sequence, int count, final CallbackListener<List<Conversation>> listener) {
        getUnreadConversationsAfter(sequence, count, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA chưa đọc sau một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param oaId    khóa của OA
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getUnreadConversationsAfter(long sequence, int count, String oaId, final CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, sequence, Long.MAX_VALUE, count, false, true, oaId, null, null);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation trước một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsBefore(long sequence, int count, final CallbackListener<List<Conversation>> listener) {
        getConversationsBefore(sequence, count, false, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA trước một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param oaId    khóa của OA
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsBefore(long sequence, int count, String oaId, final CallbackListener<List<Conversation>> listener) {
        getConversationsBefore(sequence, count, false, oaId, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation trước một thời điểm nào đó
     *
     * @param sequence   thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count      số conversation muốn lấy
     * @param hasDeleted true: lấy cả conversation bị xóa, false: lấy các conversation đã xóa
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsBefore(long sequence, int count, boolean hasDeleted, final CallbackListener<List<Conversation>> listener) {
        getConversationsBefore(sequence, count, hasDeleted, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA trước một thời điểm nào đó
     *
     * @param sequence   thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count      số conversation muốn lấy
     * @param hasDeleted true: lấy cả conversation bị xóa, false: lấy các conversation đã xóa
     * @param oaId      khóa của OA
     * @param listener   đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationsBefore(long sequence, int count, boolean hasDeleted, String oaId, final CallbackListener<List<Conversation>> listener) {
        // "Before" variants use 0 as the lower bound and sequence as the upper bound.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, 0, sequence, count, hasDeleted, false, oaId, null, null);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation trước một thời điểm nào đó
     *
     * @param count number of required conversations
     * @param finishTimestamp finish timestamp
     * @param conversationFilter a conversation filter
     * @param listener listener
     *
     */
    public void getConversationsBefore(long finishTimestamp, int count, ConversationFilter conversationFilter, final CallbackListener<List<Conversation>> listener) {
        // conversationFilter must be non-null.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, 0, finishTimestamp, count, conversationFilter.isDeleted(), conversationFilter.isUnread(),conversationFilter.getOaId(), conversationFilter.getChannelTypes(), conversationFilter.getFilterChatStatus());
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation chưa đọc trước một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getUnreadConversationsBefore(long sequence, int count, final CallbackListener<List<Conversation>> listener) {
        getUnreadConversationsBefore(sequence, count, null, listener);
    }

    /**
     * Lấy một danh sách gồm một mảng các conversation của OA chưa đọc trước một thời điểm nào đó
     *
     * @param sequence thời điểm bắt đầu tương ứng với các conversation muốn lấy
     * @param count    số conversation muốn lấy
     * @param oaId    khóa của OA
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getUnreadConversationsBefore(long sequence, int count, String oaId, final CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        ChatRequestSender.loadConversations(requestId, this, 0, sequence, count, false, true, oaId, null, null);
    }

    /**
     * Lấy một conversation dựa vào khóa
     *
     * @param conversationId khóa của conversation
     * @param listener       đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversation(final String conversationId, final CallbackListener<Conversation> listener) {
        // Tries the local database first and asks the server only on a miss. The local lookup is
        // skipped when userId is null. The request id and callback are registered before either
        // path runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.requestIdLock) {
                    requestId = ++RequestRegistry.requestCounter;
                }
                if (listener != null) {
                    callbacks.put(requestId, listener);
                }

                Conversation conv = null;
                if (userId != null) {
                    conv = ChatDatabase.getInstance(context).getConversation(conversationId, userId);
                }
                if (conv != null) {
                    if (listener != null)
                        listener.onSuccess(conv);
                } else {
                    ChatRequestSender.loadConversation(requestId, MilatroClient.this, conversationId);
                }
            }
        });

    }

    /**
     * Lấy một conversation từ server dựa vào khóa
     *
     * @param conversationId khóa của conversation
     * @param listener       đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getConversationFromServer(final String conversationId, final CallbackListener<Conversation> listener) {
        // Always asks the server and skips the local cache.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.requestIdLock) {
                    requestId = ++RequestRegistry.requestCounter;
                }
                if (listener != null) {
                    callbacks.put(requestId, listener);
                }
                ChatRequestSender.loadConversation(requestId, MilatroClient.this, conversationId);
            }
        });
    }

    /**
     * Runs on the calling thread, not the executor.
     */
    public User getUser(String userId) {
        return ChatDatabase.getInstance(context).getUser(userId);
    }

    /**
     * Deletes every row in the four chat tables for all users. In-memory maps such as
     * conversationsByLocalId are not touched.
     */
    public void clearDb() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase db = ChatDatabase.getInstance(context);
                SQLiteDatabase writableDb = db.getWritableDatabase();
                writableDb.execSQL("DELETE FROM conversations");
                writableDb.execSQL("DELETE FROM messages");
                writableDb.execSQL("DELETE FROM participants");
                writableDb.execSQL("DELETE FROM users");
            }
        });
    }

    /**
     * Xóa tin nhắn
     *
     * @param conversationId khóa của conversation
     * @param messageIds     danh sách khóa của các tin nhắn muốn xóa
     *
     */
    public void deleteMessages(String conversationId, final JSONArray messageIds, final StatusListener listener) {
        // No connection check. The listener is filed under the request id before the send.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        RequestPayload payload = new RequestPayload(RequestType.DELETE_MESSAGES);
        payload.put("requestId", requestId);
        payload.put("convId", conversationId);
        payload.put("messageIds", messageIds);
        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Lấy danh sách yêu cầu chat cho một trang hoặc một tổng đài viên
     *
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void getChatRequests(final CallbackListener<List<ChatRequest>> listener) {
        // The callback receives the server's list when the reply arrives.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        RequestPayload payload = new RequestPayload(RequestType.CHAT_REQUEST_LOAD);
        payload.put("requestId", requestId);
        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Chặn người dùng
     *
     * @param userId   khóa người dùng muốn chặn
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     *
     */
    public void blockUser(String userId, final StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        // Blocking a user passes a null conversation id. preventAddingToGroup passes the reverse.
        ChatRequestSender.block(this, requestId, userId, null);
    }

    /**
     * Ngăn thêm người dùng vào group
     *
     * @param conversationId
     * @param listener
     */
    public void preventAddingToGroup(String conversationId, final StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        ChatRequestSender.block(this, requestId, null, conversationId);
    }

    /**
     * Cập nhật tập tin của tin nhắn.
     * Thường sử dụng sau khi tải xong tập tin của tin nhắn.
     *
     * @param message  một tin nhắn kiểu tập tin
     *
     */
    public void updateAttachment(Message message) {
        // Runs synchronously on the calling thread. Rows are matched by message id and owning user
        // id. The UPDATE change event is sent even when no row matched.
        ChatDatabase db = ChatDatabase.getInstance(context);
        String[] args = new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getId(), message.getClientId()};
        db.writableDatabase.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?", args);
        if (changeEventListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
            changeEventListener.onChangeEvent(change);
        }
    }

    /**
     * Lấy conversation dựa trên userId của đối phương
     *
     * @param otherId  khóa của đối phương
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     */
    public void getConversationByUserId(String otherId, final CallbackListener<Conversation> listener) {
        // Fails with -1 when userId is null. The listener is called directly, so it must be
        // non-null here.
        if (userId == null) {
            MilatroError error = new MilatroError(-1, "MilatroClient is not connected yet.");
            listener.onError(error);
            return;
        }

        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }

        // The server is asked for the conversation whose participants are exactly the current user
        // and otherId, in that order.
        JSONArray usersArray = new JSONArray();
        usersArray.put(userId);
        usersArray.put(otherId);

        RequestPayload payload = new RequestPayload(RequestType.CHAT_CONVERSATION_FOR_USERS);
        payload.put("requestId", requestId);
        payload.put("participants", usersArray);
        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Lấy số lượng tin nhắn chưa đọc của tất cả conversation
     *
     * @param listener
     */
    public void getTotalUnread(final CallbackListener<Integer> listener) {
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        RequestPayload payload = new RequestPayload(RequestType.CHAT_UNREAD_CONVERSATION_COUNT);
        payload.put("requestId", requestId);
        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Lấy thông tin chat profile
     *
     * @param key
     * @param listener
     */
    public void getChatProfile(String key, final CallbackListener<ChatProfile> listener) {
        // Uses the client's Volley request queue. The key is appended to the URL as given.
        // HTTP failures go to ChatProfileErrorListener, which does not call the listener.
        String getChatProfileUrl = new StringBuilder().append(ApiConfig.getInstance().milatroXBaseUrl).append("/v1/chatcustomer/getsettingandqueues?key=").append(key).toString();
        RequestQueue queue = requestQueue();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, getChatProfileUrl, null, new ChatProfileResponseListener(listener), new ChatProfileErrorListener());
        queue.add(jsObjRequest);
    }

    /**
     * Lấy thông tin token livechat
     *
     * @param key
     * @param username
     * @param email
     * @param listener
     */
    public void getLiveChatToken(String key, String username, String email, final CallbackListener<String> listener) {
        // Every call sends a new random userId, so repeated calls are not tied to one visitor id.
        // HTTP failures do not reach the listener.
        String getLiveChatTokenUrl = new StringBuilder().append(ApiConfig.getInstance().milatroXBaseUrl).append("/v1/chatcustomer?key=")
                .append(key).append("&username=")
                .append(Uri.encode(username)).append("&email=")
                .append(Uri.encode(email)).append("&userId=")
                .append(UUID.randomUUID().toString()).toString();
        RequestQueue queue = requestQueue();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, getLiveChatTokenUrl, null, new LiveChatTokenResponseListener(listener), new LiveChatTokenErrorListener());
        queue.add(jsObjRequest);
    }

    /**
     * Tạo phòng chat
     *
     * @param name
     * @param listener
     */
    public void createLiveChat(String name, final CallbackListener<Conversation> listener) {
        createLiveChat(name, null, listener);
    }

    /**
     * Tạo phòng chat với người dùng có thuộc tính riêng
     *
     * @param name
     * @param customData
     * @param listener
     */
    public void createLiveChat(String name, String customData, final CallbackListener<Conversation> listener) {
        // Always a group with distinct = false and an empty participant list. customData is sent
        // only when it is non-null. Unlike createConversation, nothing is cached in
        // conversationsByLocalId.
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            callbacks.put(requestId, listener);
        }

        // Same local id format as createConversation.
        String localId = deviceId + "-conversation-" + System.currentTimeMillis();

        JSONArray userIdArray = new JSONArray();

        RequestPayload payload = new RequestPayload(RequestType.CHAT_CREATE_CONVERSATION);
        payload.put("requestId", requestId);
        payload.put("localDbId", localId);
        payload.put("distinct", false);
        payload.put("isGroup", true);
        payload.put("name", name);
        payload.put("participants", userIdArray);
        if (customData != null) {
            payload.put("customData", customData);
        }

        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Tạo ticket livechat
     *
     * @param key       key cấu hình chat
     * @param username  tên người dùng
     * @param email     email người dùng
     * @param note      nội dung gửi đến tổng đài viên
     * @param listener
     */
    public void createLiveChatTicket(String key, String username, String email, String note, final StatusListener listener) {
        // A missing phone is sent as an empty string.
        createLiveChatTicket(key, username, email, "", note, listener);
    }

    /**
     * Tạo ticket livechat
     *
     * @param key       key cấu hình chat
     * @param username  tên người dùng
     * @param email     email người dùng
     * @param phone     số điện thoại người dùng
     * @param note      nội dung gửi đến tổng đài viên
     * @param listener
     */
    public void createLiveChatTicket(String key, String username, String email, String phone, String note, final StatusListener listener) {
        // The key is appended to the query string as given and the other values URL-encoded, with a
        // fresh random userId on each call.
        String createLiveChatTicketUrl = new StringBuilder().append(ApiConfig.getInstance().milatroXBaseUrl).append("/v1/chatcustomer/generateticket?key=")
                .append(key).append("&username=")
                .append(Uri.encode(username)).append("&email=")
                .append(Uri.encode(email)).append("&userId=")
                .append(UUID.randomUUID().toString())
                .append("&note=")
                .append(Uri.encode(note))
                .append("&phone=")
                .append(Uri.encode(phone)).toString();
        RequestQueue queue = requestQueue();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, createLiveChatTicketUrl, null, new LiveChatTicketResponseListener(listener), new LiveChatTicketErrorListener());
        queue.add(jsObjRequest);
    }

    /**
     * Cập nhật thông tin người dùng
     *
     * @param fullname name
     * @param email    tên đăng nhập dạng email
     * @param avatar   ảnh đại diện
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     */
    public void updateUser(String fullname, String email, String avatar, final StatusListener listener) {
        // Unset fields stay empty, and updateUser(User, ...) keeps the server's value for those
        // fields.
        User user = new User();
        user.setName(fullname);
        user.setEmail(email);
        user.setAvatarUrl(avatar);
        updateUser(user, listener);
    }

    /**
     * Cập nhật thông tin người dùng
     *
     * @param fullname name
     * @param email    tên đăng nhập dạng email
     * @param avatar   ảnh đại diện
     * @param phone    số điện thoại
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     */
    public void updateUser(String fullname, String email, String avatar, String phone, final StatusListener listener) {
        User user = new User();
        user.setName(fullname);
        user.setEmail(email);
        user.setAvatarUrl(avatar);
        user.setPhone(phone);
        updateUser(user, listener);
    }

    /**
     * Cập nhật thông tin người dùng
     *
     * @param user     đối tượng
     * @param listener đối tượng lắng nghe sự kiện có kết quả trả về hay không
     */
    public void updateUser(final User user, final StatusListener listener) {
        // Reads the current user's info from the server first, then overlays only the fields that
        // are non-empty in user. A field can therefore not be cleared to empty through this
        // method.
        List<String> userIds = new ArrayList<>();
        userIds.add(userId);
        getUserInfo(userIds, new CallbackListener<List<User>>() {
            @Override
            public void onError(MilatroError error) {
                // A failed lookup is forwarded to the listener, and no update is sent.
                super.onError(error);
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(List<User> users) {
                User currentUser = users.get(0);

                if (!EmptyChecks.isEmpty(user.getName())) {
                    currentUser.setName(user.getName());
                }
                if (!EmptyChecks.isEmpty(user.getEmail())) {
                    currentUser.setEmail(user.getEmail());
                }
                if (!EmptyChecks.isEmpty(user.getPhone())) {
                    currentUser.setPhone(user.getPhone());
                }
                if (!EmptyChecks.isEmpty(user.getAvatarUrl())) {
                    currentUser.setAvatarUrl(user.getAvatarUrl());
                }
                if (!EmptyChecks.isEmpty(user.getLocation())) {
                    currentUser.setLocation(user.getLocation());
                }
                if (!EmptyChecks.isEmpty(user.getBrowser())) {
                    currentUser.setBrowser(user.getBrowser());
                }
                if (!EmptyChecks.isEmpty(user.getPlatform())) {
                    currentUser.setPlatform(user.getPlatform());
                }
                if (!EmptyChecks.isEmpty(user.getDevice())) {
                    currentUser.setDevice(user.getDevice());
                }
                if (!EmptyChecks.isEmpty(user.getIpAddress())) {
                    currentUser.setIpAddress(user.getIpAddress());
                }
                if (!EmptyChecks.isEmpty(user.getHostName())) {
                    currentUser.setHostName(user.getHostName());
                }
                if (!EmptyChecks.isEmpty(user.getUserAgent())) {
                    currentUser.setUserAgent(user.getUserAgent());
                }


                StatusListener statusListener = new StatusListener() {
                    @Override
                    public void onSuccess() {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(MilatroError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                };

                int requestId;
                synchronized (RequestRegistry.requestIdLock) {
                    requestId = ++RequestRegistry.requestCounter;
                }
                // The wrapper is registered only when the caller gave a listener.
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, statusListener);
                }
                // Sends every field, both the merged new values and the unchanged server values.
                RequestPayload payload = new RequestPayload(RequestType.CHAT_USER_UPDATE_INFO);
                payload.put("requestId", requestId);
                payload.put("display_name", currentUser.getName());
                payload.put("email", currentUser.getEmail());
                payload.put("avatar_url", currentUser.getAvatarUrl());
                payload.put("phone", currentUser.getPhone());
                payload.put("location", currentUser.getLocation());
                payload.put("browser", currentUser.getBrowser());
                payload.put("platform", currentUser.getPlatform());
                payload.put("device", currentUser.getDevice());
                payload.put("ipaddress", currentUser.getIpAddress());
                payload.put("hostname", currentUser.getHostName());
                payload.put("useragent", currentUser.getUserAgent());
                if (sender != null) {
                    sender.send(payload);
                }
            }
        });
    }

    /**
     * Xóa tin nhắn
     *
     * @param conversationId
     * @param messageIds     danh sách khóa của các tin nhắn muốn xóa
     */
    public void revokeMessages(String conversationId, JSONArray messageIds, boolean revokeAll, StatusListener listener) {
        // A null or empty id array is rejected with -1 before a request id is allocated.
        if (messageIds == null || messageIds.length() == 0) {
            ErrorDispatcher.dispatchError(-1, "No message id found.", listener);
            return;
        }
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }

        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }

        // revokeAll is sent as 1 and false as 0.
        if (revokeAll) {
            ChatRequestSender.revokeMessages(this, requestId, conversationId, messageIds, 1);
        } else {
            ChatRequestSender.revokeMessages(this, requestId, conversationId, messageIds, 0);
        }
    }

    /**
     * Truy cập vào conversation chưa tham gia của AO
     *
     * @param conversationId
     * @param listener
     */
    public void joinOaConversation(String conversationId, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        RequestPayload payload = new RequestPayload(RequestType.CHAT_JOIN_OA_CONVERSATION);
        payload.put("requestId", requestId);
        payload.put("convId", conversationId);

        if (sender != null)
            sender.send(payload);
    }

    /**
     * Thiết lập host cho SDK
     *
     * @param hosts danh sách host
     */
    public void setHost(List<SocketAddress> hosts) {
        // Replaces the static host list shared by all clients. connectSocket uses only the first
        // entry. An empty list makes connect() fetch the address from the API.
        if (!HostList.hosts.isEmpty()) {
            HostList.hosts.clear();
        }
        HostList.hosts.addAll(hosts);
    }

    /**
     * Thiết lập baseUrl cho api
     *
     * @param baseUrl
     */
    public void setBaseAPIUrl(String baseUrl) {
        // Stored in a shared configuration object, so it applies to every later request of every
        // client.
        ApiConfig.getInstance().baseApiUrl = baseUrl;
    }

    /**
     * Thiết lập baseUrl cho api stringeex
     *
     * @param baseUrl
     */
    public void setMilatroXBaseUrl(String baseUrl) {
        // Shared by the chat profile, live chat token and ticket requests.
        ApiConfig.getInstance().milatroXBaseUrl = baseUrl;
    }

    /**
     * A null or empty list fails with -2 and allocates no request id.
     */
    public void getUserInfo(List<String> userIds, final CallbackListener<List<User>> listener) {
        if (EmptyChecks.isEmptyList(userIds)) {
            if (listener != null) {
                listener.onError(new MilatroError(-2, "UserIds are invalid"));
            }
            return;
        }

        int requestId;
        synchronized (RequestRegistry.requestIdLock) {
            requestId = ++RequestRegistry.requestCounter;
        }

        // Ids are joined into one string, with each id after the first preceded by ", ". For
        // example "a", "b" and "c" become "a, b, c".
        String ids = "";
        for (String uid : userIds) {
            if (EmptyChecks.isEmpty(ids)) {
                ids = StringUtils.join(ids, uid);
            } else {
                ids = ids + ", " + uid;
            }
        }

        if (listener != null) {
            callbacks.put(requestId, listener);
        }
        RequestPayload payload = new RequestPayload(RequestType.GET_USER_INFO);
        payload.put("requestId", requestId);
        payload.put("userIds", ids);
        if (sender != null) {
            sender.send(payload);
        }
    }

    /**
     * Static helper. It returns the value it just set.
     */
    public static boolean setAlreadyConnected(MilatroClient client, boolean alreadyConnected) {
        client.alreadyConnected = alreadyConnected;
        return alreadyConnected;
    }

    /**
     * Static helper. It returns the value it just set.
     */
    public static boolean setReconnecting(MilatroClient client, boolean reconnecting) {
        client.reconnecting = reconnecting;
        return reconnecting;
    }

    /**
     * Mở kết nối socket đến host đầu tiên
     *
     * @param client đối tượng MilatroClient
     * @param token  access_token
     */
    public static void connectSocket(MilatroClient client, String token) {
        // Always uses the first configured host. Retry count and reconnecting state are reset for
        // the new attempt, and the token is kept for later use.
        client.reconnecting = false;
        SocketAddress address = HostList.hosts.get(0);
        client.retryCount = 0;
        client.accessToken = token;
        String ip = address.getIp();
        String ipv4 = "";
        String ipv6 = "";
        try {
            // When the host name resolves to several addresses, the last IPv4 and the last IPv6
            // address win. If resolution fails, ip stays the configured host string.
            InetAddress inets[] = InetAddress.getAllByName(address.getIp());
            if (inets != null) {
                for (InetAddress inet : inets) {
                    if (inet != null) {
                        if (inet instanceof Inet4Address) {
                            ipv4 = inet.getHostAddress();
                        } else if (inet instanceof Inet6Address) {
                            ipv6 = inet.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // true when the device has a non-loopback IPv4 address
        boolean ip4Local = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface current = interfaces.nextElement();
                    Enumeration<InetAddress> addrs = current.getInetAddresses();
                    if (addrs != null) {
                        while (addrs.hasMoreElements()) {
                            InetAddress currentAddr = addrs.nextElement();
                            String add = currentAddr.getHostAddress();
                            if (add != null && !currentAddr.isLoopbackAddress()) {
                                if (add.length() < 17)
                                    ip4Local = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Prefers the resolved IPv4 address when the device has such a local address, and
        // otherwise the IPv6 address. Either choice applies only when resolution produced one.
        if (ip4Local) {
            if (!EmptyChecks.isEmpty(ipv4))
                ip = ipv4;
        } else {
            if (!EmptyChecks.isEmpty(ipv6))
                ip = ipv6;
        }
        // disconnect() sets these to null, so they are recreated on reconnect.
        if (client.sender == null) {
            client.sender = new ConnectionWorker(client);
        }
        if (client.monitor == null) {
            client.monitor = new ConnectionMonitor();
        }
        SocketEventHandler handler = new SocketEventHandler(client);
        client.socket = new SocketConnection(handler, ip, address.getPort(), true, address.getSslAcceptedIP());
        // The sender and monitor are pointed at the new socket before it starts.
        client.sender.socket = client.socket;
        client.monitor.socket = client.socket;
        try {
            // start() is called only when the sender is not already running.
            if (!client.sender.running) {
                client.sender.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception from start() is only printed, and the method returns normally.
        try {
            client.socket.start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * When reconnecting, it waits first and then doubles the delay. The first retry waits 500 ms,
     * the next 1000 ms, and so on up to 5000. The sleep blocks whichever thread called this, which
     * is the executor when called from connect().
     */
    public static void fetchServerAddress(MilatroClient client, String token) {
        if (client.reconnecting) {
            try {
                Thread.sleep(client.reconnectDelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(MilatroClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            client.reconnectDelay *= 2;
            if (client.reconnectDelay > client.maxReconnectDelay) {
                client.reconnectDelay = client.maxReconnectDelay;
            }
        }

        final RequestQueue queue = client.requestQueue();
        StringBuilder sb = new StringBuilder();
        // Asks the API for server addresses, passing the token in the query string. The reply and
        // error listeners receive both the client and the token.
        sb.append(ApiConfig.getInstance().baseApiUrl).append("/v2/getStringeeServerAddress").append("?access_token=").append(token);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, sb.toString(), null, new ServerAddressResponseListener(client, token), new ServerAddressErrorListener(client, token));
        queue.add(jsObjRequest);
    }
}
