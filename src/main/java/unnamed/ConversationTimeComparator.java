/*
 * Ascending comparator on createdAt using Long.compare, so createdAt 100 sorts before 200.
 */
package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by their creation time (createdAt), the oldest first.
 */
public class ConversationTimeComparator implements Comparator<Conversation> {
    @Override
    public int compare(Conversation first, Conversation second) {
        return Long.compare(first.createdAt, second.createdAt);
    }
}
