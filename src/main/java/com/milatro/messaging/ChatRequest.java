/*
 * Plain data holder naming the conversation and the visiting customer.
 */
package com.milatro.messaging;

/**
 * A visitor's request for a live chat, sent to the agents of the project.
 */
public class ChatRequest {
    public String convId;
    public String customerId;
    public String customerName;
}
