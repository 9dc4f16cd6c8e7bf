/*
 * Models a conversation as public fields plus a few accessors. Three nested enums map stored
 * integers to constants, and each lookup falls back to its NORMAL constant, so a value with no
 * constant reads back as NORMAL. ChatDatabase writes each field to a column and reads it back by
 * index. The last-message fields reuse Message's Type and State.
 */
package com.milatro.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation as its owner (localOwnerId) sees it, with its members.
 */
public class Conversation {
    public enum Type {
        NORMAL(0);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives NORMAL.
         */
        public static Type getType(int value) {
            // Linear scan over values(). With a single constant, getType(0) and getType(7) both
            // give NORMAL.
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NORMAL;
        }
    }

    /**
     * Whether the owner deleted the conversation.
     */
    public enum State {
        /**
         * The int values, not the ordinals, are what ChatDatabase stores. Reordering the constants
         * keeps old rows intact, but changing a value changes what they read as.
         */
        NORMAL(0), DELETED(1);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives NORMAL.
         */
        public static State getState(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return NORMAL;
        }
    }

    public enum ChannelType {
        /**
         * Stored in the cache's type column. For example, getType(2) gives FACEBOOK, while
         * getType(9) gives NORMAL, which cannot be told apart from a stored 0.
         */
        NORMAL(0), LIVECHAT(1), FACEBOOK(2), ZALO(3);

        private final int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives NORMAL.
         */
        public static ChannelType getType(int value) {
            for (ChannelType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NORMAL;
        }
    }

    /**
     * Row id of the cache's conversations table. It is set only when ChatDatabase reads a row
     * back, and saveConversation never writes it.
     */
    public int dbId;
    /**
     * saveConversation writes this only when it is not null, so a null here leaves an existing
     * row's local_id unchanged on update.
     */
    public String localId;
    public String id;
    private String name;
    public boolean group;
    public boolean distinct;
    public String localOwnerId;
    public long createdAt;
    public String lastMsgSender;
    public String lastMsgText;
    /**
     * These defaults keep the enum fields non-null, which saveConversation needs because it calls
     * getValue on each of them.
     */
    public Message.Type lastMsgType = Message.Type.TEXT;
    public int lastMsgSeq;
    public String creator;
    public long lastMsgTime;
    public Message.State lastMsgState = Message.State.INITIALIZE;
    public Type type = Type.NORMAL;
    public State state = State.NORMAL;
    public int totalUnread;
    public String lastMsgId;
    public long updatedAt;
    public String lastMsgSenderName;
    public long readTime;
    public String lastMsgCustomData;
    public ChannelType channelType = ChannelType.NORMAL;
    public boolean ended;
    public String oaId;
    public String customData;
    public String extraInfo;
    public String extraData;
    /**
     * Null until set or added. saveConversation leaves stored members alone when this is null, but
     * clears them when it is an empty list.
     */
    public List<User> participants;

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isDistinct() {
        return distinct;
    }

    /**
     * The user id of the conversation's owner in the local cache.
     */
    public String getClientId() {
        return localOwnerId;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public String getOaId() {
        return oaId;
    }

    public String getCustomData() {
        return customData;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * Creates the list on first use, so adding to a conversation with null participants still
     * works.
     */
    public void addParticipant(User user) {
        if (participants == null) {
            participants = new ArrayList<>();
        }
        participants.add(user);
    }
}
