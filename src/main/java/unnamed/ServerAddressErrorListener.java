/*
 * Volley error callback for the server address request. On failure it marks the client as
 * reconnecting and runs fetchServerAddress again on the client's executor with the same token.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.MilatroClient;

/**
 * Asks the API again, with the reconnect backoff, while the client still wants to be connected.
 */
public final class ServerAddressErrorListener implements Response.ErrorListener {
    private final MilatroClient client;
    private final String token;

    public ServerAddressErrorListener(MilatroClient client, String token) {
        this.client = client;
        this.token = token;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // alreadyConnected is false after a refused token (see onAuthen), and then the retry loop
        // stops here.
        if (!client.alreadyConnected) {
            return;
        }
        MilatroClient.setReconnecting(client, true);
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroClient.fetchServerAddress(client, token);
            }
        });
    }
}
