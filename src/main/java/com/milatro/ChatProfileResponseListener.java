/*
 * Parses the JSON reply of the chat-profile HTTP request into a ChatProfile and hands it to the
 * CallbackListener given at construction. A reply with r == 0 is a success: the chatProfile object
 * and the queues array are read, then onSuccess receives the profile. Any other r goes to onError
 * together with the reply's msg. Parse failures end in onError with code -1, so each reply yields
 * exactly one callback.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.Queue;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatProfileResponseListener implements Response.Listener<JSONObject> {
    /**
     * Receives the parsed profile or the error. It must not be null, since every call on it is
     * unchecked.
     */
    public final CallbackListener listener;

    public ChatProfileResponseListener(CallbackListener listener) {
        this.listener = listener;
    }

    /**
     * Missing required fields throw JSONException. The listener then gets onError with code -1.
     */
    public final void onResponse(JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                ChatProfile chatProfile = new ChatProfile();
                JSONObject dChatProfile = response.getJSONObject("chatProfile");
                if (dChatProfile != null) {
                    // Fields read with getString or getInt are required. A reply missing any of
                    // them is reported as an error.
                    chatProfile.id = dChatProfile.getString("id");
                    chatProfile.portal = dChatProfile.getString("portal");
                    chatProfile.projectId = dChatProfile.getInt("project_id");
                    chatProfile.language = dChatProfile.getString("language");
                    chatProfile.background = dChatProfile.getString("background");
                    // Only the value 1 sets the flag. A value of 0, 2 or any other number leaves
                    // it false.
                    chatProfile.autoCreateTicket = dChatProfile.getInt("auto_create_ticket") == 1;
                    chatProfile.popupAnswerUrl = dChatProfile.getString("popup_answer_url");
                    // Optional: a missing or non-numeric value gives 0.
                    chatProfile.agentMaxServe = dChatProfile.optInt("agent_max_serve");
                    // Optional flags: a missing key means false, and as above only 1 means true.
                    chatProfile.enabled = dChatProfile.optInt("enabled", 0) == 1;
                    chatProfile.businessHourId = dChatProfile.getString("business_hour_id");
                    chatProfile.hour = dChatProfile.getString("hour");
                    chatProfile.fbAsLiveChat = dChatProfile.optInt("facebook_as_livechat", 0) == 1;
                    chatProfile.zaloAsLiveChat = dChatProfile.optInt("zalo_as_livechat", 0) == 1;
                    chatProfile.logoUrl = dChatProfile.getString("logo_url");
                }
                // The queues key is required even when the profile has no queues. A missing array
                // fails the whole reply, while an empty one only leaves chatProfile.queues
                // unassigned.
                JSONArray dQueues= response.getJSONArray("queues");
                if (dQueues != null && dQueues.length() > 0) {
                    List<Queue> queues = new ArrayList<Queue>();
                    for (int i = 0; i < dQueues.length(); i++) {
                        // Each queue must have both id and name. Otherwise the whole reply is
                        // reported as an error.
                        JSONObject dQueue = dQueues.getJSONObject(i);
                        Queue queue= new Queue();
                        queue.id = dQueue.getString("id");
                        queue.name = dQueue.getString("name");
                        queues.add(queue);
                    }
                    chatProfile.queues = queues;
                }
                // Reached only when every required read above succeeded. Any JSONException skips
                // this call.
                listener.onSuccess(chatProfile);
            } else {
                // msg is required on this path. Without it, the listener gets code -1 and the
                // parse message instead of code r.
                String m = response.getString("msg");
                listener.onError(new MilatroError(r, m));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(new MilatroError(-1, e.getMessage()));
        }
    }
}
