/*
 * Declares the callbacks a client raises: connect and disconnect, each flagged when part of a
 * reconnect, connection errors, and custom JSON messages from other users.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Told of what happens to the client's connection, and of custom messages from other users.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onCustomMessage(String fromUserId, JSONObject message);
}
