/*
 * Base class adding nothing to WheelViewAdapter, kept for adapters to extend.
 */
package cc.raldebex.raldebex.view.wheel.adapters;

public abstract class AbstractWheelAdapter implements WheelViewAdapter {
}
