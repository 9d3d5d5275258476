// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im.entity;

/** An IM message: who sent it (client id and room), where it goes, its text body and remark. */
public class Message {

    /** The sender: a client id and, for a room message, the room (group) id. */
    public static class From {
        private final String id;
        private final String gid;

        From(String id, String gid) {
            this.id = id;
            this.gid = gid;
        }

        public String getId() {
            return id;
        }

        public String getGid() {
            return gid;
        }
    }

    /** The receiver: a room id. */
    public static class To {
        private final String id;

        To(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** The content: a text body. */
    public static class Content {
        private final String body;

        Content(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final From from;
    private final To to;
    private final Content content;
    private final String remark;
    private final boolean push;
    private final long ts = System.currentTimeMillis();

    Message(From from, To to, Content content, String remark, boolean push) {
        this.from = from;
        this.to = to;
        this.content = content;
        this.remark = remark;
        this.push = push;
    }

    /** The sender, or null before the server stamps it. */
    public From getFrom() {
        return from;
    }

    /** The receiving room, or null when none was set. */
    public To getTo() {
        return to;
    }

    public Content getContent() {
        return content;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isPush() {
        return push;
    }

    public long getTs() {
        return ts;
    }

    @Override
    public String toString() {
        return (from == null ? "?" : from.id) + "->" + (to == null ? "?" : to.id) + " [" + remark + "] " + content.body;
    }
}
