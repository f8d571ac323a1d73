/*
 * Builds a row of tab views inside a horizontal scroll container and keeps it in step with a
 * ViewPager. Tapping a tab selects its page, and the pager's scroll and selection callbacks
 * recolor and rescale the tabs, scroll the row and slide an indicator view under the current
 * position. The constructor finds the row, indicator and scroll view by id inside the given tab
 * layout and registers the page listener. setTabList then rebuilds every tab through
 * createTabView, so color, zoom and fill settings must be made before it to affect the new tabs.
 * TypeViewList and lastView are shared by the click handler, the page listener and the builder.
 */
package cc.raldebex.raldebex.view;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class HorizontalTabUtil<T> {
    View Tab;
    ViewPager mViewPager;
    LinearLayout llMore;

    LinearLayout llType;
    HorizontalScrollView hscType;
    public List<View> TypeViewList;
    View viewType;
    int viewTypeWidth;
    /**
     * Set to the first tab by setTabList and to each newly selected tab by onPageSelected, which
     * restores the previous one to normal color and scale.
     */
    View lastView;   //上一个tab
    int textColor=Color.WHITE;   //字体颜色
    int textColorSelect=Color.WHITE;   //选中字体颜色
    OnSetTextListener mOnSetTextListener;   //判断text的接口

    /**
     * Read only in createTabView, so setFill must come before setTabList to change the tab widths.
     */
    boolean isFill=false;
    boolean isZoomText=true;    //tab切换时是否有放大字体效果

    public void setOnSetTextListener(OnSetTextListener mOnSetTextListener) {
        this.mOnSetTextListener = mOnSetTextListener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextColorSelect(int textColorSelect) {
        this.textColorSelect = textColorSelect;
    }

    public void setIsShowViewType(boolean isShow){
        viewType.setVisibility(isShow?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Zero makes the indicator follow each tab's width; a non-zero pixel value fixes its width and
     * centers it under the tab (see MoveView).
     */
    public void setViewTypeWidth(int viewTypeWidth) {
        this.viewTypeWidth = viewTypeWidth;

    }

    public void setIsZoomText(boolean isZoomText) {
        this.isZoomText = isZoomText;
    }

    public void setViewTypeColor(int color){
        viewType.setBackgroundColor(color);

    }

    //构造 Tab，传入tab布局和viewpager
    public HorizontalTabUtil(View Tab,ViewPager mViewPager){
        this.Tab=Tab;
        this.mViewPager=mViewPager;
        // The views must be looked up before anything else touches them; with a null pager the
        // tabs can still be built but clicks and scroll tracking do nothing.
        init();
        if(this.mViewPager!=null)
            mViewPager.addOnPageChangeListener(onPageChangeListener);

    }

    public void init(){
        llMore=Tab.findViewById(R.id.llMore);
        llType=Tab.findViewById(R.id.llType);
        viewType=Tab.findViewById(R.id.viewType);
        hscType=Tab.findViewById(R.id.hscType);

    }

    //设置自动填满平分屏幕，默认不是,width为尽量考虑到的填满总宽度
    public void setFill(boolean isFill,int width){
        this.isFill=isFill;
        if(isFill) {
            // A zero width falls back to the screen width, which needs the tab view's context to
            // be an Activity for the cast to succeed.
            if(width==0)
                width=DensityUtil.getScreenWidth((Activity) Tab.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            llType.setLayoutParams(layoutParams);
        }
    }

    //获取当前tab的tabview
    public View getTabView(int position){
        // Valid only after setTabList has filled the list and for a position within its size.
        return TypeViewList.get(position);

    }

    //设置tab的标题
    public void setTabList(List<T> strList){
        // A null list leaves the current tabs in place; an empty list clears the row and returns
        // below without selecting anything.
        if(strList==null)
            return;
        llType.removeAllViews();
        if(TypeViewList!=null)
            TypeViewList.removeAll(TypeViewList);

        for (int i=0;i<strList.size();i++) {
            View tabView = createTabView(i,strList.size(),strList.get(i));
            tabView.setOnClickListener(TypeViewonClick);
            llType.addView(tabView);
            if(TypeViewList==null)
                TypeViewList=new ArrayList<>();
            TypeViewList.add(tabView);
        }
        if(TypeViewList==null||TypeViewList.isEmpty())
            return;

        // The first tab is styled as selected and remembered as lastView, so the next
        // onPageSelected can reset it.
        if(TypeViewList.get(0) instanceof TextView){
            ((TextView)TypeViewList.get(0)).setTextColor(textColorSelect);
        }

        if(isZoomText) {
            TypeViewList.get(0).setScaleX(1.2f);
            TypeViewList.get(0).setScaleY(1.2f);
        }

        lastView=TypeViewList.get(0);

        // Posted so it runs after layout, when tab widths and positions are known; with position 0
        // and offset 0 the indicator is placed exactly on the pager's current tab.
        Tab.post(new Runnable() {
            @Override
            public void run() {

                if(TypeViewList.size()>0&&mViewPager!=null) {
                    onPageChangeListener.onPageScrolled(0,0,0);
                }
            }
        });
    }

    //创建tab 的view
    public View createTabView(int i,int tabSize, T title){
        // Inflated without a parent, so the layout params are set explicitly below.
        TextView tabView=(TextView)LayoutInflater.from(Tab.getContext()).inflate(R.layout.item_view_horizontal_type, null);
        tabView.setTextColor(textColor);
        int margin= DensityUtil.dip2px( Tab.getContext(),10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In fill mode each tab gets weight 1 and zero width, splitting the row equally; otherwise
        // tabs wrap their text with a 10dp margin on each side.
        if(isFill) {
            layoutParams.width=0;
            layoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.weight=1;
        }else {
            if (i == 0)
                layoutParams.setMargins(margin, 0, margin, 0);
            else if (i == tabSize - 1)
                layoutParams.setMargins(margin, 0, margin, 0);
            else
                layoutParams.setMargins(margin, 0, margin, 0);
        }
        tabView.setGravity(Gravity.CENTER);
        tabView.setLayoutParams(layoutParams);


        // String titles are shown directly; other types need the listener, and without one the tab
        // keeps the inflated layout's text.
        if(title instanceof String)
            tabView.setText((String)title);
        else if((mOnSetTextListener)!=null)
            tabView.setText(mOnSetTextListener.setText(title));


        return tabView;

    }


    //接口，表明哪个属性绑定的是哪个tab名字
    public interface OnSetTextListener<T>{
         CharSequence setText(T item);

    }

    //tab的点击事件
    View.OnClickListener TypeViewonClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view's index in TypeViewList is the page number, and the pager
            // smooth-scrolls to it.
            if(mViewPager!=null)
                mViewPager.setCurrentItem(TypeViewList.indexOf(v),true);
        }
    };


    //viewpage的选中事件，修改tab的颜色，大小，滚动位置

    ViewPager.OnPageChangeListener onPageChangeListener=new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if(TypeViewList==null||TypeViewList.size()==0)
                return;
            View nextView = null;

            // When position equals the current page the user is dragging forward, so the target is
            // the next tab; otherwise the drag is backward toward the tab at position itself.
            if(position==mViewPager.getCurrentItem()&&TypeViewList.size()-1>position)
                nextView=TypeViewList.get(position+1);
            else
                nextView=TypeViewList.get(position);

            float currentWidth=TypeViewList.get(mViewPager.getCurrentItem()).getWidth();
            float currentX=TypeViewList.get(mViewPager.getCurrentItem()).getX();

            float moveWidth,moveX;
            // Dragging back, the offset falls from 1 to 0, so 1 minus it is the progress. Example:
            // current x 300, target x 100, offset 0.25 gives moveX = 300 + (100 - 300) * 0.75 =
            // 150.
            if(mViewPager.getCurrentItem()>position){
                moveWidth=currentWidth+(nextView.getWidth()-currentWidth)*(1-positionOffset);
                moveX=currentX+(nextView.getX()-currentX)*(1-positionOffset);

            }else {
                // Forward example: current x 100 width 80, next x 200 width 120, offset 0.5 gives
                // moveX 150 and moveWidth 100.
                moveWidth=currentWidth+(nextView.getWidth()-currentWidth)*positionOffset;
                moveX=currentX+(nextView.getX()-currentX)*positionOffset;
            }


            // Keeps the moving indicator about 25dp from the left edge of the visible row.
            hscType.scrollTo((int) moveX- DensityUtil.dip2px( Tab.getContext(),25),0);

            MoveView(moveWidth,moveX);


        }

        @Override
        public void onPageSelected(int position) {
            // The new tab gets the selected color and, if zoom is on, a 1.2x scale; the previous
            // tab goes back to textColor and scale 1.
            View tabView = TypeViewList.get(position);
            if(tabView instanceof TextView){
                ((TextView)tabView).setTextColor(textColorSelect);
            }
            if(isZoomText) {
                tabView.setScaleX(1.2f);
                tabView.setScaleY(1.2f);
            }

            if(lastView!=null) {
                if(lastView instanceof TextView){
                    ((TextView)lastView).setTextColor(textColor);
                }
                lastView.setScaleX(1);
                lastView.setScaleY(1);
            }
            lastView=tabView;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    //移动指示view位置
    public void MoveView(float width,float x){
        // The indicator is scaled horizontally around its center, so setX shifts it to make the
        // scaled bar start at x. Example: bar width 100, tab x 200 width 50 gives scale 0.5 and
        // setX(175), whose visible left edge is 175 + 25 = 200.
        if(viewTypeWidth==0){
            float viewType_scale=width/viewType.getWidth();
            // Before layout the bar's width is zero and the division gives an infinite or NaN
            // scale, so the bar is hidden with scale 0.
            if(viewType.getWidth()==0)
                viewType_scale=0;

            viewType.setScaleX(viewType_scale);
            viewType.setX(x-(1-viewType_scale)*viewType.getWidth()/2);
        }else {
            float viewType_scale=(float)viewTypeWidth/viewType.getWidth();

            viewType.setScaleX(viewType_scale);
            // Adding half of (tab width minus fixed width) centers the fixed-width bar under the
            // tab.
            viewType.setX(x-(1-viewType_scale)*viewType.getWidth()/2+(width-viewTypeWidth)/2);
        }
    }


}
