/*
 * Mutable bean handed to createConversation. Every field starts at its Java default, so a new
 * instance has no name, is neither group nor distinct, and has a null official account, custom
 * data and creator id.
 */
package com.milatro.messaging;

/**
 * What createConversation makes: its name, whether it is a group, whether one conversation per
 * member set is kept (distinct), its official account, custom data and creator.
 */
public class ConversationOptions {
    private String name;
    private boolean group;
    private boolean distinct;
    private String oaId;
    private String customData;
    /**
     * A user id string. Nothing here checks it against the members passed with the options.
     */
    private String creatorId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }
}
