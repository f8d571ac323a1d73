/*
 * Dialog that swallows touch events while it is showing and lets an optional listener handle the
 * back key before the default dismissal runs.
 */
package cc.raldebex.raldebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
	}

	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Replacing Dialog's default handling means an outside touch does not cancel the dialog.
		// The touch is reported as consumed whenever the dialog is visible.
		return isShowing();
	}

	protected OnBackPressedListener mOnBackPressedListener;
	public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
		mOnBackPressedListener = onBackPressedListener;
	}

	@Override
	public void onBackPressed() {
		// When the listener returns true, back counts as handled and the dialog stays open.
		if (mOnBackPressedListener != null && mOnBackPressedListener.onBackPressed()) return;
		super.onBackPressed();
	}

	public interface OnBackPressedListener {
		boolean onBackPressed();
	}
}
