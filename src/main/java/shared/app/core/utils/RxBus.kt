package shared.app.core.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app's event bus: screens send events to it and others observe them. */
class RxBus {

    private val events = PublishSubject.create<Any>()

    fun send(event: Any) = events.onNext(event)

    fun toObservable(): Observable<Any> = events
}
