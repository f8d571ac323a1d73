/*
 * Shows a pop-up grid of teams that scales up from zero while a background view fades in, plus an
 * edit button that opens AddConcernActivity. The team list and the item-click listener can be
 * given before or after the view exists. They are stored and also applied to the grid once it is
 * built. Every way of closing goes through close(), which runs only once. It scales the pop-up
 * back to zero, fades the background out, and dismisses when the fade ends.
 */
package cc.raldebex.raldebex.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.user.AddConcernActivity;
import cc.raldebex.raldebex.model.TeamInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScreenTeamDialog extends BaseDialogFragment {

    GridView gvTeam;
    Button btnEdit;
    View viewBg;
    View rlScreen;
    /**
     * Owned by the dialog. setListTeam copies into it, so later changes to the caller's list are
     * not seen until the next call.
     */
    List<TeamInfo> listTeam = new ArrayList<>();
    AdapterView.OnItemClickListener onItemClick;

    /**
     * A weak reference, so the dialog does not keep the fragment alive. When the fragment is still
     * there, the activity result is sent to it.
     */
    WeakReference<Fragment> fragmentWeakReference;

    public void setFragment(Fragment fragment) {
        if (fragment == null) {
            fragmentWeakReference = null;
        } else {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
    }

    public void setListTeam(List<TeamInfo> listTeam) {
        this.listTeam.clear();
        this.listTeam.addAll(listTeam);
        // The grid is refreshed only once the view and adapter exist. Before that, the adapter
        // created in initView reads the list when it is first drawn.
        if (gvTeam != null && gvTeam.getAdapter() != null) {
            ((BaseAdapter) gvTeam.getAdapter()).notifyDataSetChanged();
        }
    }



    public void setOnItemClick(AdapterView.OnItemClickListener onItemClick) {
        this.onItemClick = onItemClick;
        // Kept in the field so initView can attach it if this is called before the view is built.
        if (gvTeam != null) {
            gvTeam.setOnItemClickListener(onItemClick);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_screen_team, null);
        initView(view);
        return view;
    }

    public void initView(View view) {
        gvTeam = view.findViewById(R.id.gvTeam);
        viewBg = view.findViewById(R.id.viewBg);
        rlScreen = view.findViewById(R.id.rlScreen);
        btnEdit = view.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no fragment, or once it has been collected, the activity is started from
                // the host activity and no result is expected.
                if (fragmentWeakReference == null || fragmentWeakReference.get() == null) {
                    AddConcernActivity.startAction(getActivity());
                } else {
                    Intent intent = new Intent(getActivity(), AddConcernActivity.class);
                    // Request code 1 sends the result to the fragment's onActivityResult.
                    fragmentWeakReference.get().startActivityForResult(intent, 1);
                }
                close();
            }
        });
        // This may attach null if setOnItemClick has not been called yet; a later call sets the
        // listener directly.
        gvTeam.setOnItemClickListener(onItemClick);
        gvTeam.setAdapter(new TeamAdapter());
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        viewBg.startAnimation(animation);
        viewBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Both axes grow from 0 to 1 together, so the pop-up expands from its pivot point.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(rlScreen, "scaleX", 0, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(rlScreen, "scaleY", 0, 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    @Override
    public void dismiss() {
        // Any dismiss request becomes the animated close. The real removal happens through
        // dismissAllowingStateLoss when the fade ends.
        close();
    }

    /**
     * Set once and never reset. Later calls to close or dismiss are ignored, so only one dismissal
     * is ever scheduled.
     */
    boolean isClose;

    public void close() {
        if (isClose) {
            return;
        }
        isClose = true;
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(200);
        viewBg.startAnimation(animation);
        // The listener is attached right after start, but it still fires because the animation
        // runs on later frames.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissal is tied to the background fade, not to the scale animator. Both last
                // 200 ms.
                ScreenTeamDialog.this.dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(rlScreen, "scaleX", 1, 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(rlScreen, "scaleY", 1, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    class TeamAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listTeam.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_team, null);
            }
            TextView tvTeamName = view.findViewById(R.id.tvTeamName);
            SimpleDraweeView ivTeam = view.findViewById(R.id.ivTeam);
            tvTeamName.setText(listTeam.get(position).name);
            // An id of "0" takes the image from resImage; every other id uses logo.
            if ("0".equals(listTeam.get(position).id)) {
                ivTeam.setImageURI(Uri.parse(listTeam.get(position).resImage));
            } else {
                ivTeam.setImageURI(Uri.parse(listTeam.get(position).logo));
            }
            return view;
        }
    }
}
