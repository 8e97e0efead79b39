package com.melvovio.app.utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's message bus: what is posted reaches every subscriber of {@link #toObservable()}.
 */
public class EventBus {

    public static final EventBus bus = new EventBus();

    /**
     * toSerialized lets posts from several threads reach subscribers one at a time. A
     * PublishSubject delivers only events posted after subscribing.
     */
    private final Subject<MessageEvent> subject = PublishSubject.<MessageEvent>create().toSerialized();

    public EventBus getDefault() {
        return this;
    }

    public void post(MessageEvent event) {
        subject.onNext(event);
    }

    public Observable<MessageEvent> toObservable() {
        // The subject itself is returned, typed as an Observable.
        return subject;
    }
}
