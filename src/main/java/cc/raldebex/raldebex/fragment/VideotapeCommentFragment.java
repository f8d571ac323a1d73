/*
 * Shows two comment lists for one video id in the same container and switches between them with a
 * radio group. initDate reuses the list fragments found by tag in the child fragment manager, or
 * creates them; the second one is created with isHot true. It then hides both and shows the
 * regular list. The radio listener later shows one list per selection. hideFragment dereferences
 * both fields, so initDate has to run before any radio change is handled.
 */
package cc.raldebex.raldebex.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseFragmnet;

/**
 * Description:录像评论
 */
public class VideotapeCommentFragment extends BaseFragmnet {

    /**
     * Fixed tags let the child fragment manager return existing instances after recreation, so
     * initDate adds each list only once.
     */
    String VideotapeCommentFragmentTag = VideotapeCommentFragment.class.getName() + ".mVideotapeCommentListFragment";
    String HotVideotapeCommentFragmentTag = VideotapeCommentFragment.class.getName() + ".HotVideotapeCommentFragmentTag";

    RadioGroup rgComment;
    FrameLayout flFragment;
    /**
     * Both fields are assigned in initDate, either from the child fragment manager or as new
     * instances.
     */
    VideotapeCommentListFragment mVideotapeCommentListFragment, hotVideotapeCommentListFragment;
    String id;

    @Override
    public void initView(View view) {
        rgComment = view.findViewById(R.id.rgComment);
        flFragment = view.findViewById(R.id.flFragment);
    }

    @Override
    public void initViewDate(View view) {

    }

    @Override
    public void initDate() {
        // The same video id goes to both lists; only the isHot flag tells them apart.
        id = getArguments().getString("id");

        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        //看看容器里面有没有
        mVideotapeCommentListFragment = (VideotapeCommentListFragment) fragmentManager.findFragmentByTag(VideotapeCommentFragmentTag);
        hotVideotapeCommentListFragment = (VideotapeCommentListFragment) fragmentManager.findFragmentByTag(HotVideotapeCommentFragmentTag);
        //如果，容器里面没有就创建
        if (mVideotapeCommentListFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            mVideotapeCommentListFragment = new VideotapeCommentListFragment();
            mVideotapeCommentListFragment.setArguments(bundle);
            // Both lists are added to the same flFragment container, so which one is seen depends
            // only on hide and show.
            fragmentTransaction.add(R.id.flFragment, mVideotapeCommentListFragment, VideotapeCommentFragmentTag);
        }

        if (hotVideotapeCommentListFragment == null) {

            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putBoolean("isHot", true);
            hotVideotapeCommentListFragment = new VideotapeCommentListFragment();
            hotVideotapeCommentListFragment.setArguments(bundle);
            fragmentTransaction.add(R.id.flFragment, hotVideotapeCommentListFragment, HotVideotapeCommentFragmentTag);
        }
        // Both are hidden first and then the regular list is shown, so after recreation the
        // regular list is shown whichever one was visible before.
        hideFragment(fragmentTransaction);
        fragmentTransaction.show(mVideotapeCommentListFragment);
        // commitAllowingStateLoss does not throw if the host's state was already saved; in that
        // case the transaction may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void initListener() {
        super.initListener();
        rgComment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final FragmentManager fragmentManager = getChildFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                hideFragment(fragmentTransaction);
                // Only rbtnHot shows the hot list; any other id, including -1 when the group is
                // cleared, shows the regular list.
                if (checkedId == R.id.rbtnHot) {
                    fragmentTransaction.show(hotVideotapeCommentListFragment);
                } else {
                    fragmentTransaction.show(mVideotapeCommentListFragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

//  -------------------------------------------------- 其它 -------------------------------------------------

    public void hideFragment(FragmentTransaction fragmentTransaction) {
        // Both fragments are hidden in the caller's transaction, which still has to show one of
        // them and commit.
        fragmentTransaction.hide(mVideotapeCommentListFragment);
        fragmentTransaction.hide(hotVideotapeCommentListFragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_videotape_comment;
    }

}
