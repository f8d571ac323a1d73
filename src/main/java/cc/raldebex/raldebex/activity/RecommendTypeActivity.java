/*
 * Asks on first launch which kind of recommendations to show (football, basketball or all) and
 * saves the choice with SPLable. Confirming or skipping clears the isFirst flag and opens
 * MainActivity. Back also opens MainActivity but leaves isFirst set, so StartActivity routes here
 * again on the next launch.
 */
package cc.raldebex.raldebex.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.util.sp.SPUtils;

public class RecommendTypeActivity extends BaseActivity {

    RadioGroup rgRecommend;
    TextView btnOk;

    @Override
    protected void initView() {
        rgRecommend = findViewById(R.id.rgRecommend);
        btnOk = findViewById(R.id.btnOk);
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
        rgRecommend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked radio button enables btnOk.
                btnOk.setEnabled(true);
            }
        });

    }


    @Override
    protected int getLayoutID() {
        return R.layout.activity_recommend_type;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns MainActivity in place of this screen, without saving a type or
        // clearing isFirst.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v){

        if (v.getId()==R.id.btnOk){

            // Saved codes are football 1, basketball 2 and all 0; if no button is checked, nothing
            // is saved but the flow still continues.
            if (rgRecommend.getCheckedRadioButtonId() == R.id.rbtnFootball){

                SPLable.saveRecommendType(1);
            }else if (rgRecommend.getCheckedRadioButtonId()==R.id.rbtnBasketball){
                SPLable.saveRecommendType(2);
            }else if (rgRecommend.getCheckedRadioButtonId()==R.id.rbtnAll){
                SPLable.saveRecommendType(0);
            }
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            // Clearing isFirst makes StartActivity.Jump go to MainActivity and lets imageJump
            // enable the image link on later launches.
            SPUtils.instance().put("isFirst",false).apply();
            finish();
        }else if (v.getId()==R.id.tvSkip){
            SPUtils.instance().put("isFirst",false).apply();
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
        }

    }
}
