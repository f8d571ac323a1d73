/*
 * Shows a list in a panel that slides up from below the screen to a fixed top margin while the
 * background fades in. Row count and row text come from the StringAdapter through the inner
 * ListAdapter. Tapping a row, tvColse or the background runs close(), which plays the reverse
 * slide and fade and dismisses the fragment only when the slide animator ends. setStringAdapter
 * and setTitle may be called before the view exists: the title is stored and applied in initView,
 * and setTitle also applies it at once if tvTitle is already bound.
 */
package cc.raldebex.raldebex.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;

public class ListDialog extends BaseListDialogFragment {
    /**
     * Converted to pixels in initView and close as density * 100 + 0.5, truncated; at density 3.0
     * that is 300.5, so 300 px.
     */
    public static final int marginTop=100; //dp
    static final int anim_time=250; //伸缩和透明度动画时间
    StringAdapter mStringAdapter;
    ListView lvValue;
    TextView tvColse,tvTitle;
    View viewBackground;
    RelativeLayout rlMenu;
    View flTitle;
    String Title;



    /**
     * Attached only to the closing slide, so the opening animation never dismisses.
     * dismissAllowingStateLoss lets the dismissal go ahead even if the host's state has already
     * been saved, where a plain dismiss() could throw.
     */
    Animator.AnimatorListener CloasMenuAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            dismissAllowingStateLoss();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The caller's callback runs before the close animation starts, while the list is
            // still on screen. With no adapter set, a tap only closes.
            if(mStringAdapter!=null)
                mStringAdapter.onClick(position);
            close();
        }
    };

    View.OnClickListener onBackClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };

    /**
     * Bridges the ListView to the StringAdapter. It reports zero rows until setStringAdapter has
     * been called, so an unset dialog shows an empty list.
     */
    class ListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            if(mStringAdapter!=null)
                return mStringAdapter.getCount();
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses the recycled row view when one is passed, and only inflates a new
            // item_dialog_list otherwise.
            if(view==null)
                view= LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_list,null);
            View viewDiving=view.findViewById(R.id.viewDiving);
            TextView tvText=view.findViewById(R.id.tvText);
            // Only the first row hides its divider, so dividers appear between rows and never
            // above the first. The visibility is set on every bind because recycled views keep
            // whatever it was before.
            viewDiving.setVisibility(position==0?View.GONE:View.VISIBLE);
            if(mStringAdapter!=null)
                tvText.setText(mStringAdapter.getItemString(position));
            return view;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view=inflater.inflate(R.layout.dialog_list,null);
        initView(view);
        return view;
    }

    public void initView(View view){
        lvValue=view.findViewById(R.id.lvValue);
        tvColse=view.findViewById(R.id.tvColse);
        tvTitle=view.findViewById(R.id.tvTitle);
        flTitle=view.findViewById(R.id.flTitle);
        rlMenu=view.findViewById(R.id.rlMenu);
        viewBackground=view.findViewById(R.id.viewBackground);
        lvValue.setAdapter(new ListAdapter());
        lvValue.setOnItemClickListener(onItemClickListener);
        tvColse.setOnClickListener(onBackClick);
        viewBackground.setOnClickListener(onBackClick);
        // The screen height in pixels is the slide's start value, so the panel begins just below
        // the visible area.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height=dm.heightPixels;
        if(Title!=null){
            tvTitle.setText(Title);
            flTitle.setVisibility(View.VISIBLE);
        }

        int marginTopPX = (int) (getActivity().getResources().getDisplayMetrics().density * marginTop + 0.5f);

        AnimatorSet slideAnimator=new AnimatorSet();
        // Animates the view's absolute y from the bottom edge up to the top margin; for example,
        // at a height of 1920 and a margin of 300 px, it moves from 1920 to 300.
        slideAnimator.play(ObjectAnimator.ofFloat(rlMenu, "y",height,marginTopPX));
        slideAnimator.setDuration(anim_time);

        Animation alphaAnimation= new AlphaAnimation(0,1);
        alphaAnimation.setDuration(anim_time);

        // The slide and the fade start together with the same duration, so the panel and the
        // backdrop arrive at the same moment.
        slideAnimator.start();
        viewBackground.startAnimation(alphaAnimation);
    }

    @Override
    public void close() {
        // Height and margin are recomputed rather than read from rlMenu, so the closing slide
        // always starts from the top margin, whatever position the panel is in when this is
        // called.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height=dm.heightPixels;
        int marginTopPX = (int) (getActivity().getResources().getDisplayMetrics().density * marginTop + 0.5f);
        AnimatorSet slideAnimator=new AnimatorSet();
        slideAnimator.play(ObjectAnimator.ofFloat(rlMenu, "y",marginTopPX,height));
        slideAnimator.setDuration(anim_time);
        Animation animation= new AlphaAnimation(1,0);
        animation.setDuration(anim_time);
        viewBackground.startAnimation(animation);
        // The listener goes only on this animator, so dismissal waits for the slide; the
        // background fade runs alongside it independently.
        slideAnimator.addListener(CloasMenuAnimationListener);
        slideAnimator.start();

    }


    @Override
    public void setStringAdapter(StringAdapter stringAdapter) {
        this.mStringAdapter=stringAdapter;
    }

    @Override
    public void setTitle(String title) {
        // The title is always stored so that initView can apply it if the view is not built yet.
        // The title bar is only ever made visible here and in initView, never hidden again.
        this.Title=title;
        if(tvTitle!=null){
            tvTitle.setText(Title);
            flTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
