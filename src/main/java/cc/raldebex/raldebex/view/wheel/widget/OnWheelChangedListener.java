/*
 * Callback run after a wheel's current item changes to a different index.
 */
package cc.raldebex.raldebex.view.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
