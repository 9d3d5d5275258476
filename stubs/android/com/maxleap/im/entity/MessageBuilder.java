// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im.entity;

/** Builds a {@link Message}; {@link #text(String)} ends the chain. */
public class MessageBuilder {

    private boolean push = true;
    private String toRoom;
    private String remark;
    private String fromId;
    private String fromGid;

    public static MessageBuilder newBuilder() {
        return new MessageBuilder();
    }

    public MessageBuilder disablePush() {
        push = false;
        return this;
    }

    public MessageBuilder toRoom(String roomId) {
        toRoom = roomId;
        return this;
    }

    public MessageBuilder remark(String remark) {
        this.remark = remark;
        return this;
    }

    /** The sender (set by the server side when it delivers a message). */
    public MessageBuilder from(String clientId, String roomId) {
        fromId = clientId;
        fromGid = roomId;
        return this;
    }

    public Message text(String text) {
        return new Message(fromId == null && fromGid == null ? null : new Message.From(fromId, fromGid),
                toRoom == null ? null : new Message.To(toRoom), new Message.Content(text), remark, push);
    }
}
