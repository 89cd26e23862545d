/*
 * Holds one live class's messaging over Agora RTM for the whole app, reached through getInstance.
 * Calls run in order: initialize creates a fresh RTM client and clears the previous class's state,
 * the setters supply role, ids and name, and getRTMToken logs in and joins the channel.
 * leaveRtmChannel or disconnect then closes it. Channel messages are JSON ClsPlusRtmModel objects
 * written by send and parsed by onChannelMessage. Raised hands travel as RTM call invitations from
 * student to tutor, and changes reach screens as LiveEventBus events and, for chat permission,
 * through isChatAllowed.
 */
package app.main.core.ui.live;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import app.main.core.ui.live.events.AttendeeCountEvent;
import app.main.core.ui.live.events.ChatMessageEvent;
import app.main.core.ui.live.events.ConnectionStateEvent;
import app.main.core.ui.live.events.HandLoweredEvent;
import app.main.core.ui.live.events.HandRaisedEvent;
import app.main.core.ui.live.events.ParticipantConnectedEvent;
import app.main.core.ui.live.events.RaiseHandAcceptedEvent;
import app.main.core.ui.live.events.RaiseHandInvitationEvent;
import app.main.core.ui.live.events.RaiseHandPermissionEvent;
import app.main.core.ui.live.events.SessionEndedEvent;
import app.main.core.ui.live.events.StopBroadcastEvent;
import app.main.core.ui.live.events.StudentsUpdatedEvent;
import app.main.core.ui.live.events.UserJoinedEvent;
import app.main.core.ui.live.models.ClsPlusRtmModel;
import app.main.core.ui.live.models.Participant;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.openvidu.SubmitPollData;
import co.valmera.app.data.network.api.LiveSessionApi;
import co.valmera.app.ui.live.GoLiveActivity;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmCallEventListener;
import io.agora.rtm.RtmCallManager;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import shared.app.core.data.AppPreferences;

/**
 * The messaging side of a live class (its RTM channel), one per app: the connection state, the people in the
 * room, chat, raised hands, the tutor's chat and raise-hand settings, polls, and the events the live screens
 * listen to on {@link #getEventBus()}. The chat panel knows it as LiveSessionManager.
 */
public class ChatSingleton {

    private static final String TAG = "ChatSingleton";
    /**
     * Indexed by the RTM connection state number, 1 to 5; index 0 is unused.
     */
    private static final String[] STATES = {"", "DISCONNECTED", "CONNECTING", "CONNECTED", "RECONNECTING", "ABORTED"};

    /**
     * Replaced by getInstance whenever the application context differs.
     */
    private static ChatSingleton instance;
    /** The instance, as the chat panel reaches it (LiveSessionManager.get). */
    public static ChatSingleton get;

    /** Whether students may chat (the tutor's setting). */
    public final MutableLiveData<Boolean> isChatAllowed = new MutableLiveData<>(true);

    private final Context app;
    private final LiveEventBus eventBus = new LiveEventBus();
    private final Gson gson = new Gson();
    private final ChatSettings chatSettings = new ChatSettings();
    private final List<Participant> activeParticipants = new ArrayList<>();
    private final Map<String, StudentBaseModel> studentsMap = new HashMap<>();
    /**
     * A copy-on-write set, so a member callback can add or remove ids while the set is being
     * iterated without an error; getRoomMembers hands out a copy.
     */
    private final Set<String> roomMembers = new CopyOnWriteArraySet<>();
    /**
     * Keyed by caller id; iteration follows the order in which students first raised their hands,
     * and a repeat invitation replaces the stored one.
     */
    private final Map<String, RemoteInvitation> raisedHands = new LinkedHashMap<>();
    private final List<ClsPlusRtmModel> chatMessages = new CopyOnWriteArrayList<>();
    private RtmManager rtmManager;
    /**
     * The student's own pending request; set once sending succeeds and cleared when it is accepted
     * or lowered.
     */
    private LocalInvitation raiseHandInvitation;
    private String connectionState = STATES[1];
    private boolean isTutor;
    private boolean raiseHandAllowed = true;
    private int uid;
    /**
     * -1 until setTutorId; requestRaiseHand addresses its invitation to this id.
     */
    private int tutorUid = -1;
    private String token;
    private String channelName;
    private String userName;
    private String userProfileImage;
    private String sessionTitle;
    private String organizationId;
    private String sessionId;

    private ChatSingleton(Context app) {
        this.app = app;
    }

    /** The app's instance (a new app, as in each test, gets its own). */
    public static synchronized ChatSingleton getInstance() {
        Context app = ValmeraApplication.getContext();
        if (instance == null || instance.app != app) {
            instance = new ChatSingleton(app);
            // get is kept equal to the instance for callers that use the field.
            get = instance;
        }
        return instance;
    }

    public LiveEventBus getEventBus() {
        return eventBus;
    }

    /** Starts the class's messaging for the user [uid]; getRTMToken then connects it. */
    public void initialize(String appId, int uid, Context context) {
        this.uid = uid;
        // Everything from an earlier class is cleared before the new client is made, so no
        // members, hands or messages carry over.
        activeParticipants.clear();
        studentsMap.clear();
        roomMembers.clear();
        raisedHands.clear();
        chatMessages.clear();
        raiseHandInvitation = null;
        raiseHandAllowed = true;
        isChatAllowed.setValue(true);
        // The old channel and client are released first, so they stop delivering events alongside
        // the new client.
        if (rtmManager != null) {
            if (rtmManager.getChannel() != null) rtmManager.getChannel().release();
            rtmManager.getRtmClient().release();
        }
        // SDK state numbers go through onConnectionStateChanged; the reason is not used.
        RtmClient client = RtmClient.createInstance(context, appId, (state, reason) -> onConnectionStateChanged(state));
        // Call events are wired before login, so invitations are caught from the start.
        client.getRtmCallManager().setEventListener(callListener);
        rtmManager = new RtmManager(client);
    }

    /** Logs in to the class's messaging with the RTM [token] and joins the channel; the same for a reconnect. */
    public void getRTMToken(String token, int uid, String channelName, boolean isReconnect) {
        this.token = token;
        this.channelName = channelName;
        // Copied to a local so the callbacks keep using the client that started this login, even
        // if initialize replaces it.
        RtmManager manager = rtmManager;
        if (manager == null) return;
        manager.getRtmClient().login(token, String.valueOf(uid), new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The channel is created only after login succeeds; RTM identifies this user by
                // the decimal string of uid.
                RtmChannel channel = manager.getRtmClient().createChannel(channelName, channelListener);
                manager.setChannel(channel);
                channel.join(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Members are fetched once joined, so the count starts correct; CONNECTED
                        // is posted only here.
                        refreshParticipants();
                        setConnectionState(STATES[3]);
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        super.onFailure(errorInfo);
                        // A failed join, like a failed login, is reported as DISCONNECTED, and no
                        // retry follows.
                        setConnectionState(STATES[1]);
                    }
                });
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                super.onFailure(errorInfo);
                setConnectionState(STATES[1]);
            }
        });
    }

    /** Leaves the channel and logs out, without ending anything (see leaveRtmChannel). */
    public void disconnect() {
        RtmManager manager = rtmManager;
        if (manager == null) return;
        if (manager.getChannel() != null) manager.getChannel().leave(null);
        manager.setChannel(null);
        logoutRtm();
    }

    /** Leaves the class's channel; the tutor's leaving ends the class, so the tutor tells the channel first. */
    public void leaveRtmChannel() {
        RtmManager manager = rtmManager;
        if (manager == null || manager.getChannel() == null) return;
        // Sent before leaving, because after leaving the channel can no longer carry it.
        if (isTutor) send("SESSION_ENDED", null);
        manager.getChannel().leave(null);
        manager.setChannel(null);
        // Emptied so the count reads zero until the next join refreshes it.
        roomMembers.clear();
    }

    public void logoutRtm() {
        if (rtmManager != null) rtmManager.getRtmClient().logout(null);
    }

    /**
     * For example, SDK state 4 posts RECONNECTING, while 3 is skipped.
     */
    private void onConnectionStateChanged(int state) {
        // CONNECTED is told once the channel is joined (getRTMToken), since the class is reached through it.
        if (state != 3) setConnectionState(STATES[state]);
    }

    private void setConnectionState(String state) {
        // Stored before posting, so a listener that reads getConnectionState sees the new value.
        connectionState = state;
        eventBus.post(new ConnectionStateEvent(state));
    }

    public String getConnectionState() {
        return connectionState;
    }

    public String channelName() {
        return channelName;
    }

    public RtmManager getRtmManager() {
        return rtmManager;
    }

    public void sendChannelMessage(RtmMessage message) {
        RtmManager manager = rtmManager;
        // With no channel joined, the message is dropped without any error.
        RtmChannel channel = manager == null ? null : manager.getChannel();
        if (channel != null) channel.sendMessage(message, null);
    }

    private void send(String type, String text) {
        RtmManager manager = rtmManager;
        if (manager == null) return;
        ClsPlusRtmModel model = new ClsPlusRtmModel();
        // Each message gets a random id and the sender's clock time.
        model.setMessageId(UUID.randomUUID().toString());
        model.setTimestamp(System.currentTimeMillis());
        model.setType(type);
        model.setUserId(String.valueOf(uid));
        model.setUserName(userName);
        model.setMessage(text);
        // Only chat goes into the local history; control messages are sent but not stored.
        if (type.equals("CHAT")) chatMessages.add(model);
        RtmMessage message = manager.getRtmClient().createMessage();
        // Sent as JSON, the form onChannelMessage parses on the receiving side.
        message.setText(gson.toJson(model));
        sendChannelMessage(message);
    }

    /** Sends a chat message to the class. */
    public void sendChat(String text) {
        send("CHAT", text);
    }

    /** The chat of this class so far. */
    public List<ClsPlusRtmModel> getChatMessages() {
        return chatMessages;
    }

    /** Tells the class that the user [userId] is connected. */
    public void notifyParticipantConnected(String userId) {
        send("PARTICIPANT_CONNECTED", null);
    }

    /** The tutor ends a student's broadcast. */
    public void stopBroadcastOf(String userId) {
        send("STOP_BROADCAST", userId);
    }

    private void onChannelMessage(String text) {
        ClsPlusRtmModel model;
        try {
            // Text that does not parse as the model is logged and ignored.
            model = gson.fromJson(text, ClsPlusRtmModel.class);
        } catch (RuntimeException e) {
            Log.w(TAG, "Not a class message: " + text);
            return;
        }
        // Messages without a type are skipped, and unknown types fall to default and do nothing.
        if (model == null || model.getType() == null) return;
        switch (model.getType()) {
            case "CHAT":
                chatMessages.add(model);
                eventBus.post(new ChatMessageEvent());
                break;
            case "PARTICIPANT_CONNECTED":
                // User ids travel as decimal strings, matching how send writes uid.
                eventBus.post(new UserJoinedEvent(Integer.valueOf(model.getUserId())));
                break;
            case "ALLOW_CHAT_MESSAGES":
            case "STOP_CHAT_MESSAGES":
                // postValue works from any thread, which a channel callback may run on;
                // ALLOW_CHAT_MESSAGES posts true and STOP_CHAT_MESSAGES posts false.
                isChatAllowed.postValue(model.getType().startsWith("ALLOW"));
                break;
            case "ALLOW_RAISE_HAND":
            case "STOP_RAISE_HAND":
                eventBus.post(new RaiseHandPermissionEvent(model.getType().startsWith("ALLOW")));
                break;
            case "STOP_BROADCAST":
                eventBus.post(new StopBroadcastEvent(model.getMessage()));
                break;
            case "SESSION_ENDED":
                eventBus.post(new SessionEndedEvent(model.getMessage()));
                break;
            case "POLL_CREATED":
                onPoll(185, model.getMessage());
                break;
            default:
                break;
        }
    }

    /** Hands a new poll (185) or a poll's results (186) to the live screen. */
    private void onPoll(int action, String json) {
        // Set by the live screen; while none is set, polls are dropped.
        Function3<Integer, String, Boolean, Unit> callback = GoLiveActivity.Companion.getPollCallback();
        if (callback != null && json != null) callback.invoke(action, json, false);
    }

    /** Sends the student's poll answer; the poll's results so far come back and are shown. */
    public void submitPoll(SubmitPollData data) {
        // Reaches the API through the context held in app, which must be the ValmeraApplication
        // for this cast to hold.
        AppPreferences dataManager = ((ValmeraApplication) app).getAppPreferences();
        // The response data is turned back into JSON, so onPoll gets the same string form as a
        // poll from the channel.
        dataManager.api(LiveSessionApi.class).submitPollAnswer(data.getSessionId(), data.getPollId(), data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onPoll(186, gson.toJson(response.getData())),
                        error -> Log.w(TAG, "Poll answer not sent: " + error.getMessage()));
    }

    /** Asks the channel who is in it, and tells the count. */
    public void refreshParticipants() {
        RtmManager manager = rtmManager;
        RtmChannel channel = manager == null ? null : manager.getChannel();
        if (channel == null) return;
        channel.getMembers(new Callback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> members) {
                // Rebuilt from the channel's own list, so ids that missed a leave event are
                // dropped.
                roomMembers.clear();
                for (RtmChannelMember member : members) roomMembers.add(member.getUserId());
                eventBus.post(new AttendeeCountEvent(roomMembers.size()));
            }
        });
    }

    /** The number of people in the class's channel, this user included. */
    public int getParticipantCount() {
        return roomMembers.size();
    }

    /** The user ids of the people in the class's channel. */
    public List<String> getRoomMembers() {
        return new ArrayList<>(roomMembers);
    }

    private final RtmChannelListener channelListener = new RtmChannelListener() {
        @Override
        public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
            onChannelMessage(message.getText());
        }

        @Override
        public void onMemberJoined(RtmChannelMember member) {
            // A repeated join leaves the set's size unchanged, so the posted count stays right.
            roomMembers.add(member.getUserId());
            eventBus.post(new ParticipantConnectedEvent());
            eventBus.post(new AttendeeCountEvent(roomMembers.size()));
        }

        @Override
        public void onMemberLeft(RtmChannelMember member) {
            roomMembers.remove(member.getUserId());
            // A student who leaves also loses a pending raised hand.
            raisedHands.remove(member.getUserId());
            eventBus.post(new AttendeeCountEvent(roomMembers.size()));
        }
    };

    /** The student asks the tutor to be heard: a call invitation carrying the student's name. */
    public void requestRaiseHand() {
        RtmManager manager = rtmManager;
        if (manager == null) return;
        RtmCallManager calls = manager.getRtmClient().getRtmCallManager();
        LocalInvitation invitation = calls.createLocalInvitation(String.valueOf(tutorUid));
        // The name lets the tutor label the request; when no name is set, the uid is sent instead.
        invitation.setContent(userName != null ? userName : String.valueOf(uid));
        calls.sendLocalInvitation(invitation, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Stored only after the send succeeds, so after a failed send there is nothing to
                // cancel.
                raiseHandInvitation = invitation;
                eventBus.post(new HandRaisedEvent());
            }
        });
    }

    /** The student lowers the hand (a pending request is withdrawn). */
    public void stopRaiseHand(int uid) {
        LocalInvitation invitation = raiseHandInvitation;
        // Cleared first so a second call cancels nothing; the lowered event is posted even when no
        // request was pending.
        raiseHandInvitation = null;
        if (invitation != null && rtmManager != null) {
            rtmManager.getRtmClient().getRtmCallManager().cancelLocalInvitation(invitation, null);
        }
        eventBus.post(new HandLoweredEvent());
    }

    /** The tutor accepts a student's raised hand: the student starts broadcasting. */
    public void acceptRaiseHand(String userId) {
        // Removed from the waiting list whether or not the accept call succeeds.
        RemoteInvitation invitation = raisedHands.remove(userId);
        if (invitation != null && rtmManager != null) {
            rtmManager.getRtmClient().getRtmCallManager().acceptRemoteInvitation(invitation, null);
        }
        eventBus.post(new StudentsUpdatedEvent());
    }

    /** The students whose hands are raised, waiting for the tutor. */
    public Set<String> getRaisedHands() {
        // A live view of the map's keys rather than a copy, so it changes as hands are raised and
        // removed.
        return raisedHands.keySet();
    }

    private final RtmCallEventListener callListener = new RtmCallEventListener() {
        @Override
        public void onLocalInvitationAccepted(LocalInvitation invitation, String response) {
            // The tutor accepted, so the request is over and there is nothing left to cancel.
            raiseHandInvitation = null;
            eventBus.post(new RaiseHandAcceptedEvent());
        }

        @Override
        public void onRemoteInvitationReceived(RemoteInvitation invitation) {
            // Keyed by caller id, which is the student's uid as a string.
            raisedHands.put(invitation.getCallerId(), invitation);
            eventBus.post(new RaiseHandInvitationEvent(invitation));
        }

        @Override
        public void onRemoteInvitationCanceled(RemoteInvitation invitation) {
            raisedHands.remove(invitation.getCallerId());
            eventBus.post(new StudentsUpdatedEvent());
        }
    };

    public boolean isRaiseHandAllowed() {
        return raiseHandAllowed;
    }

    public void setRaiseHandAllowed(boolean allowed) {
        raiseHandAllowed = allowed;
    }

    public ChatSettings getChatSettings() {
        return chatSettings;
    }

    public List<Participant> getAllActiveParticipants() {
        return activeParticipants;
    }

    /** The class's students by user id. */
    public Map<String, StudentBaseModel> getStudentsMap() {
        return studentsMap;
    }

    public boolean isTutor() {
        return isTutor;
    }

    /** This user's id in the class. */
    public int getUid() {
        return uid;
    }

    public void setTypeOfUserUsingFlag(boolean isTutor) {
        this.isTutor = isTutor;
    }

    public int getTutorUid() {
        return tutorUid;
    }

    public void setTutorId(int tutorUid) {
        this.tutorUid = tutorUid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserProfileImage(String userProfileImage) {
        this.userProfileImage = userProfileImage;
    }

    public void setSessionInfo(String title, String organizationId, String sessionId) {
        this.sessionTitle = title;
        this.organizationId = organizationId;
        this.sessionId = sessionId;
    }

    /** The tutor's chat settings for the class. */
    public class ChatSettings {
        /** Allows or stops the students' chat. */
        public void setChatAllowed(boolean allowed) {
            // setValue must run on the main thread, unlike the postValue used for channel
            // messages.
            isChatAllowed.setValue(allowed);
        }
    }

    /** A result callback whose failure is only logged. */
    private abstract static class Callback<T> implements ResultCallback<T> {
        @Override
        public void onFailure(ErrorInfo errorInfo) {
            // Only failures are handled here; each use supplies its own onSuccess.
            Log.w(TAG, errorInfo.getErrorDescription());
        }
    }
}
