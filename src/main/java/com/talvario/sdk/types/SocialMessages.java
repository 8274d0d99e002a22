/*
 * A wrapper around a list of SocialMessage. One constructor keeps the caller's list by reference,
 * and the other builds a new one-element ArrayList.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class SocialMessages {
    
    public final List<SocialMessage> messages;

    public SocialMessages(List<SocialMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "SocialMessages{" +
                "messages=" + messages +
                '}';
    }

    /**
     * The new list is mutable, so more messages can be added through the public field.
     */
    public SocialMessages(SocialMessage sm) {
        this.messages = new ArrayList<SocialMessage>();
        this.messages.add(sm);
    }
}
