/*
 * Splash screen that shows a countdown and then moves on. On start it requests the load-page
 * config and the API url and begins a default 3-second countdown. If the config arrives, that
 * countdown is disposed and replaced by one using the server's time and skip flag, the splash
 * image is shown, and the image may open a link. When the countdown ends, Jump opens
 * RecommendTypeActivity on first run or MainActivity otherwise, and the activity finishes.
 * timeDisposable is shared by both countdowns and disposed in onDestroy.
 */
package cc.raldebex.raldebex.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StartActivity extends BaseActivity {

    SimpleDraweeView imageView;
    TextView tv_step;

    /**
     * Holds the one running countdown; netData disposes it before timer replaces it.
     */
    Disposable timeDisposable;

    @Override
    protected void initView() {
        imageView = findViewById(R.id.imageView);
        tv_step = findViewById(R.id.tv_step);

    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initViewDate() {
        netData();
        netUrl();
        // Default countdown with skip null, so no skip label appears until netData succeeds.
        timer(3,null);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_start;
    }

    @Override
    protected void onDestroy() {
        if (timeDisposable!=null)
            timeDisposable.dispose();
        super.onDestroy();
    }

    /**
     * 显示时间，以及时间到了的跳出
     * @param time
     * @param skip
     */
    public void timer(final int time,final String skip){

        // interval(0, 1s) emits tick 0 at once and then one per second. With time 3 the label
        // shows 3, 2, 1, 0, and at tick 3 (about three seconds) the screen jumps and finishes.
        timeDisposable = Flowable.interval(0,1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {

                        tv_step.setText("0".equals(skip)?time-tick+"秒\t跳过":time-tick+"秒\t");
                        // tick is a Long and time an int, so this compares numerically after
                        // unboxing.
                        if (tick==time){
                            Jump();
                            finish();
                        }

                    }
                });
    }

    /**
     * 跳出界面
     */
    public void Jump(){
        // isFirst defaults to true until RecommendTypeActivity stores false.
        if (SPUtils.instance().getBoolean("isFirst",true)){
            startActivity(new Intent(StartActivity.this,RecommendTypeActivity.class));
        }else {
            startActivity(new Intent(StartActivity.this,MainActivity.class));
        }


    }

    /**
     * 点击图片跳转设置
     * @param jump
     * @param url
     */
    public void imageJump(final String jump, final String url){
        // On first run the image gets no click listener, so the user cannot bypass the
        // recommendation choice.
        if (SPUtils.instance().getBoolean("isFirst",true)){
           return;
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Needs jump "0" and a non-null url. Jump starts the next screen before the view
                // intent, so the browser opens on top of it; a failed start is ignored and the
                // splash still finishes.
                if ("0".equals(jump)&&url!=null){
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    Jump();
                    try {
                        startActivity(intent);
                    }catch (Exception e){
                    }
                    finish();
                }

            }
        });

    }

    public void netData(){

        HttpManage.request(HttpManage.createApi().getLoadPage(),this,false, new HttpManage.ResultListener<Map<String, String>>() {
            @Override
            public void success(Map<String, String> data) {

                if (data == null)
                    return;
                // Disposes the default countdown so two timers never both reach Jump.
                if (timeDisposable!=null)
                    timeDisposable.dispose();

                imageView.setImageURI(data.get("image"));

                // Falls back to 3 when "time" is missing or not numeric, since parseInt throws on
                // null or bad text and the catch keeps the default.
                int sleepTime = 3;
                try {
                    sleepTime = Integer.parseInt(data.get("time"));
                }catch (Exception e){
                }

                timer(sleepTime,data.get("skip"));
                tv_step.setVisibility(View.VISIBLE);
                // Only skip "0" makes the label clickable; the timer also adds the skip text only
                // in that case.
                if ("0".equals(data.get("skip"))){
                    tv_step.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Jump();
                            finish();
                        }
                    });
                }


                imageJump(data.get("jump"),data.get("url"));
            }

            // On error nothing changes, and the default 3-second countdown continues.
            @Override
            public void error(int code, String message) {

            }
        });

    }


    public void netUrl(){

        HttpManage.request(HttpManage.createApi().getUrl(), this, false, new HttpManage.ResultListener<Map<String, String>>() {
            @Override
            public void success(Map<String, String> data) {
                if (data == null)
                    return;

                String url = data.get("api_url");
                // Stores api_url under SP_URL; a missing key stores null.
                SPUtils.instance().put("SP_URL",url).apply();

                HttpManage.mHttpApi=null;

            }

            @Override
            public void error(int code, String message) {

            }
        });

    }


}
