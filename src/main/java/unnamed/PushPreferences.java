/*
 * A singleton whose static preferences and editor are bound again to the given context's private
 * store on every getInstance call. save then writes one JSON string per key through that editor
 * and commits it synchronously, so getInstance must have been called before save is used.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push tokens this application registered, with their status, in its private preferences.
 */
public final class PushPreferences {
    private static PushPreferences instance;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static synchronized PushPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new PushPreferences();
        }
        // Binding again on every call means save always uses the editor from the most recent
        // getInstance.
        preferences = context.getSharedPreferences("com.milatro.android.push", Context.MODE_PRIVATE);
        editor = preferences.edit();
        return instance;
    }

    /**
     * Stores {"token": token, "status": status} under key.
     */
    public void save(String key, String token, String status) {
        JSONObject value = new JSONObject();
        try {
            value.put("token", token);
            value.put("status", status);
        } catch (JSONException e) {
            // A failed put is only printed, and the string stored then lacks that field.
            e.printStackTrace();
        }
        editor.putString(key, value.toString());
        // commit writes before returning; its boolean result is ignored.
        editor.commit();
    }
}
