/*
 * Compares two conversations' names case-insensitively. A null name is treated as empty, so
 * unnamed conversations sort before every named one.
 */
package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by name, A to Z ignoring case; a null name counts as "".
 */
public class ConversationNameComparator implements Comparator<Conversation> {
    @Override
    public int compare(Conversation first, Conversation second) {
        String firstName = first.getName() == null ? "" : first.getName();
        String secondName = second.getName() == null ? "" : second.getName();
        return firstName.compareToIgnoreCase(secondName);
    }
}
