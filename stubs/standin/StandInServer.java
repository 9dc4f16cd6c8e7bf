// A stand-in for the chat server and its HTTP API, which can't be had here. It runs on 127.0.0.1
// in the JVM that starts it, keeps everything in memory and does the work each request asks.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestType;

/**
 * The network side: the HTTP API (server address, chat profile, live chat token, ticket) and the
 * TLS chat socket, one JSON frame {"service", "body"} a line, as unnamed.SocketConnection speaks
 * it. Sign-in stands in too: an access token reads "projectId:userId".
 */
public class StandInServer {
    private static File keyStoreFile;

    public final ChatStore store = new ChatStore(this);
    private HttpServer http;
    private ServerSocket chat;
    private final List<Session> sessions = new ArrayList<>();

    public static String token(int projectId, String userId) {
        return projectId + ":" + userId;
    }

    /**
     * Starts both servers on free ports of 127.0.0.1, with the users, conversations and chat
     * profiles of the data file when one is given.
     */
    public static StandInServer start(String dataFile) throws Exception {
        StandInServer server = new StandInServer();
        if (dataFile != null) {
            server.store.load(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.chat = tlsContext().getServerSocketFactory().createServerSocket(0, 50, loopback);
        server.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.http.createContext("/", server::serveHttp);
        server.http.start();
        Thread acceptor = new Thread(server::acceptChat, "stand-in chat");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int chatPort() {
        return chat.getLocalPort();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        chat.close();
        for (Session session : new ArrayList<>(sessions)) {
            session.close();
        }
    }

    /**
     * Drops every link of the user, as a server does when it goes away.
     */
    public void dropConnections(int projectId, String userId) {
        for (Session session : connected(projectId, userId)) {
            session.close();
        }
    }

    /**
     * From now on the user's links get no answer, as when a server hangs.
     */
    public void silence(int projectId, String userId) {
        for (Session session : connected(projectId, userId)) {
            session.silent = true;
        }
    }

    /**
     * A key made at the first start, with keytool, kept for the JVM's life.
     */
    private static synchronized SSLContext tlsContext() throws Exception {
        char[] password = "stand-in".toCharArray();
        if (keyStoreFile == null) {
            File file = new File(Files.createTempDirectory("stand-in").toFile(), "key.p12");
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "stand-in",
                    "-dname", "CN=localhost").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            keyStoreFile = file;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        JSONObject answer;
        try {
            if (path.startsWith("/v2/") && path.endsWith("ServerAddress")) {
                JSONObject server = new JSONObject().put("ip", "127.0.0.1").put("port", chatPort()).put("sslAcceptedIP", "127.0.0.1");
                answer = new JSONObject().put("servers", new JSONArray().put(server));
            } else if (path.equals("/v1/chatcustomer/getsettingandqueues")) {
                answer = store.chatProfile(query.get("key"));
            } else if (path.equals("/v1/chatcustomer")) {
                answer = store.liveChatToken(query.get("key"), query.get("userId"), query.get("username"), query.get("email"));
            } else if (path.equals("/v1/chatcustomer/generateticket")) {
                answer = store.ticket(query);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void acceptChat() {
        while (!chat.isClosed()) {
            try {
                Session session = new Session(chat.accept());
                synchronized (sessions) {
                    sessions.add(session);
                }
                Thread reader = new Thread(session::read, "stand-in session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The signed-in links of a user.
     */
    List<Session> connected(int projectId, String userId) {
        List<Session> found = new ArrayList<>();
        synchronized (sessions) {
            for (Session session : sessions) {
                ChatStore.Account account = session.account;
                if (account != null && account.projectId == projectId && account.userId.equals(userId)) {
                    found.add(session);
                }
            }
        }
        return found;
    }

    /**
     * One client's link.
     */
    class Session {
        private final Socket socket;
        private final Writer writer;
        volatile ChatStore.Account account;
        volatile boolean silent;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void read() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject frame = new JSONObject(line);
                    int service = frame.getInt("service");
                    JSONObject body = frame.getJSONObject("body");
                    JSONObject reply;
                    if (service == RequestType.AUTHEN) {
                        reply = signIn(body.optString("accessToken"));
                    } else if (account == null) {
                        reply = ChatStore.error(2, "Not signed in");
                    } else {
                        reply = store.handle(account, service, body);
                    }
                    if (reply != null && !silent) {
                        if (body.has("requestId")) {
                            reply.put("requestId", body.get("requestId"));
                        }
                        send(service, reply);
                    }
                }
            } catch (IOException | JSONException e) {
                // the link is gone
            } finally {
                close();
            }
        }

        /**
         * Refuses an empty or unreadable token.
         */
        private JSONObject signIn(String token) throws JSONException {
            int colon = token.indexOf(':');
            if (colon > 0 && colon < token.length() - 1 && token.substring(0, colon).matches("\\d{1,9}")) {
                ChatStore.Account signedIn = store.account(Integer.parseInt(token.substring(0, colon)), token.substring(colon + 1));
                account = signedIn;
                return new JSONObject().put("r", 0).put("userId", signedIn.userId).put("projectId", signedIn.projectId);
            }
            return ChatStore.error(1, "Access token is invalid");
        }

        synchronized void send(int service, JSONObject body) {
            try {
                writer.write(new JSONObject().put("service", service).put("body", body).toString() + "\n");
                writer.flush();
            } catch (IOException | JSONException e) {
                close();
            }
        }

        void close() {
            synchronized (sessions) {
                sessions.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
