/*
 * Lets the user arrange home-screen tabs and pick a recommendation type, then saves both. Two
 * FlowLayouts hold tiles: the upper one for shown tabs, starting with a fixed 推荐 tile, and the
 * lower one for hidden tabs; tapping a tile moves it across, and each tile carries its Label as
 * its view tag. Dragging in the upper layout runs through FlowLayout's OnTouchMove callbacks: the
 * tile is lifted into the root RelativeLayout, follows the finger, then animates back into a blank
 * placeholder's slot. Saving writes every Label with its isShowTab flag and the chosen type
 * through SPLable and posts the label list on EventBus.
 */
package cc.raldebex.raldebex.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 首页标签定制Activity
 */
public class ChoiceLabelActivity extends BaseTitleActivity{

    FlowLayout flSelectedLayout , flNotSelectedLayout;
    RadioButton rbtnAll , rbtnBasketball , rbtnFootball;
    RelativeLayout rlRootLayout;
    /**
     * Tile being dragged; set in onStartMoveView and read by onMove and onLableBack, so only one
     * drag is tracked at a time.
     */
    View moveView;

    List<RadioButton> listRadioBtn;

    @Override
    protected void initView() {
        flSelectedLayout = findViewById(R.id.flSelectedLayout);
        flNotSelectedLayout = findViewById(R.id.flNotSelectedLayout);
        rlRootLayout = findViewById(R.id.rlRootLayout);

        rbtnAll = findViewById(R.id.rbtnAll);
        rbtnBasketball = findViewById(R.id.rbtnBasketball);
        rbtnFootball = findViewById(R.id.rbtnFootball);

        listRadioBtn = new ArrayList<>();
        listRadioBtn.add(rbtnAll);
        listRadioBtn.add(rbtnBasketball);
        listRadioBtn.add(rbtnFootball);

    }

    @Override
    protected void initDate() {
        // Enables dragging in the upper layout; onLableBack turns it off while a tile animates
        // back and on again when the animation ends.
        flSelectedLayout.isTouchMove = true;
        setTitleDate("订阅管理" , 0 , "完成");
    }

    @Override
    protected void initListener() {
        for (RadioButton rbtn:listRadioBtn) {
            rbtn.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        flSelectedLayout.setOnTouchMove(new FlowLayout.OnTouchMove() {

            @Override
            public View onStartMoveView(View v) {
                // The placeholder has the tile's measured width, height and margins, so the flow
                // layout keeps a same-sized gap where the tile will land.
                View substituteView = createSubstituteView(v);
                moveView = v;
                // The tile's x is relative to the flow layout; adding the layout's own x gives its
                // position inside rlRootLayout, where it is drawn while dragging.
                moveView.setX(flSelectedLayout.getX() + moveView.getX());
                rlRootLayout.addView(moveView);
                // Hidden until the first onMove positions it, and its close icon stays hidden for
                // the whole drag.
                moveView.setVisibility(View.INVISIBLE);
                if (moveView.findViewById(R.id.ivClose) != null){
                    moveView.findViewById(R.id.ivClose).setVisibility(View.GONE);
                }
                return substituteView;
            }

            @Override
            public boolean onMove(float touchX, float touchY) {
                moveView.setVisibility(View.VISIBLE);
                // Centers the tile on the finger; layout x 30, touchX 200 and tile width 100 give
                // x = 30 + 200 - 50 = 180.
                moveView.setX(flSelectedLayout.getX() + touchX - moveView.getMeasuredWidth() / 2);
                moveView.setY(flSelectedLayout.getY() + touchY - moveView.getMeasuredHeight() / 2);
                return true;
            }

            @Override
            public View stopMove(View substituteView) {
                // The tile is reinserted when the return animation ends, not here.
                onLableBack(substituteView);
                return null;
            }
        });
    }

    //退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same save-or-exit dialog as the title's left button instead of
        // closing at once.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onLiftClick(ivLift);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initViewDate() {
        // Index 0 is where addLabelView puts the fixed 推荐 tile.
        flSelectedLayout.setBanIndex(0);

        addLabelView();

        // 0 全部, 1 足球, 2 篮球
        int recommendType = SPLable.getRecommendType();
        // Same codes as onRightClick saves; any other stored value leaves all three unchecked, and
        // saving then stores 0.
        switch (recommendType){
            case 0:
                rbtnAll.setChecked(true);
                break;
            case 2:
                rbtnBasketball.setChecked(true);
                break;
            case 1:
                rbtnFootball.setChecked(true);
                break;
        }
    }

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Checking one button unchecks the other two, so at most one stays checked; the
            // resulting unchecked callbacks do nothing, so there is no loop.
            if (isChecked){
                for (RadioButton rbtn : listRadioBtn) {
                    if (rbtn != compoundButton){
                        rbtn.setChecked(false);
                    }
                }
            }
        }
    };

    @Override
    protected int getLayoutID() {
        return R.layout.activity_choice_label;
    }

    @Override
    public void onLiftClick(View liftView) {
        // 保存 runs the same save as the 完成 button, which also finishes; 退出 finishes without saving.
        MyDialog.Builder builder = new MyDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否保存刚刚定制的数据？");
        builder.setNegativeButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRightClick(tvRitht);
            }
        });
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRightClick(View rightView) {
        //保存TAB
        List<Label> labels = new ArrayList<>();

        int recommendType = 0;
        //保存已选TAB
        for (int i = 1 ; i < flSelectedLayout.getChildCount() ; i ++) {
            View childAt = flSelectedLayout.getChildAt(i);
            Label contentLabel = (Label) childAt.getTag();
            // 0 marks a shown tab and 1 a hidden one, matching how addLabelView sorts tiles.
            contentLabel.isShowTab = 0;
            labels.add(contentLabel);
        }
        //保存未选TAB
        for (int i = 0 ; i < flNotSelectedLayout.getChildCount() ; i ++) {
            View childAt = flNotSelectedLayout.getChildAt(i);
            Label contentLabel = (Label) childAt.getTag();
            contentLabel.isShowTab = 1;
            labels.add(contentLabel);
        }
        SPLable.saveListLable(labels);
        // The same list just saved is also posted on EventBus for any subscribers.
        EventBus.getDefault().post(labels);
        showToast("保存成功");

        //保存推荐类型
        if (rbtnAll.isChecked()){
            recommendType = 0;
        }else if (rbtnBasketball.isChecked()){
            recommendType = 2;
        }else if (rbtnFootball.isChecked()){
            recommendType = 1;
        }
        SPLable.saveRecommendType(recommendType);
        finish();
    }

    public void addLabelView(){
        // With no stored list only the 推荐 tile appears.
        List<Label> listLable = SPLable.getListLable();
        //添加推荐Tag
        View selectView = createSelectView("推荐", false);
        flSelectedLayout.addView(selectView);
        if (listLable == null) {
            return;
        }

        //添加选中Tab和没被选中的TAB
        for (Label contentLabel : listLable) {
            if (contentLabel.isShowTab == 0) {
                View labelView = createSelectView(contentLabel.name , true);
                labelView.setTag(contentLabel);
                flSelectedLayout.addView(labelView);
            }else {
                View labelView = createNotSelectView(contentLabel.name);
                labelView.setTag(contentLabel);
                flNotSelectedLayout.addView(labelView);
            }
        }
    }

    //启动
    public static void startActivity(Context context){
        Intent intent = new Intent(context , ChoiceLabelActivity.class);
        context.startActivity(intent);
    }

    public View createSubstituteView(View view){
        View result = new View(ChoiceLabelActivity.this);
        // The cast needs MarginLayoutParams on the dragged view, which createSelectView sets.
        MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
        MarginLayoutParams mLayoutParams = new MarginLayoutParams(view.getMeasuredWidth() , view.getHeight());
        mLayoutParams.setMargins(layoutParams.leftMargin , layoutParams.topMargin , layoutParams.rightMargin , layoutParams.bottomMargin);
        result.setLayoutParams(mLayoutParams);
        return result;
    }

    public void onLableMove(){

    }

    public void onLableBack(View view){
        MarginLayoutParams moveViewParams = (MarginLayoutParams) moveView.getLayoutParams();
        // Targets are the placeholder's position in root coordinates plus the tile's left and top
        // margins; both axes animate together for 200 ms.
        ObjectAnimator moveX = ObjectAnimator.ofFloat(moveView, "x" ,
                moveView.getX(),  view.getX() + flSelectedLayout.getX() + moveViewParams.leftMargin);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(moveView , "y" ,
                moveView.getY() , view.getY() + flSelectedLayout.getY() + moveViewParams.topMargin);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(moveX).with(moveY);
        animatorSet.setDuration(200);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removes the tile from the root and the view FlowLayout holds as moveView from
                // the flow layout, then inserts the tile at FlowLayout's nowMoveIndex.
                rlRootLayout.removeView(moveView);
                flSelectedLayout.removeView(flSelectedLayout.moveView);
                int margin = DensityUtil.dip2px(ChoiceLabelActivity.this , 5);
                MarginLayoutParams layoutParams = (MarginLayoutParams) moveView.getLayoutParams();
                // Margins go back to 5 dp on every side, as createSelectView sets them.
                layoutParams.setMargins(margin , margin , margin , margin);
                flSelectedLayout.addView(moveView , flSelectedLayout.nowMoveIndex);
                flSelectedLayout.isTouchMove = true;
                if (moveView.findViewById(R.id.ivClose) != null){
                    moveView.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
        // Runs right after start, so dragging stays off for the 200 ms animation and is re-enabled
        // only in onAnimationEnd.
        flSelectedLayout.isTouchMove = false;
    }

    public View createSelectView(String text , boolean canTouch){
        View layout =  LayoutInflater.from(this).inflate(R.layout.item_activity_choice_label , null);
        MarginLayoutParams layoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        int margin = DensityUtil.dip2px(ChoiceLabelActivity.this , 5);
        layoutParams.setMargins(margin , margin , margin , margin);

        ImageView ivClose = layout.findViewById(R.id.ivClose);
        TextView tvName = layout.findViewById(R.id.tvName);

        tvName.setText(text);
        ivClose.setVisibility(View.GONE);
        // Only removable tiles show the close icon and respond to taps.
        if (canTouch) {
            ivClose.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The caller must set the tag after creation, as every caller here does, or
                    // this cast would yield null.
                    Label contentLabel = (Label) view.getTag();

                    flSelectedLayout.removeView(view);
                    View notSelectView = createNotSelectView(contentLabel.name);
                    notSelectView.setTag(contentLabel);
                    // A removed tab goes to the front of the hidden list.
                    flNotSelectedLayout.addView(notSelectView , 0);
                }
            });
        }
        return layout;
    }

    public View createNotSelectView(String text){
        View layout =  LayoutInflater.from(this).inflate(R.layout.item_activity_choice_label , null);
        MarginLayoutParams layoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        int margin = DensityUtil.dip2px(ChoiceLabelActivity.this , 5);
        layoutParams.setMargins(margin , margin , margin , margin);

        ImageView ivClose = layout.findViewById(R.id.ivClose);
        TextView tvName = layout.findViewById(R.id.tvName);

        // Hidden tiles reuse the same layout with a different icon and background.
        ivClose.setImageResource(R.mipmap.icon_lable_group);
        layout.findViewById(R.id.viewBg1).setVisibility(View.GONE);
        layout.findViewById(R.id.viewBg2).setVisibility(View.VISIBLE);

        tvName.setText(text);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Label contentLabel = (Label) v.getTag();

                flNotSelectedLayout.removeView(v);
                View selectView = createSelectView(contentLabel.name , true);
                selectView.setTag(contentLabel);
                // A tab taken from the hidden list is appended after the last shown tile.
                flSelectedLayout.addView(selectView);
            }
        });
        return layout;
    }
}
