/*
 * Plain int constants, so a frame's service number is matched directly in SocketEventHandler's
 * switch statements. Requests use 1 to 20, and events the server sends unprompted start at 101.
 * onFrame handles AUTHEN, the events and typing first, and treats every other kind as a reply.
 */
package unnamed;

/**
 * The kinds of frames between the client and the chat server. A request and its reply carry the
 * same kind; the server's own events have kinds of their own.
 */
public final class RequestType {
    public static final int AUTHEN = 1;
    public static final int PING = 2;
    public static final int PUSH_DEVICE_TOKEN_REGISTER = 3;
    public static final int PUSH_DEVICE_TOKEN_UNREGISTER = 4;
    public static final int CUSTOM_MESSAGE = 5;
    public static final int CHANGE_ATTRIBUTE = 6;
    public static final int CHAT_CREATE_CONVERSATION = 7;
    public static final int CHAT_LOAD_CONVERSATIONS = 8;
    public static final int CHAT_LOAD_CONVERSATION = 9;
    public static final int CHAT_CONVERSATION_FOR_USERS = 10;
    public static final int CHAT_UNREAD_CONVERSATION_COUNT = 11;
    public static final int GET_USER_INFO = 12;
    public static final int CHAT_USER_UPDATE_INFO = 13;
    public static final int DELETE_MESSAGES = 14;
    public static final int REVOKE_MESSAGES = 15;
    public static final int BLOCK = 16;
    public static final int CHAT_JOIN_OA_CONVERSATION = 17;
    public static final int CHAT_REQUEST_LOAD = 18;
    /**
     * The typing kinds arrive as server events about other users and are handled in onFrame rather
     * than as replies.
     */
    public static final int USER_BEGIN_TYPING = 19;
    public static final int USER_END_TYPING = 20;

    // events sent by the server
    public static final int CUSTOM_MESSAGE_FROM_OTHER = 101;
    public static final int CHAT_REQUEST = 102;
}
