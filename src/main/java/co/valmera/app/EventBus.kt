package co.valmera.app

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app's event bus (ValmeraApplication.eventBus): screens send events, others observe them. */
class EventBus {
    private val subject = PublishSubject.create<Any>()

    fun send(event: Any) = subject.onNext(event)

    fun toObservable(): Observable<Any> = subject
}
