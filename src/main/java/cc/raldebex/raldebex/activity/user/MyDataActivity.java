/*
 * Shows the signed-in user's profile (photo, nickname, sex, birthday, region) and lets each field
 * be edited through dialogs. Every edit goes through saveUserInfo, which sends only the changed
 * field to the server and, on success, writes it into the cached UserInfo, saves it and redraws
 * through initUserView. A new head photo passes through camera or gallery, then cropping, then
 * upload, and the returned string is saved as the photo. The city list is loaded on a background
 * thread when the screen starts, and the city picker does nothing until it is ready.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.dialog.BaseListDialogFragment;
import cc.raldebex.raldebex.dialog.CityMenuDialog;
import cc.raldebex.raldebex.dialog.DateMenuDialog;
import cc.raldebex.raldebex.dialog.ListDialog;
import cc.raldebex.raldebex.model.City;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.PhotoUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fields are bound in initView, and initUserView fills them from the cached UserInfo both at start
 * and on every resume.
 */
public class MyDataActivity extends BaseTitleActivity {
    SimpleDraweeView ivHead;
    TextView tvNickName,tvCity,tvSex,tvBirthday;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_my_data;
    }
    @Override
    protected void initDate() {
    }

    @Override
    protected void initView() {
        ivHead = findViewById(R.id.ivHead);
        tvSex = findViewById(R.id.tvSex);
        tvCity = findViewById(R.id.tvCity);
        tvNickName = findViewById(R.id.tvNickName);
        tvBirthday = findViewById(R.id.tvBirthday);

        setTitleDate("我");
    }
    Disposable mDisposable;
    List<City> listCity;
    @Override
    protected void initViewDate() {
        // Loads the city list on an io thread so the main thread is not blocked. The source never
        // emits, so only the side effect of filling listCity matters.
        mDisposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                listCity = City.getCityList(mMainApplication);
                if(mDisposable != null)
                    mDisposable.dispose();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        initUserView();
    }

    /**
     * Returns early when no user is cached, leaving the views as they are. Null text fields show
     * as empty, and an unknown sex code shows the third label.
     */
    public void initUserView() {
        UserInfo user = SPUserDate.getUserInfo();
        if(user == null)
            return;
        tvNickName.setText(user.nickname != null ? user.nickname : "");
        tvBirthday.setText(user.birthday != null ? user.birthday : "");
        if("1".equals(user.sex)) {
            tvSex.setText("男");
        }else if("2".equals(user.sex)) {
            tvSex.setText("女");
        }else {
            tvSex.setText("保密");
        }
        // Province and city are joined with no separator. After the city dialog blanks a duplicate
        // name, the stored province can be empty.
        tvCity.setText(""+(user.province != null ? user.province : "")+ (user.city != null ? user.city : ""));
        ivHead.setImageURI(user.photo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cached user on each resume, so the screen matches the store after returning
        // from another screen.
        initUserView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The city-loading subscription may still be running when the screen closes, so it is
        // disposed here.
        if(mDisposable != null)
            mDisposable.dispose();
    }

    public void onClick(View v) {
        if(v.getId() == R.id.rlUserHead) {
            showHeadDialog();
        }else if(v.getId() == R.id.rlUserName) {
            startActivity(new Intent(this,SetNickNameActivity.class));
        }else if(v.getId() == R.id.rlUserSex) {
            showSexDialog();
        }else if(v.getId() == R.id.rlUserBirthday) {
            showDateMenuDialog();
        }else if(v.getId() == R.id.rlUserCity) {
            showCityDialog();
        }
    }
    String[] photoItems = {"拍照","相册"};
    String[] sexItems = {"男","女"};
    ListDialog listDialog;
    /**
     * Item 0 starts the camera and keeps the target file in ImageFile for request 168. Item 1
     * opens the gallery, whose result arrives as 169.
     */
    public void showHeadDialog() {
        listDialog = new ListDialog();
        listDialog.setStringAdapter(new StringAdapter(photoItems) {
            @Override
            public void onClick(int position) {
                super.onClick(position);
                if(position == 0)
                    ImageFile = PhotoUtil.doTakePhoto(MyDataActivity.this);
                else
                    PhotoUtil.doPickPhotoFromGallery(MyDataActivity.this);
            }

            @Override
            public boolean isSelect(int position) {
                return false;
            }
        });
        listDialog.show(getSupportFragmentManager(),"");
    }
    File ImageFile;
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Flow: camera (168) or gallery (169) leads to crop, and the crop result (170) uploads
        // ImageFile. Both 168 and 169 replace ImageFile with the crop output, so 170 uploads the
        // cropped image. A cancelled step goes no further.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 168://////////////////////////////拍照返回时
                if(ImageFile != null && ImageFile.exists()) {
                    // The crop step gets a new output file, which replaces the camera file so that
                    // request 170 uploads the cropped image.
                    ImageFile = PhotoUtil.doCropPhoto(this, Uri.fromFile(ImageFile));
                }
                break;
            case 169://///////////////////////////////相冊
                if(data == null)
                    return;
                // The gallery result is resolved to a file path first, and cropping starts only if
                // that file exists.
                String path =  PhotoUtil.getNoCropPath(this,data);
                File file = new File(path);
                if(file.exists())
                    ImageFile = PhotoUtil.doCropPhoto(this, Uri.fromFile(file));
                break;
            case 170://///////////////////////////裁剪返回
                if (ImageFile != null) {
                    net_uploadImage(ImageFile);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes 171 and 172 are permission requests. When the first result is granted, the
        // same camera or gallery action runs again; otherwise a toast explains why nothing
        // happens.
        if (requestCode == 171) {//调用相机
            if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ImageFile = PhotoUtil.doTakePhoto(this);
            else
                showToast("很抱歉，由于您拒绝了应用获取相机权限，将无法完成后续操作");
        }else if (requestCode == 172) {//调用相册
            if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                PhotoUtil.doPickPhotoFromGallery(this);
            else
                showToast("很抱歉，由于您拒绝了应用读取文件权限，将无法完成后续操作");
        }
    }

    public void showSexDialog(){
        listDialog = new ListDialog();
        listDialog.setStringAdapter(new StringAdapter(sexItems) {
            @Override
            public void onClick(int position) {
                // List positions map to the stored sex codes read by initUserView: position 0
                // gives "1" and position 1 gives "2".
                saveUserInfo(null,null,""+(position+1),null,null,null);
            }

            @Override
            public boolean isSelect(int position) {
                return false;
            }
        });
        listDialog.show(getSupportFragmentManager(),"");
    }

    public void showDateMenuDialog() {
        DateMenuDialog dialog = new DateMenuDialog();
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(System.currentTimeMillis());
        Calendar startCalendar = Calendar.getInstance();
        // The selectable range runs from epoch time 0 up to now, so a future birthday cannot be
        // picked.
        startCalendar.setTimeInMillis(0);
        dialog.setDate(startCalendar,endCalendar);
        dialog.setSelectDateOKListener(new DateMenuDialog.SelectDateOKListener() {
            @Override
            public void DateOk(int year, int month, int day) {
                // Parts are joined without zero padding, so year 1990, month 3, day 7 is saved as
                // "1990-3-7".
                saveUserInfo(null,null,null,year+"-"+month+"-"+day,null,null);
            }
        });
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if(SPUserDate.getUserInfo() != null && SPUserDate.getUserInfo().birthday != null) {
                date = dateFormat.parse(SPUserDate.getUserInfo().birthday);
                dialog.setSelectDate(date.getYear() ,date.getMonth(),date.getDay());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Date.getYear counts years from 1900, getMonth is zero-based and getDate is the day of
        // the month. For example 1990-03-07 gives setSelectDate(1990, 3, 7). If parsing fails,
        // date stays null and the dialog keeps its default selection.
        if(date != null)
            dialog.setSelectDate(date.getYear() + 1900 ,date.getMonth() + 1,date.getDate());
        dialog.show(getSupportFragmentManager(),"");
    }

    public void showCityDialog() {
        // The picker stays closed until the background load has filled listCity.
        if(listCity == null)
            return;
        CityMenuDialog dialog = new CityMenuDialog();
        dialog.isShowArea(false);
        dialog.setlistCity(listCity);
        dialog.setSelectCityOKListener(new CityMenuDialog.SelectCityOKListener() {
            @Override
            public void CityOk(City province, City city, City area) {
                String provinceName = "";
                String cityName = "";
                String areaName = "";
                if(province != null)
                    provinceName = province.Name;
                if(city != null)
                    cityName = city.Name;
                if(area != null)
                    areaName = area.Name;
                // When the province and city names are equal, the province is blanked so the name
                // shows once. The city is blanked in the same way when it equals the area.
                if(provinceName.equals(cityName))
                    provinceName = "";
                if(cityName.equals(areaName))
                    cityName = "";
                tvCity.setText(provinceName + cityName + areaName);
                // Saves the de-duplicated province and city; the area name is shown but not sent.
                saveUserInfo(null,null,null,null,provinceName,cityName);
            }
        });
        dialog.show(getSupportFragmentManager(),"");
    }

    ///////////////////////////////////数据请求/////////////////////////////////////////
    public void net_uploadImage(File file) {
        showDialog("正在上传头像");
        // The string emitted after upload is saved as the user's photo. On error the progress
        // dialog is closed here, because saveUserInfo is never reached.
        HttpManage.net_uploadImage(this,file,"jpg").subscribe(new DisposableSubscriber<String>() {
            @Override
            public void onNext(String data) {
                Log.e("net_uploadImage","------------------data="+data);
                saveUserInfo(null,data,null,null,null,null);
            }
            @Override
            public void onError(Throwable t) {
                cancelDialog();
                showToast("上传图片失败");
            }
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Null arguments mean "unchanged". Every caller passes exactly one non-null field.
     */
    public void saveUserInfo(final String nickname, final String photo, final String sex, final String birthday, final String province, final String city) {
        // Returns when a login prompt was needed, so the user is known to be cached before the
        // token is read.
        if(SPUserDate.showLoginDialog(this))
            return;
        String token = SPUserDate.getUserInfo().token;
        showDialog("正在上传用户信息",mLoadDialog);
        HttpManage.request(HttpManage.createApi().saveUserInfo(token,nickname,photo,sex,birthday,province,city),this,true, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject data) {
                // Copies only the non-null fields into the cached user, then persists it and
                // redraws, so the screen reflects the server-accepted values.
                UserInfo userInfo = SPUserDate.getUserInfo();
                if(nickname != null)
                    userInfo.nickname = nickname;
                if(photo != null)
                    userInfo.photo = photo;
                if(sex != null)
                    userInfo.sex = sex;
                if(birthday != null)
                    userInfo.birthday = birthday;
                if(province != null)
                    userInfo.province = province;
                if(city != null)
                    userInfo.city = city;
                SPUserDate.save();
                showToast("修改成功");
                cancelDialog();
                initUserView();
            }

            @Override
            public void error(int erroCode, String error_msg) {
                cancelDialog();
            }
        });
    }

    ///////////////////////////////////////////////适配器/////////////////////////////////////////////
    abstract class StringAdapter implements BaseListDialogFragment.StringAdapter {
        String[] items;
        public StringAdapter(String[] items) {
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.length;
        }
        @Override
        public String getItemString(int position) {
            return items[position];
        }
        @Override
        public void onClick(int position) {

        }
        @Override
        public void dismiss() {

        }
    }
}
