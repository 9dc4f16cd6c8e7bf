/*
 * Wraps a code and message into a MilatroError and passes it to the StatusListener's onError,
 * doing nothing when the listener is null.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ErrorDispatcher {
    /**
     * Tells the listener, when there is one, of the error.
     */
    public static void dispatchError(int code, String message, StatusListener listener) {
        if (listener != null) {
            listener.onError(new MilatroError(code, message));
        }
    }
}
