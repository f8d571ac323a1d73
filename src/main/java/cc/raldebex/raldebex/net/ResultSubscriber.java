/*
 * Base subscriber that adds itself to the host's CompositeDisposable when constructed and keeps
 * only a weak reference to that host.
 */
package cc.raldebex.raldebex.net;

import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.WeakReference;

public abstract class ResultSubscriber<T> extends DisposableSubscriber<T> {

    protected WeakReference<NetDisposableInterface> disposable;


    public ResultSubscriber(NetDisposableInterface disposable) {
        this.disposable = new WeakReference<>(disposable);
        disposable.getCompositeDisposable().add(this);
    }

}
