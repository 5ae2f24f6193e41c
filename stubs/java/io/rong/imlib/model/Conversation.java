// Stand-in for the chat cloud's SDK (its server can't be had here): a conversation the user takes part in.
package io.rong.imlib.model;

public class Conversation {
    /**
     * The real SDK has more types, such as GROUP and SYSTEM; only these two exist here.
     */
    public enum ConversationType {
        PRIVATE, CHATROOM
    }

    private final ConversationType conversationType;
    private final String targetId;

    public Conversation(ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }
}
