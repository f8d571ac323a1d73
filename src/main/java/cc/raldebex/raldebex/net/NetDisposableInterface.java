/*
 * A network caller's disposables container, toast display and expired-logon notice hooks.
 */
package cc.raldebex.raldebex.net;

import io.reactivex.disposables.CompositeDisposable;

public interface NetDisposableInterface {
    CompositeDisposable getCompositeDisposable();

    void showToast(String message);

    void showLogonExpires();
}
