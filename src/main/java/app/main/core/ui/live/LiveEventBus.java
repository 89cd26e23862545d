/*
 * Relays each posted LiveEvent to every current subscriber through one PublishSubject.
 */
package app.main.core.ui.live;

import app.main.core.ui.live.events.LiveEvent;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/** The live class's events, for whoever listens. */
public class LiveEventBus {
    /**
     * A PublishSubject replays nothing, so subscribers miss events posted before they subscribe.
     */
    private final PublishSubject<LiveEvent> subject = PublishSubject.create();

    public void post(LiveEvent event) {
        subject.onNext(event);
    }

    public Observable<LiveEvent> toObservable() {
        return subject;
    }
}
