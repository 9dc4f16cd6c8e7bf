/*
 * Both callbacks get the same three values: the conversation id, the typing user's id and the
 * display name.
 */
package com.milatro.messaging.listeners;

/**
 * Told when another member of a conversation begins or ends typing.
 */
public interface UserTypingEventListener {
    void onBeginTyping(String conversationId, String userId, String displayName);

    void onEndTyping(String conversationId, String userId, String displayName);
}
