package co.valmera.app

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app's event bus (ValmeraApplication.getRxBus()): screens send events that other screens listen to. */
class RxBus {
    private val subject = PublishSubject.create<Any>()

    fun send(event: Any) = subject.onNext(event)

    fun toObservable(): Observable<Any> = subject
}
