/*
 * Lists the signed-in user's booked matches and lets them cancel bookings, either one at a time
 * from a row's delete icon or several at once in edit mode using checkboxes and a select-all box.
 * netData fetches the list with the stored token into listBookingMatch, which the adapter methods
 * read. It also rebuilds the application-wide mapOrder, keyed by zhibo_id. mapBookingMatch holds
 * the current selection and is shared by the row checkboxes, the select-all box, the delete icon
 * and cancelBooking. The confirm dialog calls cancelBooking, which sends the selected ids and, on
 * success, removes those rows from the list.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleListActivity2;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.BookingMatch;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyAppointmentActivity extends BaseTitleListActivity2 {

    /**
     * Rows shown by getCount and getView; cancelBooking removes entries from it after a successful
     * cancel.
     */
    ArrayList<BookingMatch> listBookingMatch = new ArrayList<>();

    /**
     * Selected bookings keyed by their id, so ticking the same booking twice keeps one entry; its
     * size is compared with the list size to decide whether everything is selected.
     */
    Map<String, BookingMatch> mapBookingMatch = new HashMap<>();

    /**
     * Bar shown only while isEdit is true; onRightClick toggles its visibility.
     */
    RelativeLayout rlCancelLayout;
    /**
     * Select-all box; kept in step with the row checkboxes by the listener set in getView.
     */
    CheckBox cbAll;

    //是否处在编辑状态
    boolean isEdit;

    @Override
    protected void initView() {
        super.initView();
        rlCancelLayout = findViewById(R.id.rlCancelLayout);
        cbAll = findViewById(R.id.cbAll);
    }

    @Override
    protected void initViewDate() {
        super.initViewDate();
        setTitleDate("我的预约", 0, 0);
        setDivider(1, getResources().getColor(R.color.diving));

        // Page 0 lets netData show the loading view while the list is empty; success only clears
        // the list when page is 1, so here it appends and closes the load-more state.
        page = 0;
        netData();
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // The selection is emptied on every toggle, so entering or leaving edit mode starts with
        // nothing ticked.
        mapBookingMatch.clear();
        isEdit = !isEdit;
        setTitleDate("我的预约", 0, isEdit ? "取消" : "编辑");
        rlCancelLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        // Re-binding every row swaps each row between its checkbox and its delete icon.
        notifyDataSetChanged();
    }

    @Override
    protected void initListener() {
        super.initListener();
        // The size checks keep programmatic changes from wiping a selection: with 3 rows,
        // unticking one leaves 2 in the map, and the row listener then unchecks cbAll; this
        // listener sees false with sizes 3 and 2, so it removes nothing.
        cbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ticking when every row is already selected changes nothing; otherwise each
                // listed booking is added by id.
                if (isChecked && listBookingMatch.size() != mapBookingMatch.size()) {
                    for (BookingMatch bookingMatch : listBookingMatch) {
                        mapBookingMatch.put(bookingMatch.id, bookingMatch);
                    }
                    notifyDataSetChanged();
                } else if (!isChecked && listBookingMatch.size() == mapBookingMatch.size()) {
                    for (BookingMatch bookingMatch : listBookingMatch) {
                        mapBookingMatch.remove(bookingMatch.id);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Only tvCancel is handled; it asks to cancel whatever mapBookingMatch holds at that moment.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCancel:
                showDialogCancelBooking();
                break;
        }
    }

    /**
     * Besides giving the row count, this refreshes the title: the "编辑" button ("取消" while editing)
     * appears only when at least one booking is listed.
     */
    @Override
    public int getCount() {
        if (listBookingMatch == null) {
            setTitleDate("我的预约", 0, 0);
            return 0;
        }
        if (listBookingMatch.size() == 0) {
            setTitleDate("我的预约", 0, 0);
        } else {
            setTitleDate("我的预约", 0, isEdit ? "取消" : "编辑");
        }
        return listBookingMatch.size();
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is reused, so every field below is set again on each bind.
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.item_activity_my_appointment, null);
        }
        TextView tvTime = view.findViewById(R.id.tvTime);
        TextView tvLeagueMatchName = view.findViewById(R.id.tvLeagueMatchName);
        TextView tvTeam1 = view.findViewById(R.id.tvTeam1);
        TextView tvTeam2 = view.findViewById(R.id.tvTeam2);
        SimpleDraweeView ivTeam1 = view.findViewById(R.id.ivTeam1);
        SimpleDraweeView ivTeam2 = view.findViewById(R.id.ivTeam2);

        CheckBox cbSelection = view.findViewById(R.id.cbSelection);
        ImageView ivDelete = view.findViewById(R.id.ivDelete);

        BookingMatch bookingMatch = listBookingMatch.get(position);
        ivTeam1.setImageURI(bookingMatch.home_logo);
        ivTeam2.setImageURI(bookingMatch.visit_logo);

        tvTeam1.setText(bookingMatch.home_team == null ? "" : bookingMatch.home_team);
        tvTeam2.setText(bookingMatch.visit_team == null ? "" : bookingMatch.visit_team);
        tvLeagueMatchName.setText(bookingMatch.name != null ? bookingMatch.name : "");


        // start_time is in seconds; 1000L forces long arithmetic before conversion to
        // milliseconds, and only hour and minute are shown, in the device's default time zone.
        tvTime.setText(
                new SimpleDateFormat("HH:mm").format(new Date(bookingMatch.start_time * 1000L)));


        if (isEdit) {
            // Rows are recycled, so the tick must be set from the selection map on every bind,
            // with the old listener detached so it does not change the previous booking's selection.
            cbSelection.setOnCheckedChangeListener(null);
            // A booking counts as selected when its id is a key in mapBookingMatch.
            if (mapBookingMatch.get(bookingMatch.id) != null) {
                cbSelection.setChecked(true);
            } else {
                cbSelection.setChecked(false);
            }
            cbSelection.setVisibility(View.VISIBLE);
            ivDelete.setVisibility(View.GONE);
        } else {
            cbSelection.setVisibility(View.GONE);
            ivDelete.setVisibility(View.VISIBLE);
        }

        // The booking travels in the tag, and the handler reads it back from the clicked view.
        ivDelete.setTag(bookingMatch);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookingMatch bookingMatch = (BookingMatch) view.getTag();
                // The delete icon replaces any selection with just this booking, so cancelBooking
                // then sends a single id.
                mapBookingMatch.clear();
                mapBookingMatch.put(bookingMatch.id, bookingMatch);
                showDialogCancelBooking();
            }
        });

        cbSelection.setTag(bookingMatch);
        cbSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    BookingMatch bookingMatch = (BookingMatch) compoundButton.getTag();
                    mapBookingMatch.put(bookingMatch.id, bookingMatch);
                } else {
                    BookingMatch bookingMatch = (BookingMatch) compoundButton.getTag();
                    mapBookingMatch.remove(bookingMatch.id);
                }

                // Keeps cbAll in step: ticked only when every listed booking is selected; the size
                // checks in its own listener stop this from changing the selection.
                if (listBookingMatch.size() == mapBookingMatch.size()) {
                    cbAll.setChecked(true);
                } else {
                    cbAll.setChecked(false);
                }
            }
        });
        return view;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_my_appointment;
    }

    @Override
    public void netData() {

        // Nothing is requested when showLoginDialog returns true.
        if (showLoginDialog()) {
            return;
        }

        String token = SPUserDate.getUserInfo().token;

        // The loading view appears only on the first page and only while no rows are listed, so
        // existing rows stay visible.
        if (page == 0) {
            if (listBookingMatch == null || listBookingMatch.size() == 0) {
                mErrorViewUtil.showLoadding();
            }
        }

        HttpManage.request(HttpManage.createApi().orderList(token),
                this, false, new HttpManage.ResultListener<ArrayList<BookingMatch>>() {
                    @Override
                    public void success(ArrayList<BookingMatch> bookingMatches) {

                        // A null body is handled as error type 0, which shows the no-appointment
                        // message when nothing is listed.
                        if (bookingMatches == null) {
                            error(0, null);
                            return;
                        }

                        if (listBookingMatch == null) {
                            listBookingMatch = new ArrayList<>();
                        }

                        // Page 1 replaces the rows; any other page appends to them.
                        if (page == 1) {
                            listBookingMatch.clear();
                        }

                        listBookingMatch.addAll(bookingMatches);

                        if (page == 1) {
                            finishRefresh(true);
                        } else {
                            finishLoadMore(true);
                        }

                        if (listBookingMatch == null || listBookingMatch.size() == 0) {
                            mErrorViewUtil.showError(getString(R.string.data_no_appointment));
                        } else {
                            mErrorViewUtil.close();
                        }
                        notifyDataSetChanged();

                        // mapOrder is rebuilt from this response alone: each booking is marked
                        // isBooking and stored under its zhibo_id, and a later booking with the
                        // same zhibo_id overwrites an earlier one.
                        if (mMainApplication.mapOrder == null) {
                            mMainApplication.mapOrder = new HashMap<>();
                        }
                        mMainApplication.mapOrder.clear();

                        if (bookingMatches != null) {
                            for (BookingMatch bookingMatch : bookingMatches) {
                                bookingMatch.isBooking = true;
                                mMainApplication.mapOrder.put(bookingMatch.zhibo_id, bookingMatch);
                            }
                        }
                    }


                    @Override
                    public void error(int errorType, String result) {
                        // The error view replaces the list only when nothing is listed; error type
                        // 0 gets the no-appointment message, and other types get the network error
                        // with its icon.
                        if (listBookingMatch == null || listBookingMatch.size() == 0) {
                            if (errorType == 0) {
                                mErrorViewUtil.showError(getString(R.string.data_no_appointment));
                            } else {
                                mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                            }
                        }
                        // Closes whichever pull state this load belongs to, marking it failed.
                        if (page == 1) {
                            finishRefresh(false);
                        } else {
                            finishLoadMore(false);
                        }
                    }
                }

        );
    }

    /**
     * 显示取消预约的dialog
     */
    public void showDialogCancelBooking() {
        // The negative button only closes the dialog; the positive one starts the cancel request
        // and then closes it.
        MyDialog.Builder builder = new MyDialog.Builder(this);
        builder.setMessage("\u60a8确\u5b9a取消预\u7ea6吗?");
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelBooking();
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * 取消预约
     */
    public void cancelBooking() {

        if (showLoginDialog()) {
            return;
        }

        String token = SPUserDate.getUserInfo().token;
        // Selected ids are joined with commas; for ids 12 and 15 the loop builds "12,15," and the
        // trailing comma is removed, giving "12,15". The order follows HashMap iteration, not list
        // order.
        final StringBuffer sb = new StringBuffer();
        for (String key : mapBookingMatch.keySet()) {
            sb.append(mapBookingMatch.get(key).id);
            sb.append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        // With no selection, the user gets a toast and no request is sent.
        if (sb.length() == 0) {
            showToast("请选择您要取消预约的比赛");
            return;
        }

        final String id = sb.toString();

        // Progress dialog; both callbacks close it.
        showDialog("正在取消预约");
        HttpManage.request(HttpManage.createApi().cancelBookingLive(token, id),
                this, true, new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject result) {
                        cancelDialog();

                        showToast("取消预约成功");

                        // Each selected booking's zhibo_id is passed to mMainApplication.booking
                        // with false. The row is then removed from the list, which works because
                        // the map holds the same objects the list does.
                        for (String key : mapBookingMatch.keySet()) {
                            mMainApplication.booking(mapBookingMatch.get(key).zhibo_id, "", false);
                            listBookingMatch.remove(mapBookingMatch.get(key));
                        }

                        // The selection is cleared only after the loop, because the loop reads it.
                        mapBookingMatch.clear();

                        notifyDataSetChanged();

                        // Removing the last booking switches to the no-appointment view.
                        if (listBookingMatch.size() == 0) {
                            mErrorViewUtil.showError(getString(R.string.data_no_appointment));
                        }

                        // The tap on tvRitht is simulated only while isEdit is true, so a single
                        // cancel from a delete icon outside edit mode leaves the title as it is.
                        if (isEdit) {
                            tvRitht.performClick();
                        }
                    }

                    @Override
                    public void error(int errorType, String result) {
                        // On failure the list and the selection are kept, so the user can confirm
                        // again.
                        cancelDialog();
                        showToast("取消预约失败");
                    }
                }
        );
    }
}
