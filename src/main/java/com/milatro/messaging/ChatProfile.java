/*
 * Plain data holder with public mutable fields and no logic. queues, like the other references,
 * stays null until set.
 */
package com.milatro.messaging;

import java.util.List;

/**
 * Live chat settings of a key, with its queues, as the chat profile request answers them.
 */
public class ChatProfile {
    public String id;
    public String portal;
    public int projectId;
    public String language;
    public String background;
    public boolean autoCreateTicket;
    public String popupAnswerUrl;
    public int agentMaxServe;
    public boolean enabled;
    public String businessHourId;
    public String hour;
    public boolean fbAsLiveChat;
    public boolean zaloAsLiveChat;
    public String logoUrl;
    public List<Queue> queues;
}
