/* Part of the Agora RTM stand-in (see RtmClient): a channel's members and their messages. */
package io.agora.rtm;

import java.util.ArrayList;
import java.util.List;

public class RtmChannel {
    private final RtmClient client;
    private final String channelId;
    private final RtmChannelListener listener;
    private boolean joined;

    RtmChannel(RtmClient client, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.channelId = channelId;
        this.listener = listener;
    }

    private List<RtmChannel> others() {
        List<RtmChannel> others = new ArrayList<>(client.channel(channelId));
        others.remove(this);
        return others;
    }

    /** Fails unless the client is logged in. */
    public void join(ResultCallback<Void> callback) {
        if (client.userId == null) {
            client.fail(callback, "Not logged in");
            return;
        }
        // A repeated join succeeds in this stub; the SDK reports an already-joined error instead.
        if (!joined) {
            joined = true;
            RtmChannelMember me = new RtmChannelMember(client.userId);
            for (RtmChannel other : others()) client.deliver(() -> other.listener.onMemberJoined(me));
            client.channel(channelId).add(this);
        }
        client.succeed(callback, null);
    }

    public void leave(ResultCallback<Void> callback) {
        if (joined) {
            joined = false;
            client.channel(channelId).remove(this);
            RtmChannelMember me = new RtmChannelMember(client.userId);
            for (RtmChannel other : others()) client.deliver(() -> other.listener.onMemberLeft(me));
        }
        if (callback != null) client.succeed(callback, null);
    }

    /** Frees the channel: a member still in it leaves. */
    public void release() {
        leave(null);
    }

    /** Every other member gets a copy of the message. */
    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        if (!joined) {
            client.fail(callback, "Not in the channel");
            return;
        }
        RtmChannelMember me = new RtmChannelMember(client.userId);
        for (RtmChannel other : others()) {
            RtmMessage copy = new RtmMessage();
            copy.setText(message.getText());
            client.deliver(() -> other.listener.onMessageReceived(copy, me));
        }
        client.succeed(callback, null);
    }

    public void getMembers(ResultCallback<List<RtmChannelMember>> callback) {
        List<RtmChannelMember> members = new ArrayList<>();
        for (RtmChannel member : client.channel(channelId)) members.add(new RtmChannelMember(member.client.userId));
        client.succeed(callback, members);
    }
}
