/*
 * Holds only the type string of a message queued by key.
 */
package unnamed;

/**
 * A message queued by key in MilatroClient.queueMessage.
 */
public class ChatMessage {
    public String type;
}
