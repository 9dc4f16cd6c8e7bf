/*
 * Volley success callback. It parses response.servers into SocketAddress entries, installs them
 * through client.setHost, and then opens the socket on the client's executor with the same token.
 */
package unnamed;

import com.android.volley.Response;
import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the chat servers that the API gives as the host list and connects to the first, unless
 * the client was disconnected meanwhile.
 */
public final class ServerAddressResponseListener implements Response.Listener<JSONObject> {
    private final MilatroClient client;
    private final String token;

    public ServerAddressResponseListener(MilatroClient client, String token) {
        this.client = client;
        this.token = token;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The same guard as in the error listener: a client that no longer wants a connection
        // ignores the reply.
        if (!client.alreadyConnected) {
            return;
        }
        try {
            JSONArray servers = response.getJSONArray("servers");
            List<SocketAddress> hosts = new ArrayList<>();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // ip and port are required, so one malformed entry throws and discards the whole
                // list. sslAcceptedIP is optional and becomes an empty string when it is missing.
                hosts.add(new SocketAddress(server.getString("ip"), server.getInt("port"), server.optString("sslAcceptedIP")));
            }
            client.setHost(hosts);
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    MilatroClient.connectSocket(client, token);
                }
            });
        } catch (JSONException e) {
            // A parse failure is only printed, and no connect or retry is scheduled from here.
            e.printStackTrace();
        }
    }
}
