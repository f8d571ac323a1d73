/*
 * Shows a full-screen dialog whose 250dp menu panel slides in from the right edge while a
 * background view fades in, listing the inherited mStringAdapter's strings as a grid of check
 * boxes. Tapping a row passes its position to mStringAdapter.onClick and then calls close(), which
 * plays the slide and fade in reverse and dismisses the fragment only when the slide ends. The
 * back icon and the background also call close(). Check boxes show the adapter's selection state,
 * and a listener resets any change the user makes.
 */
package cc.raldebex.raldebex.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;

public class RightListDialog extends BaseListDialogFragment {

    /**
     * Duration in milliseconds shared by the slide and the fade, both when opening and when
     * closing.
     */
    static final int anim_time = 250;
    //region title
    TextView tvTitle;
    //endregion
    GridView gvValue;
    RelativeLayout rlMenu;
    ImageView ivBack;
    View viewBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it goes in onCreate
        // rather than onCreateView.
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // On API 21 and up, the status bar is made transparent and hidden in sticky immersive
        // mode, so the panel can use the full screen height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // A transparent window background means only the layout's own views show, including the
        // background view that fades in.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_right_list, null);
        initView(view);
        return view;
    }

    public void initView(View view) {
        gvValue = view.findViewById(R.id.gvValue);
        tvTitle = view.findViewById(R.id.tvTitle);
        rlMenu = view.findViewById(R.id.rlMenu);
        ivBack = view.findViewById(R.id.ivBack);
        viewBackground = view.findViewById(R.id.viewBackground);
        // Title is set on the superclass before the view exists; later changes arrive through
        // setTitle.
        if (Title != null) {
            tvTitle.setText(Title);
        }
        // The adapter reads mStringAdapter each time it is asked, so it needs no copy of the data.
        gvValue.setAdapter(new ListAdapter());
        gvValue.setOnItemClickListener(onItemClickListener);
        ivBack.setOnClickListener(onBackClick);
        viewBackground.setOnClickListener(onBackClick);
        // The panel's x runs from screenWidth (fully off screen) to screenWidth - menuWidth (250dp
        // visible).
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        int dp = 250;
        float scale = getActivity().getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. At density 3.0 this gives 250 * 3 + 0.5 = 750.5, so
        // 750 px; at density 1.5 it gives 375.5, so 375 px.
        int menuWidth = (int) (dp * scale + 0.5f);
        AnimatorSet animatorSet = new AnimatorSet();
        // With a 1080 px screen at density 3.0, x goes from 1080 down to 330, so the panel's left
        // edge ends 750 px from the right edge.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rlMenu, "x", screenWidth, screenWidth - menuWidth);
        animatorSet.play(animator);
        animatorSet.setDuration(anim_time);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(anim_time);
        animatorSet.start();
        viewBackground.startAnimation(animation);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // tvTitle is null until initView runs, so before that only the superclass call has any
        // effect.
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog closes after every item tap, even when no adapter is set.
            if (mStringAdapter != null) {
                mStringAdapter.onClick(position);
            }
            close();
        }
    };

    CheckBox.OnCheckedChangeListener mOnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Puts back the state stored in the tag, so a tap cannot change the box. Only isSelect
            // decides what is shown.
            buttonView.setChecked((boolean) buttonView.getTag());
        }
    };

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no adapter the grid has zero rows.
            if (mStringAdapter != null) {
                return mStringAdapter.getCount();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // The grid works only by position, so getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_right_list, null);
            }
            CheckBox cbLine = view.findViewById(R.id.cbLine);
            cbLine.setOnCheckedChangeListener(mOnCheckedChangeListener);
            if (mStringAdapter != null) {
                cbLine.setText(mStringAdapter.getItemString(position));
                // The tag has to be set before setChecked. setChecked fires the listener, which
                // reads the tag. On a recycled row the old tag would otherwise put back the
                // previous row's state.
                cbLine.setTag(mStringAdapter.isSelect(position));
                cbLine.setChecked(mStringAdapter.isSelect(position));
            }
            return view;
        }
    }

    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
        }
    };

    @Override
    public void close() {
        // Works out the same screenWidth and menuWidth as initView, so the panel slides back from
        // where it came to rest.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        int dp = 250;
        float scale = getActivity().getResources().getDisplayMetrics().density;
        int menuWidth = (int) (dp * scale + 0.5f);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(rlMenu, "x", screenWidth - menuWidth, screenWidth);
        animatorSet.play(animator);
        animatorSet.setDuration(anim_time);
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(anim_time);
        viewBackground.startAnimation(animation);
        // The listener is added only here, so the fragment is dismissed when the closing slide
        // ends, not when the slide that opens it ends.
        animatorSet.addListener(CloasMenuAnimationListener);
        animatorSet.start();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    Animator.AnimatorListener CloasMenuAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // dismissAllowingStateLoss lets the dismissal go ahead even if the activity saved its
            // state while the animation was running.
            dismissAllowingStateLoss();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
}
