/*
 * Request naming a friend id and a message sequence number, both set by the constructor and
 * printed by toString.
 */
package com.talvario.sdk.types;

public class MarkMessagesReadRequest {

    public int friendId;

    public int messageSequence;

    public MarkMessagesReadRequest(int friendId, int messageSequence) {
        this.friendId = friendId;
        this.messageSequence = messageSequence;
    }

    @Override
    public String toString() {
        return "MarkMessagesReadRequest [friendId=" + friendId
                + ", messageSequence=" + messageSequence + "]";
    }
}
