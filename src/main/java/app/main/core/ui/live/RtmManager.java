package app.main.core.ui.live;

import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmClient;

/** The class's RTM connection: the client, and the class's channel while joined. */
public class RtmManager {
    private final RtmClient rtmClient;
    private RtmChannel channel;

    RtmManager(RtmClient rtmClient) {
        this.rtmClient = rtmClient;
    }

    public RtmClient getRtmClient() {
        return rtmClient;
    }

    RtmChannel getChannel() {
        return channel;
    }

    void setChannel(RtmChannel channel) {
        this.channel = channel;
    }
}
