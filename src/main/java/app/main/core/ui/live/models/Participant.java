package app.main.core.ui.live.models;

/** A student broadcasting in the class (audio, or video too), by the user id that is also the RTC uid. */
public class Participant {
    private final String uid;
    private final boolean isLocal;

    public Participant(String uid, boolean isLocal) {
        this.uid = uid;
        this.isLocal = isLocal;
    }

    public String getUid() {
        return uid;
    }
}
