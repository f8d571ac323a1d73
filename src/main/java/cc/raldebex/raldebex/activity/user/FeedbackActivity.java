/*
 * Collects a feedback category, text, contact phone and up to eight images, then submits them.
 * Images are picked through a two-item dialog (camera or gallery), compressed in onActivityResult
 * and stored as paths in listImage. The grid adapter renders those paths and adds a trailing add
 * tile. On submit, if listImage has entries they are uploaded on an IO scheduler, the results are
 * joined with commas and passed to net_feedback; otherwise net_feedback is called with null.
 * nowSelectPosition and ImageFile carry state from a grid tap or a capture start to the later
 * activity result.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.dialog.BaseListDialogFragment;
import cc.raldebex.raldebex.dialog.ListDialog;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.PhotoUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Publisher;

public class FeedbackActivity extends BaseTitleActivity {
    RadioGroup rgType;
    EditText etFeedback;
    EditText etPhone;
    GridView gvImage;
    Button btnOK;
    /**
     * Target file returned by PhotoUtil.doTakePhoto when a camera capture starts; the camera
     * result branch reads it back and replaces it with its compressed copy.
     */
    File ImageFile;

    /**
     * Paths of compressed images in display order; the grid shows one cell per entry, and
     * uploadImage reads this list when submitting.
     */
    List<String> listImage = new ArrayList<>();
    /**
     * Grid cell tapped last; an index below listImage.size() means the picked image replaces that
     * entry, otherwise it is appended.
     */
    int nowSelectPosition; // 当前选择的位置
    ListDialog listDialog;
    public static final int MAX_IMAGE_NUM = 8; // 最大图片数量

    @Override
    protected void onDestroy() {
        // Disposing stops a pending upload chain so its callbacks do not run against this activity
        // after it is destroyed.
        if (uploadDisposable != null) uploadDisposable.dispose();
        super.onDestroy();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initView() {
        rgType = findViewById(R.id.rgType);
        etFeedback = findViewById(R.id.etFeedback);
        etPhone = findViewById(R.id.etPhone);
        gvImage = findViewById(R.id.gvImage);
        btnOK = findViewById(R.id.btnOK);
        gvImage.setAdapter(new ImageAdapter());
        setTitleDate("意见反馈",0,0);
    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initViewDate() {

    }

    @Override
    protected void initListener() {
        super.initListener();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With at least one image the upload chain runs first and calls net_feedback
                // itself with the joined paths; with none, feedback is sent with a null image
                // field.
                if(listImage!=null && listImage.size()>0){
                    uploadImage();
                }else{
                    net_feedback(null);
                }
            }
        });
        etFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every text change so the button reflects both fields; the phone
                // watcher below does the same.
                btnOK.setEnabled(isSend());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnOK.setEnabled(isSend());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /** 是否可以发布*/
    public boolean isSend(){
        // Both feedback text and phone must be non-empty; no other length or format is checked
        // here.
        if(etFeedback.getText().length()>0 && etPhone.getText().length()>0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Index 0 starts a camera capture and any other index opens the gallery, matching the branch
     * in onClick below.
     */
    String[] dialogItems = new String[]{"拍照","相册"};
    BaseListDialogFragment.StringAdapter stringAdapter = new BaseListDialogFragment.StringAdapter() {
        @Override
        public int getCount() {
            return dialogItems.length;
        }

        @Override
        public String getItemString(int position) {
            return dialogItems[position];
        }

        @Override
        public boolean isSelect(int position) {
            return false;
        }

        @Override
        public void onClick(int position) {
            if(position ==0){
                // The returned file is kept so the camera result branch can find the captured
                // image.
                ImageFile = PhotoUtil.doTakePhoto(FeedbackActivity.this);
            }else{
                PhotoUtil.doPickPhotoFromGallery(FeedbackActivity.this);
            }
        }

        @Override
        public void dismiss() {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 168: // 拍照
                if(ImageFile!=null && ImageFile.exists()){
                    ImageFile = PhotoUtil.compress(ImageFile,this);
                    if(ImageFile!=null){
                        // Replace-or-append: with 3 images, a tap on cell 1 replaces index 1,
                        // while a tap on the add tile at cell 3 appends a fourth.
                        if(listImage.size()>nowSelectPosition){
                            listImage.remove(nowSelectPosition);
                            listImage.add(nowSelectPosition,ImageFile.getPath());
                        }else{
                            listImage.add(ImageFile.getPath());
                        }
                        ((BaseAdapter)gvImage.getAdapter()).notifyDataSetChanged();
                    }
                }
                break;
            case 169: // 相册
                // A null result intent ends handling without changing the list.
                if(data == null){
                    return;
                }
                String path = PhotoUtil.getNoCropPath(FeedbackActivity.this, data);
                if(path == null){
                    showToast("获取图片失败");
                    return;
                }
                File file = new File(path);
                if (file.exists()){ // 图片文件存在
                    // The compressed copy, not the picked original, is what gets listed and later
                    // uploaded.
                    File compressed = PhotoUtil.compress(file,this);
                    if(compressed!=null){
                        if(listImage.size()>nowSelectPosition){
                            listImage.remove(nowSelectPosition);
                            listImage.add(nowSelectPosition,compressed.getPath());
                        }else{
                            listImage.add(compressed.getPath());
                        }
                        ((BaseAdapter)gvImage.getAdapter()).notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 171: // 拍照权限
                // Only the first grant result is checked; when granted, the camera capture starts
                // and its file is stored the same way as from the dialog.
                if (grantResults != null && grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    ImageFile = PhotoUtil.doTakePhoto(this);
                }else{
                    showToast("很抱歉，由于您拒绝了应用获取相机权限，将无法完成后续操作");
                }
                break;
            case 172: // 相册权限
                if (grantResults != null && grantResults.length > 0&& grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    PhotoUtil.doPickPhotoFromGallery(this);
                }else{
                    showToast("很抱歉，由于您拒绝了应用读取文件权限，将无法完成后续操作");
                }
                break;
        }
    }

    /**
     * Renders listImage as grid cells plus an add tile, binding a fresh click listener with its
     * position on every getView.
     */
    class ImageAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // With up to 7 images an extra add tile is shown (3 images give 4 cells); at 8 the
            // tile is dropped and exactly 8 cells show.
            if(listImage.size()>=MAX_IMAGE_NUM){ // 已达最大图片数量
                return MAX_IMAGE_NUM;
            }else {
                return listImage.size() + 1;
            }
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.item_activity_feedback,null);
            }
            ImageView imageView = convertView.findViewById(R.id.ivImage);
            ImageView imageClose = convertView.findViewById(R.id.ivClose);
            // Positions at or past the list size are the add tile, which hides the close button.
            if(position >= listImage.size()){ // 为添加按钮
                imageClose.setVisibility(View.GONE);
                imageView.setImageURI(Uri.parse("res:///" + R.mipmap.icon_feedback_add));
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }else{ // 图片
                imageView.setImageURI(Uri.parse("file:///" + listImage.get(position)));
                imageView.setBackgroundResource(R.drawable.shape_edit_gray_bg);
                imageClose.setVisibility(View.VISIBLE);
            }
            // New listeners are attached on each call, so a recycled view reports the position it
            // currently shows.
            imageView.setOnClickListener(new OnItemClickListener(position));
            imageClose.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }
    }

    /**
     * Dispatches by view id: the image opens the camera/gallery dialog for its cell, and the close
     * icon removes that cell's path.
     */
    class OnItemClickListener implements View.OnClickListener{
        int position;

        public OnItemClickListener(int position){
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if(view.getId()==R.id.ivImage){
                // Recorded before the dialog opens so onActivityResult knows whether to replace or
                // append.
                nowSelectPosition = position;
                listDialog = new ListDialog();
                listDialog.setStringAdapter(stringAdapter);
                listDialog.show(getSupportFragmentManager(),"");
            }else if(view.getId()==R.id.ivClose){
                listImage.remove(position);
                ((BaseAdapter)gvImage.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    Disposable uploadDisposable;
    public void uploadImage(){
        if(showLoginDialog())return;
        showDialog("正在上传图片");
        // Each path becomes one upload request on the IO scheduler; toList waits for every upload,
        // and any single failure reaches the error consumer, which closes the loading dialog.
        uploadDisposable = Flowable.fromIterable(listImage).subscribeOn(Schedulers.io()).flatMap(new Function<String, Publisher<?>>() {
            @Override
            public Publisher<?> apply(String path) throws Exception {
                return HttpManage.net_uploadImage(FeedbackActivity.this, new File(path),"jpg");
            }
        }).toList().toFlowable().flatMap(new Function<Object, Publisher<String>>() {
            @Override
            public Publisher<String> apply(Object paths) throws Exception {
                // The collected upload results are cast to strings and joined with commas, so [a,
                // b] becomes "a,b"; the trailing comma is trimmed only when something was
                // appended.
                List<String> listPath = (List<String>) paths;
                StringBuilder stringBuilder = new StringBuilder();
                for (String path:listPath){
                    stringBuilder.append(path);
                    stringBuilder.append(",");
                }
                if(stringBuilder.length()>0){
                    stringBuilder.deleteCharAt(stringBuilder.length()-1);
                }
                return Flowable.fromArray(stringBuilder.toString());
            }
        }).subscribe(new Consumer() {
            @Override
            public void accept(Object joinedPaths) throws Exception {
                net_feedback((String) joinedPaths);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                cancelDialog();
                showToast("上传图片失败");
            }
        });
    }

    /** 获取APK版本名称 */
    public String getVersionName(){
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** 提交意见 */
    public void net_feedback(String image){
        // Returns without submitting when showLoginDialog() reports true; uploadImage makes the
        // same check before uploading.
        if(showLoginDialog())
            return;
        String type;
        // Maps the checked radio button to a category label; with none checked or an unknown id
        // the first label is used.
        if(rgType.getCheckedRadioButtonId()==R.id.rbtn1){
            type = "功能建议";
        }else if(rgType.getCheckedRadioButtonId()==R.id.rbtn2){
            type = "性能";
        }else if(rgType.getCheckedRadioButtonId()==R.id.rbtn3){
            type = "其他";
        }else{
            type = "功能建议";
        }
        // The submitted content puts the app version name, Android SDK level and device model
        // before the user's text, one per line.
        String content = "app版本：" + getVersionName() + "\n";
        content += "android版本：" + Build.VERSION.SDK_INT + "\n";
        content += "机型:" + Build.MODEL + "\n";
        content += "内容:" +  etFeedback.getText().toString();
        String phone = etPhone.getText().toString();
        showDialog("正在提交意见",mLoadDialog);
        // The stored user token is sent along with the feedback fields.
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().feedback(token,type,content,image,phone), this, true, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject t) {
                cancelDialog();
                cancelDialog();
                showToast("提交成功");
                // The activity closes only on success; on error the form stays filled so the user
                // can submit again.
                finish();
            }

            @Override
            public void error(int code, String message) {
                cancelDialog();
            }
        });
    }
}
