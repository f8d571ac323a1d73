/*
 * Base DialogFragment that applies a fixed theme and removes the title bar. It routes the back key
 * through dismiss() and makes the dialog window transparent. On API 21 and above, the window also
 * draws edge to edge behind a transparent status bar. Subclasses call super.onCreateView for this
 * window setup and then return their own view.
 */
package cc.raldebex.raldebex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cc.raldebex.raldebex.R;

public class BaseDialogFragment extends DialogFragment {

	/**
	 * Duration in milliseconds, shared by subclass enter and exit animations.
	 */
	public static final long ANIM_TIME = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set before the dialog is created, which is why it is done in onCreate
		// and not in onCreateDialog.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key goes through dismiss() once, on its release, so subclass overrides of
		// dismiss() also run on back.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the up event keeps the dialog's built-in back handling from also
				// running, so only dismiss() reacts.
				if (keyCode ==  KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					dismiss();
					return  true;
				} else {
					return false;
				}
			}
		});
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Window window = getDialog().getWindow();
		// The status bar flags and setStatusBarColor need API 21. Content is laid out under a
		// transparent status bar.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
		// With a transparent background, only the subclass's own layout is visible, without a
		// default dialog frame.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		inflater.inflate(R.layout.dialog_screen_team, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}
