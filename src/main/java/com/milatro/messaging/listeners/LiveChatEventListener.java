/*
 * Single-method interface receiving each ChatRequest, so a lambda can implement it.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;

/**
 * Told when a visitor asks the agents of the project for a live chat.
 */
public interface LiveChatEventListener {
    void onReceiveChatRequest(ChatRequest chatRequest);
}
