// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im;

import com.maxleap.im.entity.Message;
import com.maxleap.im.entity.MessageBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server side of the IM stand-in, in process: rooms with their members and the messages each
 * room received. It delivers to the process's client ({@link MLParrot#getInstance()}) when that
 * client is logged in and a member of the room. Tests use the public methods: push another
 * member's message or system message, read what a room received, list members, reset.
 */
public final class ImServer {

    private static final Map<String, Set<String>> MEMBERS = new HashMap<>();
    private static final Map<String, List<Message>> RECEIVED = new HashMap<>();

    private ImServer() {
    }

    /** Pushes a chat message from {@code fromId} in {@code roomId} to the room's members. */
    public static void pushMessage(String roomId, String fromId, String remark, String text) {
        push(roomId, fromId, remark, text, false);
    }

    /** Pushes a system message from {@code fromId} in {@code roomId} to the room's members. */
    public static void pushSystemMessage(String roomId, String fromId, String remark, String text) {
        push(roomId, fromId, remark, text, true);
    }

    /** Every message the room received (sent by the client or pushed), oldest first. */
    public static synchronized List<Message> getRoomMessages(String roomId) {
        List<Message> list = RECEIVED.get(roomId);
        return list == null ? Collections.<Message>emptyList() : new ArrayList<>(list);
    }

    /** The room's member client ids, in joining order. */
    public static synchronized List<String> getMembers(String roomId) {
        Set<String> set = MEMBERS.get(roomId);
        return set == null ? Collections.<String>emptyList() : new ArrayList<>(set);
    }

    /** Empties every room and disconnects the client (its options, login and handlers). */
    public static synchronized void reset() {
        MEMBERS.clear();
        RECEIVED.clear();
        MLParrot.getInstance().reset();
    }

    static synchronized void addMembers(String roomId, List<String> clientIds) {
        Set<String> set = MEMBERS.get(roomId);
        if (set == null) {
            set = new LinkedHashSet<>();
            MEMBERS.put(roomId, set);
        }
        set.addAll(clientIds);
    }

    /** A message the client sent to a room; returns an error text, or null when accepted. */
    static synchronized String receive(String roomId, String senderId, Message sent, boolean system) {
        Set<String> set = MEMBERS.get(roomId);
        if (set == null || !set.contains(senderId)) {
            return senderId + " is not a member of room " + roomId;
        }
        Message m = stamp(roomId, senderId, sent.getRemark(), sent.getContent().getBody(), sent.isPush());
        record(roomId, m);
        // A chat message is not echoed to the device that sent it (the app shows its own at once);
        // onSelfMessage is for the user's other devices, which push() stands for.
        if (system) {
            MLParrot.getInstance().deliver(m, true, false);
        }
        return null;
    }

    private static synchronized void push(String roomId, String fromId, String remark, String text, boolean system) {
        Message m = stamp(roomId, fromId, remark, text, false);
        record(roomId, m);
        MLParrot client = MLParrot.getInstance();
        String id = client.getLoginId();
        Set<String> set = MEMBERS.get(roomId);
        if (id != null && set != null && set.contains(id)) {
            client.deliver(m, system, !system && id.equals(fromId));
        }
    }

    private static Message stamp(String roomId, String fromId, String remark, String text, boolean push) {
        MessageBuilder b = MessageBuilder.newBuilder().from(fromId, roomId).toRoom(roomId).remark(remark);
        return (push ? b : b.disablePush()).text(text);
    }

    private static void record(String roomId, Message m) {
        List<Message> list = RECEIVED.get(roomId);
        if (list == null) {
            list = new ArrayList<>();
            RECEIVED.put(roomId, list);
        }
        list.add(m);
    }
}
