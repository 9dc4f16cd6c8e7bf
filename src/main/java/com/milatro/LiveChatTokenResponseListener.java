/*
 * Turns the JSON reply of the live-chat token HTTP request into one call on the CallbackListener
 * given at construction. On success that call carries the access token; otherwise it carries a
 * MilatroError.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveChatTokenResponseListener implements Response.Listener<JSONObject> {
    /**
     * Must not be null: unlike the ticket listener, it is called without a check.
     */
    public final CallbackListener listener;

    public LiveChatTokenResponseListener(CallbackListener listener) {
        this.listener = listener;
    }

    public final void onResponse(JSONObject response) {
        try {
            int r = response.getInt("r");
            // r == 0 passes access_token to onSuccess. Any other r is reported with msg. A missing
            // field throws, and onError gets code -1.
            if (r == 0) {
                String token = response.getString("access_token");
                listener.onSuccess(token);
            } else {
                String m = response.getString("msg");
                listener.onError(new MilatroError(r, m));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(new MilatroError(-1, e.getMessage()));
        }
    }
}
