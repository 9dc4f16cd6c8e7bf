/*
 * Reports the result of the live-chat ticket HTTP request to a StatusListener. The listener gets
 * onSuccess when r is 0 and a MilatroError otherwise. The listener may be null; the reply is then
 * parsed but nobody is told.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveChatTicketResponseListener implements Response.Listener<JSONObject> {
    /**
     * May be null: every call on it is guarded.
     */
    public final StatusListener listener;

    public LiveChatTicketResponseListener(StatusListener listener) {
        this.listener = listener;
    }

    public final void onResponse(JSONObject response) {
        try {
            int r = response.getInt("r");
            // Only r is required. msg is optional and defaults to "". A reply without r is reported
            // with code -1.
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    String m = response.optString("msg", "");
                    listener.onError(new MilatroError(r, m));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
