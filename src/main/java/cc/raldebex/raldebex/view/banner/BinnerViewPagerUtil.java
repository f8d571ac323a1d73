/*
 * Turns a ViewPager found in rootView into an endlessly looping, self-advancing banner, with
 * subclasses supplying the pages through getView and getCount. The adapter reports MAX_PAGE pages
 * and maps each position to an item by position modulo getCount, and the pager starts at a
 * multiple of the count near the middle. PagerRun is posted on the pager and compares the time
 * since the last page selection, including manual swipes, against 4000 ms. It either reposts
 * itself for the remaining time or asks the handler to move forward one page. The constructor
 * calls getCount before any subclass fields are assigned, so a subclass whose count depends on its
 * own fields must call upData once they are set.
 */
package cc.raldebex.raldebex.view.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.DensityUtil;

/**
 * banner自动翻页工具类
 */

public abstract class  BinnerViewPagerUtil {
    protected Context mContext;
    ViewPager viewPager;
    LinearLayout llPgaeNum;
    /**
     * Adapter count while the list has items; real pages are mapped by position % getCount(), and
     * the pager starts near the middle so it can scroll either way.
     */
    public static final int MAX_PAGE = Integer.MAX_VALUE;
    View rlPager;
    PagerRun mPagerRun ;
    /**
     * Updated at construction and on every page selection, and PagerRun measures its 4000 ms from
     * here.
     */
    long PageTurningTime;//上一次翻页的时间
    boolean isTogglePage = true;//是否需要自动翻页
    boolean isShowNumberIcon = true;//是否显示下标icons
    ViewPagerAdapter mAdapter;
    /**
     * Bound to the looper of the thread that creates the helper, and moves forward one page with
     * animation; an empty list makes it do nothing.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getCount()!=0){
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    };

    public BinnerViewPagerUtil(View rootView){
        viewPager =rootView.findViewById(R.id.viewPager);
        llPgaeNum = rootView.findViewById(R.id.llPgaeNum);
        rlPager = rootView.findViewById(R.id.rlPager);
        mContext = rootView.getContext();
        // Default height is three fifths of the screen width, with the division done first; for
        // example, 1080 gives 1080/5*3 = 648. The context must be an Activity for this cast.
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DensityUtil.getScreenWidth((Activity) mContext)/5*3);
        rlPager.setLayoutParams(layoutParams);

        mAdapter  = new ViewPagerAdapter();
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(new onPageChangeListener(llPgaeNum,viewPager));
        if (getCount()!=0){
            // Subtracting the remainder lands on a multiple of the count, so the first item shows;
            // for example, with 5 items, 1073741823 % 5 = 3 gives position 1073741820, which is
            // index 0.
            viewPager.setCurrentItem(MAX_PAGE/2-MAX_PAGE/2%getCount());
        }
        // Keeps three pages on each side alive, so nearby pages are not destroyed and inflated
        // again while scrolling.
        viewPager.setOffscreenPageLimit(3);
        initPageNum(llPgaeNum);
        if (getCount()!=0){
            postTogglePage();//调用post使Handler发送Runnable进入消息队列
        }

        // Starts the clock for the first automatic turn.
        PageTurningTime = System.currentTimeMillis();
    }

    /**
     * 设置是否需要手动自动翻页
     * @param togglePage
     */
    public void setIsTogglePage(boolean togglePage) {
        // Only later postTogglePage calls check this, so after setting false a PagerRun already
        // posted can still turn one more page before stopping.
        isTogglePage = togglePage;
    }

    /**
     * 设置是否显示下标icons
     * @param showNumberIcon
     */
    public void setIsShowNumberIcon(boolean showNumberIcon) {
        // Read by initPageNum and initPageNumDate only, so indicators that were already built stay
        // until the next rebuild.
        isShowNumberIcon = showNumberIcon;
    }

    /**
     * 设置viewpager的高度
     * @param height
     */
    public void setPagerHeight(int height){
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
        if (rlPager!=null){
            rlPager.setLayoutParams(layoutParams);
        }
    }

    /**
     * 刷新特定时机界面
     */
    public void upData(){

        // Rebuilds the indicators, returns to the middle, rebuilds the pages and restarts the
        // timer, in that order, so everything matches the new count.
        initPageNum(llPgaeNum);
        if (getCount()!=0){
            viewPager.setCurrentItem(MAX_PAGE/2-MAX_PAGE/2%getCount());
        }
        mAdapter.notifyDataSetChanged();
        postTogglePage();

    }

    public void clean(){
        // Removes the pending PagerRun, so automatic turning stays stopped until postTogglePage is
        // called again.
        viewPager.removeCallbacks(mPagerRun);
        handler.removeMessages(0);
    }

    public void postTogglePage(){
        postTogglePage(4000);
    }

    /**
     * Any runner still pending is removed first, so repeated calls leave only one in flight.
     */
    public void postTogglePage(long delay){
        if (isTogglePage){
            viewPager.removeCallbacks(mPagerRun);
            mPagerRun =new PagerRun(viewPager);
            viewPager.postDelayed(mPagerRun, delay);
        }

    }

    public abstract View getView(int position);

    public abstract int getCount();

    public void initPageNum(LinearLayout llPgaeNum){
        if (!isShowNumberIcon)return ;
        llPgaeNum.removeAllViews();
        for (int i =0;i<getCount();i++){
            View v = initPageNumItem(i);
            llPgaeNum.addView(v);
        }

    }

    public View initPageNumItem(int position){
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_view_pagenum,null);
        // The last indicator has its layout padding removed.
        if (position>=getCount()-1){
            v.setPadding(0,0,0,0);
        }
        // The first indicator starts with the drawable that initPageNumDate gives the selected
        // position, matching the starting index 0.
        if (position==0){
            ImageView imageView =v.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.shape_pagenum_false);
        }
        return v;
    }

    /**
     * The indicator at position gets shape_pagenum_false and every other one gets
     * shape_pagenum_true.
     */
    public void initPageNumDate(int position,LinearLayout llPgaeNum){
        if (!isShowNumberIcon)return ;
        for (int i =0;i<llPgaeNum.getChildCount();i++){
            View v =llPgaeNum.getChildAt(i);
            ImageView imageView =v.findViewById(R.id.imageView);
            if (i==position){
                imageView.setImageResource(R.drawable.shape_pagenum_false);
            }else {
                imageView.setImageResource(R.drawable.shape_pagenum_true);
            }
        }
    }

    class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // No pages while the list is empty, as positions are mapped by position % getCount().
            return BinnerViewPagerUtil.this.getCount() == 0 ? 0 : MAX_PAGE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces every page to be recreated on each notifyDataSetChanged, which PagerRun calls
            // before each turn.
            return POSITION_NONE;//POSITION_NONE 使函数调用instantiateItem组件重新绘制
        }

        @Override
        public Object instantiateItem(View view, int position) {
            // Maps a virtual position to an item; for example, with 5 items, position 1073741821
            // gives index 1.
            int index = position%BinnerViewPagerUtil.this.getCount();

            View v = getView(index);
            ((ViewGroup) view).addView(v);
            return v;
        }

        /**
         * Both destroyItem overloads remove the page view from its container.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView((View) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    class onPageChangeListener implements ViewPager.OnPageChangeListener{
        LinearLayout llPgaeNum;
        ViewPager viewPager;
        public onPageChangeListener(LinearLayout llPgaeNum,ViewPager viewPager) {
            this.llPgaeNum =llPgaeNum;
            this.viewPager =viewPager;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            //设置当前位置，
            int index = position%getCount();
            initPageNumDate(index,llPgaeNum);
            // A manual swipe resets the clock as well, so the next automatic turn waits a full
            // 4000 ms after any selection.
            PageTurningTime = System.currentTimeMillis();

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //在滑动停止时，判断是否已到最大值或者当前值已经滑到预加值上，若满足任意一个就调回中间（去掉动画），实现无限轮播
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Within max(count, 5) of either end, jump without animation to
                // the middle plus an offset; the middle is a multiple of the count, so the shown
                // index stays the same. With 3 items at position 4, pos is 4 and middle + 4 still
                // shows index 1.
                if (MAX_PAGE - viewPager.getCurrentItem() < (getCount() < 5 ? 5 : getCount())
                        || viewPager.getCurrentItem() < (getCount() < 5 ? 5 : getCount())) {
                    //获取预加值的索引位置（因为最终滑动停止是在最中间，所以最大值和滑到边界时调整到最中间两种情况下，滑到边界时的索引位置是一样的，所以判断一下即可）
                    int pos = MAX_PAGE - viewPager.getCurrentItem() < (getCount() < 5 ? 5 : getCount()) ? viewPager.getCurrentItem() % getCount() : viewPager.getCurrentItem();
                    //调回最中间（还是要调到中间，否则开始预加值和结束预加值相遇之时，就无限轮播不了）
                    viewPager.setCurrentItem(MAX_PAGE / 2 - MAX_PAGE / 2 % getCount() + pos, false);
                }
            }

        }

    }

    /**
     * Reposts itself until 4000 ms have passed since the last selection, then turns one page and
     * starts a fresh 4000 ms wait.
     */
    class PagerRun implements Runnable{
        ViewPager mViewPager;

        public PagerRun(ViewPager mViewPager) {
            this.mViewPager = mViewPager;
        }

        @Override
        public void run() {
            mViewPager.getAdapter().notifyDataSetChanged();//强制刷新适配器，使组件显示动画变成即时的
            // Time still left of the 4000 ms; for example, a swipe 1500 ms ago gives 2500, so the
            // runner reposts for 2500 ms without turning.
            int time = (int) (4000-(System.currentTimeMillis()-PageTurningTime));
            if (time>0){
                postTogglePage(time);
            }else {
                // Once the interval has passed, the handler moves the pager forward and a
                // full-length wait is scheduled.
                handler.sendEmptyMessage(1);
                postTogglePage();
            }
            //并调用post使Handler发送Runnable进入消息队列
        }

    }
}
