/* Part of the Agora RTM stand-in (see RtmClient): a call invitation this user received. */
package io.agora.rtm;

public class RemoteInvitation {
    final RtmClient caller;
    final LocalInvitation local;

    RemoteInvitation(RtmClient caller, LocalInvitation local) {
        this.caller = caller;
        this.local = local;
    }

    public String getCallerId() {
        return caller.userId;
    }

    public String getContent() {
        return local.getContent();
    }
}
