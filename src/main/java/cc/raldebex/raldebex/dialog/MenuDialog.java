/*
 * Pops up a small menu near an anchor view, with rows supplied on demand by a MenuDate
 * implementation. show(manager, tag, showView) stores the anchor, and moveLocation uses it during
 * init to place rlMenu. MenuAdapter reads each row's text, its optional icon and the row count
 * from MenuDate every time it binds a row. Opening scales and fades rlMenu in and fades the
 * backdrop in; tapping the backdrop or a row runs close(), which reverses the animation and
 * dismisses when it ends. show(manager, tag) skips showing when a fragment with that tag is
 * already added.
 */
package cc.raldebex.raldebex.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.DensityUtil;

public class MenuDialog extends DialogFragment {
    ListView listView;
    MenuAdapter menuAdapter;
    MenuDate mMenuDate;
    RelativeLayout rlMenu;
    View rlbackground;
    View showView;


    /**
     * Attached only in close(), so dismissal happens after the shrink-and-fade animation finishes.
     */
    Animator.AnimatorListener CloasMenuAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            dismiss();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because setStyle only affects a dialog that has not been
        // created yet, and onCreateDialog runs after this.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // requestWindowFeature has to be called before any content is added to the window, which
        // DialogFragment does after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 去掉标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window=getDialog().getWindow();
        //5.0(包括5.0以上)系统
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // With the layout-fullscreen flag and a transparent status bar, the backdrop view can
            // extend under the status bar instead of stopping below it.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        //背景透明
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view=inflater.inflate(R.layout.dialog_menu,null);
        init(view);
        return view;
    }

    public void init(View view) {
        rlbackground=view.findViewById(R.id.rlbackground);
        listView=view.findViewById(R.id.lvMenu);
        menuAdapter=new MenuAdapter();
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(clickListener);
        rlMenu=view.findViewById(R.id.rlMenu);
        rlbackground.setOnClickListener(onClickListener);
        moveLocation();
        // With no data the list is hidden, but rlMenu is still shown and animated.
        if(mMenuDate==null||mMenuDate.getCount()==0){
            listView.setVisibility(View.GONE);
        }
            AnimatorSet animatorList=new AnimatorSet();
            // Opens over 150 ms by scaling rlMenu from 0.4 to full size while its alpha goes from
            // 0 to 1. The backdrop's alpha animation uses the same duration, so both finish
            // together.
            animatorList.play(ObjectAnimator.ofFloat(rlMenu, "alpha", 0,1))
                    .with(ObjectAnimator.ofFloat(rlMenu, "scaleY", 0.4f,1))
                    .with(ObjectAnimator.ofFloat(rlMenu, "scaleX", 0.4f,1));
            Animation alphaAnimation= new AlphaAnimation(0,1);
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
            alphaAnimation.setDuration(150);
            animatorList.setDuration(150);
            animatorList.start();
        rlbackground.startAnimation(alphaAnimation);
    }

    /**
     * The menu is offset from the anchor using DensityUtil.dip2px for the dp amounts. For example,
     * if dip2px gives 280 for 140 and 36 for 18, an anchor at x=600, y=50 with width 100 gives x =
     * 600 - 280 + 100 - 10 = 410 and y = 50 + 100 + 36 = 186. The vertical offset uses the
     * anchor's width. With no anchor, rlMenu keeps its layout position.
     */
    public void moveLocation() {

        if(showView!=null){
            rlMenu.setX(showView.getX()-DensityUtil.dip2px(getActivity(),140)
            +showView.getWidth()-10);
            rlMenu.setY(showView.getY()+showView.getWidth()+
                    DensityUtil.dip2px(getActivity(),18));
        }
    }

    AdapterView.OnItemClickListener clickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row's callback runs before the menu closes, and any row tap closes the menu.
            if(mMenuDate!=null){
                mMenuDate.onClick(position);
            }
            close();
        }
    };

    class MenuAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            if(mMenuDate==null){
                return 0;
            }
            return mMenuDate.getCount();
        }

        @Override
        public Object getItem(int i) {
            if(mMenuDate!=null){
                return mMenuDate.getDate(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses the recycled row view when one is passed, and inflates a new row only when
            // none is.
            if(view==null){
                view= LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_dialog_list,null);
            }
            View vDiving=view.findViewById(R.id.diving);
            // Reset to visible on every bind, because a recycled row may have been the last row,
            // whose divider is hidden below.
            vDiving.setVisibility(View.VISIBLE);
            TextView tvtext=view.findViewById(R.id.choose_cam);
            if(mMenuDate!=null){
                tvtext.setText(mMenuDate.getDate(position));
                // An icon id of 0 means the row has no icon. setCompoundDrawables needs bounds
                // already set, so they are taken from the drawable's intrinsic width and minimum
                // height before it is placed on the left with 10 dp padding.
                if(mMenuDate.getIcon(position)!=0){
                    Drawable drawable= getActivity().getResources().getDrawable(mMenuDate.getIcon(position));
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());  //设置边界
                    tvtext.setCompoundDrawablePadding(DensityUtil.dip2px(getActivity(),10));
                    tvtext.setCompoundDrawables(drawable, null, null, null);//画在左边
                } else {
                    // A recycled row may still hold another row's icon.
                    tvtext.setCompoundDrawables(null, null, null, null);
                }

                // Only the last row, at position count - 1, hides its divider.
                if(position+1==mMenuDate.getCount()){
                    vDiving.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Supplies menu rows by index from 0 to getCount() - 1: the row text, a drawable resource id
     * or 0 for no icon, and the action run when that row is tapped.
     */
    public interface MenuDate{
        void onClick(int index);
        String getDate(int index);
        int getIcon(int index);
        int getCount();
    }


    public void setMenuDate(MenuDate menuDate){
        this.mMenuDate=menuDate;
    }
    public void close(){
            // Like opening, but reversed: rlMenu shrinks to 0.4 and fades out over 150 ms, always
            // starting from full size and opacity.
            AnimatorSet animatorList=new AnimatorSet();
            animatorList.play(ObjectAnimator.ofFloat(rlMenu, "alpha", 1,0))
                    .with(ObjectAnimator.ofFloat(rlMenu, "scaleY", 1,0.4f))
                    .with(ObjectAnimator.ofFloat(rlMenu, "scaleX", 1,0.4f));
            animatorList.setDuration(150);
            Animation alphaAnimation= new AlphaAnimation(1,0);
            alphaAnimation.setDuration(150);
        rlbackground.startAnimation(alphaAnimation);
        animatorList.addListener(CloasMenuAnimationListener);
        animatorList.start();
    }

    /**
     * Has no effect before init, because the adapter is created there; the data is read from
     * MenuDate afresh at the next layout anyway.
     */
    public void notifyDataSetChanged() {
        if(menuAdapter!=null){
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void show(FragmentManager manager, String tag, View showView) {
        // This overload calls the base show directly, so the duplicate-tag check in show(manager,
        // tag) is not applied here.
        this.showView=showView;
        super.show(manager, tag);
    }
    @Override
    public void show(FragmentManager manager, String tag) {
        Fragment existing= manager.findFragmentByTag(tag);
        // Skips a second show under the same tag while one is already added, for example on a
        // quick double tap of the anchor.
        if(existing!=null&&existing.isAdded()){
            return;
        }
        super.show(manager, tag);
    }

}
