/*
 * Shows a full-screen comment box whose keyboard opens when the dialog appears and whose dialog
 * closes when the keyboard is hidden. A global layout listener on the window compares the visible
 * frame with the root view height to tell whether the keyboard is up. The send button trims and
 * tidies the text and passes it to onSendCommentListener. The send button, a tap on the background
 * and the keyboard going down all lead to close(), which hides the keyboard, fades the views and
 * dismisses the fragment when the fade ends.
 */
package cc.raldebex.raldebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.raldebex.raldebex.R;

public class InputCommentDialog extends DialogFragment {
    onSendCommentListener mOnSendCommentListener;
    View viewBg;
    TextView tvSend;
    EditText etComment;
    View rlInputLayout;
    /**
     * Hint set before the view exists is kept here and applied in init.
     */
    String hint = DEFAULT_HINT;

    public static final String DEFAULT_HINT = "写评论...";

    public void setOnSendCommentListener(onSendCommentListener mOnSendCommentListener) { this.mOnSendCommentListener = mOnSendCommentListener; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Asks for the keyboard to show and for the window to resize above it, so the input row
        // stays visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final ViewTreeObserver vo = dialog.getWindow().getDecorView().getViewTreeObserver();
        vo.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                //观察decorView的变化
                getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int realHeight = getDialog().getWindow().getDecorView().getRootView().getHeight();
                //如果Y轴偏移值大于导航条高度，说明键盘开启
                boolean isShow = realHeight - r.bottom > getNavigationBarHeight();
                if (isShow) {
                    isInputWindowShow = true;
                } else {
                    // Before the keyboard has ever appeared, a layout pass without it forces it
                    // open. After it has appeared, its going away closes the dialog.
                    if(isInputWindowShow){
                        close();
                    }else{
                        etComment.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etComment, InputMethodManager.SHOW_FORCED);
                    }
                }
            }

        });


        return dialog;
    }

    public float getStatusBarHeight() {
        float result = 0;
        // Looks up the system dimension by name and returns 0 when the platform has none.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimension(resourceId);
        return result;
    }

    public float getNavigationBarHeight() {
        float result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimension(resourceId);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        // On API 21 and later the content is drawn behind a transparent status bar, so the dim
        // background covers the full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialog_input_comment, null);
        init(view);
        return view;
    }

    public void init(View view) {
        viewBg = view.findViewById(R.id.viewBg);
        tvSend = view.findViewById(R.id.tvSend);
        etComment = view.findViewById(R.id.etComment);
        rlInputLayout = view.findViewById(R.id.rlInputLayout);

        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty or only whitespace shows a toast and returns early, leaving
                // the dialog open.
                if(etComment.getText().toString().trim().length()>0){

                }else{
                    Toast.makeText(v.getContext(), "请输入发送内容", Toast.LENGTH_SHORT).show();
                    return ;
                }

                if (mOnSendCommentListener != null && etComment.getText().length() > 0) {
                    String comment = etComment.getText().toString();
                    try {
                        // Trims the text and collapses each run of \r or of \n into one, so
                        // "a\n\n\nb" becomes "a\nb".
                        comment = comment.trim();
                        comment = comment.replaceAll("\r+", "\r");
                        comment = comment.replaceAll("\n+", "\n");
                    } catch (Exception e) {
                    }
                    mOnSendCommentListener.sendComment(comment);
                }
                // Closes after a send even when no listener is set.
                close();
            }
        });

        viewBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                hideInputKeyboard();

            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        etComment.setHint(hint);
        alphaAnimation.setDuration(300);
        viewBg.startAnimation(alphaAnimation);
    }

    public void setCommentHint(String hint) {
        // Null restores the default hint. If the view already exists the hint is applied at once,
        // otherwise init applies it.
        if (hint == null) this.hint = DEFAULT_HINT;
        else this.hint = hint;

        if (etComment != null)
            etComment.setHint(this.hint);
    }


    public void hideInputKeyboard() {
        etComment.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
    }
    /**
     * Becomes true the first time the keyboard is detected and is never reset, so every later
     * hiding of the keyboard closes the dialog.
     */
    boolean isInputWindowShow=false;
    public void close() {
        hideInputKeyboard();
        Animation inputLayoutAnimation=new AlphaAnimation(1,0);
        inputLayoutAnimation.setDuration(300);
        // The same animation instance runs on both views, so one end callback covers both fades.
        viewBg.startAnimation(inputLayoutAnimation);
        rlInputLayout.startAnimation(inputLayoutAnimation);
        inputLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Allows state loss so dismissing after the animation does not fail if the host
                // has already saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public interface onSendCommentListener {
        void sendComment(String comment);
    }
}
