/*
 * Holds the options of a conversation load as a mutable bean. A new filter has both flags false
 * and oaId and both lists null.
 */
package com.milatro.messaging;

import java.util.List;

/**
 * Which conversations a load returns: deleted ones too, only unread ones, only those of an
 * official account, of the given channel types or of the given chat statuses. A null list does
 * not filter.
 */
public class ConversationFilter {
    private boolean deleted;
    private boolean unread;
    private String oaId;
    /**
     * The setters store the caller's list itself, so later changes the caller makes to it show
     * through in the filter.
     */
    private List<Conversation.ChannelType> channelTypes;
    /**
     * Statuses are plain integers with no enum here, so any value passes through unchecked.
     */
    private List<Integer> filterChatStatus;

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId;
    }

    public List<Conversation.ChannelType> getChannelTypes() {
        return channelTypes;
    }

    public void setChannelTypes(List<Conversation.ChannelType> channelTypes) {
        this.channelTypes = channelTypes;
    }

    public List<Integer> getFilterChatStatus() {
        return filterChatStatus;
    }

    public void setFilterChatStatus(List<Integer> filterChatStatus) {
        this.filterChatStatus = filterChatStatus;
    }
}
