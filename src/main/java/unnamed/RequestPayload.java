/*
 * Collects body fields through put, and toString joins the type and body into one JSON text.
 * SocketConnection.send writes that text followed by a newline.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame to the chat server: its kind and its body. On the wire it is one JSON object a line,
 * {"service": type, "body": {...}}.
 */
public class RequestPayload {
    public final int type;
    public final JSONObject body = new JSONObject();

    public RequestPayload(int type) {
        this.type = type;
    }

    /**
     * A value that org.json rejects, such as a NaN double, is only printed, and the key stays
     * unset.
     */
    public void put(String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject frame = new JSONObject();
        try {
            frame.put("service", type);
            frame.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return frame.toString();
    }
}
