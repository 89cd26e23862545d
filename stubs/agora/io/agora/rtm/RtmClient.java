/*
 * Stand-in for the Agora RTM SDK (io.agora.rtm:rtm-sdk), which is not served here and needs Agora's messaging
 * service: only the members the app calls. Clients of one app process meet in an in-process registry: a login
 * (which aborts an older login of the same user), channel members joining and leaving, channel messages and call
 * invitations reach the other clients' listeners on the main thread, as the SDK's callbacks come from outside the
 * caller's stack. Tokens are not checked: the token service can't be had.
 */
package io.agora.rtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtmClient {

    /** Per app process (its application context): logged-in clients by user id, channel members by channel id. */
    private static final Map<Context, Map<String, RtmClient>> USERS = new WeakHashMap<>();
    private static final Map<Context, Map<String, List<RtmChannel>>> CHANNELS = new WeakHashMap<>();

    private final Context app;
    private final RtmClientListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RtmCallManager callManager = new RtmCallManager(this);
    private final List<RtmChannel> created = new ArrayList<>();
    String userId;

    private RtmClient(Context context, RtmClientListener listener) {
        this.app = context.getApplicationContext();
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        return new RtmClient(context, listener);
    }

    private Map<String, RtmClient> users() {
        synchronized (USERS) {
            Map<String, RtmClient> users = USERS.get(app);
            if (users == null) USERS.put(app, users = new ConcurrentHashMap<>());
            return users;
        }
    }

    /** The members of a channel (messages may be sent from any thread). */
    List<RtmChannel> channel(String channelId) {
        synchronized (CHANNELS) {
            Map<String, List<RtmChannel>> channels = CHANNELS.get(app);
            if (channels == null) CHANNELS.put(app, channels = new HashMap<>());
            List<RtmChannel> list = channels.get(channelId);
            if (list == null) channels.put(channelId, list = new CopyOnWriteArrayList<>());
            return list;
        }
    }

    RtmClient peer(String userId) {
        return users().get(userId);
    }

    void deliver(Runnable callback) {
        main.post(callback);
    }

    <T> void succeed(ResultCallback<T> callback, T result) {
        if (callback != null) main.post(() -> callback.onSuccess(result));
    }

    void fail(ResultCallback<?> callback, String description) {
        if (callback != null) main.post(() -> callback.onFailure(new ErrorInfo(description)));
    }

    private void state(int state, int reason) {
        main.post(() -> listener.onConnectionStateChanged(state, reason));
    }

    /** Logs the user in; another client logged in as the same user is aborted. */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        state(RtmStatusCode.ConnectionState.CONNECTION_STATE_CONNECTING, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGIN);
        RtmClient older = users().get(userId);
        if (older != null && older != this) {
            older.signOut();
            older.state(RtmStatusCode.ConnectionState.CONNECTION_STATE_ABORTED, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_REMOTE_LOGIN);
        }
        this.userId = userId;
        users().put(userId, this);
        state(RtmStatusCode.ConnectionState.CONNECTION_STATE_CONNECTED, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS);
        succeed(callback, null);
    }

    public void logout(ResultCallback<Void> callback) {
        if (userId != null) {
            signOut();
            state(RtmStatusCode.ConnectionState.CONNECTION_STATE_DISCONNECTED, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGOUT);
        }
        succeed(callback, null);
    }

    /** Leaves this client's channels and drops its login. */
    private void signOut() {
        for (RtmChannel channel : created) channel.leave(null);
        if (users().get(userId) == this) users().remove(userId);
        userId = null;
    }

    /** Frees the client: its login and channels are dropped. */
    public void release() {
        if (userId != null) signOut();
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener channelListener) {
        RtmChannel channel = new RtmChannel(this, channelId, channelListener);
        created.add(channel);
        return channel;
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    public RtmCallManager getRtmCallManager() {
        return callManager;
    }
}
