/*
 * Descending comparator: Long.compare with the arguments swapped puts updatedAt 200 before 100,
 * and equal times compare as 0.
 */
package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by their last update (updatedAt), the most recent first.
 */
public class ConversationRecencyComparator implements Comparator<Conversation> {
    @Override
    public int compare(Conversation first, Conversation second) {
        return Long.compare(second.updatedAt, first.updatedAt);
    }
}
