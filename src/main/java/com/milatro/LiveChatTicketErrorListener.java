/*
 * Handles Volley failures of the ticket request by discarding them, calling nothing.
 */
package com.milatro;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class LiveChatTicketErrorListener implements Response.ErrorListener {
    public final void onErrorResponse(VolleyError error) {
    }
}
