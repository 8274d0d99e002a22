package com.talvario.sdk.types;

import java.util.Date;

/**
 * Defines a social message between the user and a friend (from the perspective of the
 * owning user). Note that a message has no content of its own.
 * 
 */
public class SocialMessage {
    
    /**
     * Only messageDate, friendId and messageType take part in serialization; the transient fields
     * stay local.
     */
    public Date    messageDate;
    public int  friendId; 
    public transient int localMsgId; // local id, not serialized
    public transient boolean wasSent; // outbound if true, inbound if false
    public SocialMessageType messageType;

    /**
     * Leaves localMsgId at its default of 0; use the other constructor when the local id is known.
     */
    public SocialMessage(int friendId, Date messageDate, boolean wasSent, SocialMessageType messageType) {
        this.friendId = friendId;
        this.messageDate = messageDate;
        this.messageType = messageType;
        this.wasSent = wasSent;
    }

    @Override
    public String
    toString() 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SocialMessage [localMsgId=")
               .append(localMsgId)
               .append(", friendId=")
               .append(friendId)
               .append(", wasSent=")
               .append(wasSent)
               .append(", messageDate=")
               .append(messageDate)
               .append(", messageType=")
               .append(messageType)
               .append("]");
        
        return builder.toString();
    }

    /**
     * Same fields as the other constructor in a different parameter order, plus the local id.
     */
    public SocialMessage(int localMsgId, int friendId, boolean wasSent,
                          Date messageDate, SocialMessageType messageType) {
        this.localMsgId = localMsgId;
        this.friendId = friendId;
        this.wasSent = wasSent;
        this.messageDate = messageDate;
        this.messageType = messageType;
    }
}
