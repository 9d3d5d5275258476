// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.maxleap.im.entity.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM client of this process. It talks to the in-process {@link ImServer}: init with options,
 * login with the options' client id, join rooms, send room messages and room system messages,
 * and receive messages through the handlers registered with on.../off.... Every callback is
 * posted to the main thread, never run inside the calling method.
 */
public class MLParrot {

    private static MLParrot instance;

    private IMSocketService.Options options;
    private String loginId;
    private final List<DataHandler<Message>> messageHandlers = new CopyOnWriteArrayList<>();
    private final List<DataHandler<Message>> systemMessageHandlers = new CopyOnWriteArrayList<>();
    private final List<DataHandler<Message>> selfMessageHandlers = new CopyOnWriteArrayList<>();

    private MLParrot() {
    }

    public static synchronized MLParrot getInstance() {
        if (instance == null) {
            instance = new MLParrot();
        }
        return instance;
    }

    public synchronized boolean isInited() {
        return options != null;
    }

    /** Fresh options to fill in and pass to {@link #initWithCustomOptions}. */
    public IMSocketService.Options getBaseOptions() {
        return new IMSocketService.Options();
    }

    public synchronized void initWithCustomOptions(IMSocketService.Options options) {
        this.options = options;
        loginId = null;
    }

    /** Logs in as the options' client id; onSuccess gets that id. */
    public void login(DataHandler<String> handler) {
        String id;
        synchronized (this) {
            if (options == null) {
                fail(handler, "MLParrot is not initialised");
                return;
            }
            id = options.getClientId();
            if (TextUtils.isEmpty(id)) {
                fail(handler, "no client id in the options");
                return;
            }
            loginId = id;
        }
        succeed(handler, id);
    }

    /** The id this client logged in with, or null. */
    public synchronized String getLoginId() {
        return loginId;
    }

    public void addRoomMembers(String roomId, List<String> clientIds, DataHandler<Void> handler) {
        if (getLoginId() == null) {
            fail(handler, "not logged in");
            return;
        }
        ImServer.addMembers(roomId, clientIds);
        succeed(handler, null);
    }

    /** Sends a message to the room named by the message's toRoom; it is not echoed back to this client. */
    public void sendMessage(Message message, DataHandler<Void> handler) {
        String id = getLoginId();
        if (id == null) {
            fail(handler, "not logged in");
        } else if (message.getTo() == null) {
            fail(handler, "the message has no room");
        } else {
            finish(handler, ImServer.receive(message.getTo().getId(), id, message, false));
        }
    }

    /** Sends a system message to a room; it reaches the system-message handlers of the room's members. */
    public void sendRoomSystemMessage(String roomId, Message message, DataHandler<Void> handler) {
        String id = getLoginId();
        if (id == null) {
            fail(handler, "not logged in");
        } else {
            finish(handler, ImServer.receive(roomId, id, message, true));
        }
    }

    public void onMessage(DataHandler<Message> handler) {
        add(messageHandlers, handler);
    }

    public void offMessage(DataHandler<Message> handler) {
        messageHandlers.remove(handler);
    }

    public void onSystemMessage(DataHandler<Message> handler) {
        add(systemMessageHandlers, handler);
    }

    public void offSystemMessage(DataHandler<Message> handler) {
        systemMessageHandlers.remove(handler);
    }

    public void onSelfMessage(DataHandler<Message> handler) {
        add(selfMessageHandlers, handler);
    }

    public void offSelfMessage(DataHandler<Message> handler) {
        selfMessageHandlers.remove(handler);
    }

    /** Server side: hands a message to this client's handlers of one kind, on the main thread. */
    void deliver(final Message message, boolean system, boolean self) {
        final List<DataHandler<Message>> handlers = system ? systemMessageHandlers
                : self ? selfMessageHandlers : messageHandlers;
        post(new Runnable() {
            @Override
            public void run() {
                // Handlers registered at delivery time get it, as with a live connection.
                for (DataHandler<Message> h : handlers) {
                    h.onSuccess(message);
                }
            }
        });
    }

    /** Server side: forgets options, login and handlers. */
    synchronized void reset() {
        options = null;
        loginId = null;
        messageHandlers.clear();
        systemMessageHandlers.clear();
        selfMessageHandlers.clear();
    }

    private static void add(List<DataHandler<Message>> handlers, DataHandler<Message> handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    private static void finish(DataHandler<Void> handler, String error) {
        if (error == null) {
            succeed(handler, null);
        } else {
            fail(handler, error);
        }
    }

    private static <T> void succeed(final DataHandler<T> handler, final T value) {
        if (handler != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onSuccess(value);
                }
            });
        }
    }

    private static void fail(final DataHandler<?> handler, final String error) {
        if (handler != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onError(new ParrotException(error));
                }
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
