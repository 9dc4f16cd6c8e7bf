/*
 * Process-wide singleton created eagerly at class load. Its two fields are volatile, so a URL set
 * on one thread is seen by the others.
 */
package unnamed;

/**
 * The HTTP API base URLs, shared by every client: baseApiUrl serves the chat server addresses,
 * milatroXBaseUrl the live chat requests.
 */
public final class ApiConfig {
    private static final ApiConfig instance = new ApiConfig();

    public volatile String baseApiUrl;
    public volatile String milatroXBaseUrl;

    public static ApiConfig getInstance() {
        return instance;
    }
}
