/*
 * Shows a bottom date picker with three number wheels (year, month, day) whose ranges are clipped
 * to a start and end Calendar, then reports the chosen date to a listener. setDate must run before
 * the view is built, because it stores the bounds and creates the three adapters that init
 * attaches. setSelectDate either moves the wheels at once or stores the values for init to apply.
 * Turning the year or month wheel rebuilds the wheels below it through getStartMonth, getEndMonth,
 * getStartDay and getEndDay. Both closing paths slide the menu away and dismiss the fragment only
 * when that animation ends.
 */
package cc.raldebex.raldebex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.view.wheel.adapters.AbstractWheelAdapter;
import cc.raldebex.raldebex.view.wheel.widget.OnWheelChangedListener;
import cc.raldebex.raldebex.view.wheel.widget.WheelView;

import java.util.Calendar;

public class DateMenuDialog extends BaseDialogFragment {

    View flBackground;
    RelativeLayout rlMenu;
    Button btnCityOK;
    TextView tvTitle;

    String title ;

    WheelView wvYear;
    WheelView wvMonth;
    WheelView wvDay;
    /**
     * Adapters are replaced, not updated, whenever a higher wheel changes, so these fields always
     * hold the ranges the wheels currently show.
     */
    NumberWheelAdapter YearAdapter;
    NumberWheelAdapter MonthAdapter;
    NumberWheelAdapter DayAdapter;

    Calendar startTime;
    Calendar endTime;

    /**
     * Selection stored by setSelectDate when the wheels do not exist yet; init applies it once the
     * wheels are built.
     */
    int year ,month ,day ;

    SelectDateOKListener dateOKListener;
    public void setTitle(String title){
        this.title = title;
    }

    public void setSelectDateOKListener(SelectDateOKListener dateOKListener) {
        this.dateOKListener = dateOKListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return init() ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, gives each wheel its style and the adapter made by setDate, and starts the
     * slide-up and fade-in animations. It then applies any stored selection, so startTime and the
     * adapters must already be set.
     */
    public View init() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_wheel_date_menu, null);
        flBackground = view.findViewById(R.id.flbackground);
        rlMenu = view.findViewById(R.id.Menu);
        btnCityOK = view.findViewById(R.id.btnCityOK);

        wvYear = view.findViewById(R.id.WheelView1);
        wvMonth = view.findViewById(R.id.WheelView2);
        wvDay = view.findViewById(R.id.WheelView3);
        tvTitle = view.findViewById(R.id.tvTitle);

        initWheel(wvYear);
        initWheel(wvMonth);
        initWheel(wvDay);

        // The day wheel gets no listener, since no wheel depends on it.
        wvYear.addChangingListener(onWheelChangedListener);
        wvMonth.addChangingListener(onWheelChangedListener);

        //设置Listener
        btnCityOK.setOnClickListener(onClick_CityOK);
        flBackground.setOnClickListener(onClickListener);

        if(title!=null&&!"".equals(title))
            tvTitle.setText(title);

        wvYear.setViewAdapter(YearAdapter);
        wvMonth.setViewAdapter(MonthAdapter);
        wvDay.setViewAdapter(DayAdapter);

        //动画
        Animation menuAnimation = new TranslateAnimation(0, 0, DensityUtil.getScreenHeight(getActivity()), 0);
        menuAnimation.setDuration(300);
        Animation bgAnimation = new AlphaAnimation(0f, 1);
        bgAnimation.setDuration(300);

        rlMenu.startAnimation(menuAnimation);
        flBackground.startAnimation(bgAnimation);

        setSelectDate(year ,month ,day);
        return view ;
    }


    public void initWheel(WheelView wv) {
        wv.setVisibleItems(5);
        wv.setWheelBackground(R.drawable.wheel_bg_holo);
        wv.setWheelForeground(R.drawable.wheel_val_holo);
        wv.setShadowColor(0xffffffff, 0x88ffffff, 0x00ffffff);

        ViewGroup.LayoutParams layoutParams = wv.getLayoutParams();
        // Splits the screen width evenly across the three wheels.
        layoutParams.width = DensityUtil.getScreenWidth(getActivity()) / 3;
    }


    OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            switch (wheel.getId()) {
                case R.id.WheelView1:
                    // The year wheel index is an offset from the start year, so index 2 means
                    // start year + 2.
                    int y = startTime.get(Calendar.YEAR) + newValue;
                    MonthAdapter = new NumberWheelAdapter(getActivity(), getStartMonth(y), getEndMonth(y));
                    // Stores the year index on the month wheel so the month case can rebuild the
                    // year later without reading the year wheel.
                    wvMonth.setTag(newValue);
                    wvMonth.setViewAdapter(MonthAdapter);
                    wvMonth.setCurrentItem(0);

                    // The month wheel is reset to its first item, so the day range is built for
                    // that first month of the new year.
                    DayAdapter = new NumberWheelAdapter(getActivity(), getStartDay(y, getStartMonth(y)), getEndDay(y, getStartMonth(y)));
                    wvDay.setViewAdapter(DayAdapter);
                    wvDay.setCurrentItem(0);
                    break;
                case R.id.WheelView2:
                    int year = ((wvMonth.getTag() == null) ? 0 : (int) wvMonth.getTag()) + startTime.get(Calendar.YEAR);
                    // Turns the month index back into a month number through the adapter, which is
                    // needed when the first month is not 1 because the range starts at the start
                    // date's month.
                    int month = (int) ((NumberWheelAdapter) wvMonth.getViewAdapter()).getItem(newValue);

                    DayAdapter = new NumberWheelAdapter(getActivity(), getStartDay(year, month), getEndDay(year, month));
                    wvDay.setViewAdapter(DayAdapter);
                    wvDay.setCurrentItem(0);
                    break;
            }
        }
    };


    View.OnClickListener onClick_CityOK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dateOKListener != null) {
                // Reads the values from the adapters rather than the indexes, so a month wheel
                // that starts at 4 with index 1 yields month 5.
                int year = (int) YearAdapter.getItem(wvYear.getCurrentItem());
                int month = (int) MonthAdapter.getItem(wvMonth.getCurrentItem());
                int day = (int) DayAdapter.getItem(wvDay.getCurrentItem());
                dateOKListener.DateOk(year, month, day);

            }
            // Closes whether or not a listener is set.
            close();
        }
    };


    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { close(); }
    };

    public void setSelectDate(int year,int month ,int day){
        if(wvYear!=null&&wvYear.getViewAdapter()!=null){
            // Converts values to indexes by subtracting each wheel's first value. For example,
            // with a start of 15 March in the start year, a choice of 20 March gives month index 0
            // and day index 5.
            wvYear.setCurrentItem(year - startTime.get(Calendar.YEAR));
            wvMonth.setCurrentItem(month - getStartMonth(year));
            wvDay.setCurrentItem(day - getStartDay(year, month));
        }
        else{

            this.year =year;
            this.month =month;
            this.day =day ;
        }
    }

    public void setDate(Calendar start, Calendar end) {
        int startYear = start.get(Calendar.YEAR);
        startTime = start;
        endTime = end;

        // Builds the first month and day ranges for the start year, where months begin at the
        // start month and days at the start day.
        YearAdapter = new NumberWheelAdapter(getActivity(), startYear, end.get(Calendar.YEAR));
        MonthAdapter = new NumberWheelAdapter(getActivity(), getStartMonth(startYear), getEndMonth(startYear));
        DayAdapter = new NumberWheelAdapter(getActivity(), getStartDay(startYear, getStartMonth(startYear)), getEndDay(startYear, getStartMonth(startYear)));
    }

    class NumberWheelAdapter extends AbstractWheelAdapter {
        protected NumberWheelAdapter(Context context, int startNumber, int endNumber) {
            this.startNumber = startNumber;
            this.endNumber = endNumber;
        }
        int startNumber;
        int endNumber;

        @Override
        public int getItemsCount() {
            // Inclusive range, so start 3 and end 12 give 10 items.
            return endNumber - startNumber + 1;
        }

        public Object getItem(int index) {
            return startNumber + index;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_wheel_text, null);

            TextView tv = (TextView) convertView;
            tv.setText("" + (startNumber + index));
            return convertView;
        }
    }

    public void close() {
        //动画
        Animation menuAnimation = new TranslateAnimation(0, 0, 0, DensityUtil.getScreenHeight(getActivity()));
        menuAnimation.setDuration(300);

        // Dismissal waits for the slide-down to end so the animation can be seen.
        menuAnimation.setAnimationListener(CloasMenuAnimationListener);

        Animation bgAnimation = new AlphaAnimation(1, 0f);
        bgAnimation.setDuration(300);

        flBackground.startAnimation(bgAnimation);
        rlMenu.startAnimation(menuAnimation);
    }

    @Override
    public void dismiss() {
        // Sends every outside dismiss call through the closing animation; the fragment is actually
        // removed later by dismissAllowingStateLoss.
        close();
    }

    Animation.AnimationListener CloasMenuAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            dismissAllowingStateLoss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public int getStartMonth(int year) {
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based month numbers on the
        // wheel.
        return (year == startTime.get(Calendar.YEAR)) ? startTime.get(Calendar.MONTH) + 1 : 1;
    }

    public int getEndMonth(int year) {
        return (year == endTime.get(Calendar.YEAR)) ? endTime.get(Calendar.MONTH) + 1 : 12;

    }

    public int getStartDay(int year, int month) {
        return (year == startTime.get(Calendar.YEAR) && month - 1 == startTime.get(Calendar.MONTH)) ? startTime.get(Calendar.DAY_OF_MONTH) : 1;
    }

    /**
     * Returns the end date's day only in the end month. Otherwise it returns the length of the
     * month, so February of a leap year gives 29.
     */
    public int getEndDay(int year, int month) {
        if (year == endTime.get(Calendar.YEAR) && month - 1 == endTime.get(Calendar.MONTH)) {
            return endTime.get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar time = Calendar.getInstance();
            // Clearing the calendar and then adding month - 1 to January of that year lands on the
            // first day of the target month before the maximum day is read.
            time.clear();
            time.set(Calendar.YEAR, year);
            time.add(Calendar.MONTH, month - 1);
            return time.getActualMaximum(Calendar.DATE);
        }
    }
    public interface SelectDateOKListener {
        void DateOk(int year, int month,int day);
    }
}
