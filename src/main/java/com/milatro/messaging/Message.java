/*
 * Keeps a message's id, the cache owner's user id and its file attachment details, matching the
 * message_id, user_id, file_path, thumbnail and file_url columns of ChatDatabase's messages table.
 * Its nested Type and State enums are also used by Conversation for the last message. Both map
 * integers back to constants with a fallback, so an unexpected stored value never fails a read.
 */
package com.milatro.messaging;

/**
 * A chat message, as far as the local cache keeps its attachment.
 */
public class Message {
    public enum Type {
        /**
         * Values start at 1, so a stored 0 has no constant and reads back as TEXT.
         */
        TEXT(1), PHOTO(2), VIDEO(3), AUDIO(4), FILE(5);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives TEXT.
         */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    public enum State {
        /**
         * Values run 0 to 4 in declaration order. For example, getState(3) gives DELIVERED and
         * getState(-1) gives INITIALIZE.
         */
        INITIALIZE(0), SENDING(1), SENT(2), DELIVERED(3), READ(4);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives INITIALIZE.
         */
        public static State getState(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return INITIALIZE;
        }
    }

    private String id;
    private String clientId;
    private String filePath;
    private String thumbnail;
    private String fileUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The user id of the cache's owner.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
