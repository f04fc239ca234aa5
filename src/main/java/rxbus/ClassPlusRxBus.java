package rxbus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/** An event bus: what is sent goes to every current subscriber of toObservable. */
public class ClassPlusRxBus {

    private final PublishSubject<Object> bus = PublishSubject.create();

    public void send(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObservable() {
        return bus;
    }

    /** Same as send. */
    public void post(Object event) {
        send(event);
    }
}
