/*
 * Stacks a render surface, a centred volume and brightness indicator and a mobile-data prompt
 * overlay in one frame, in that order, so later layers draw over earlier ones. When
 * isTouchOperation is set, a vertical drag on the right half steps the music volume and on the
 * left half the screen brightness, one step per 20 pixels of accumulated drag. A press toggles the
 * attached NEMediaController, so setMediaController has to be called before touches can show it.
 * showFlowLayout checks the network through NetUtil and, on mobile data, shows the prompt until
 * the user taps play. After that the static isFirstFlow suppresses the prompt for every instance.
 */
package cc.raldebex.raldebex.view.Video;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.net.NetUtil;
import cc.raldebex.raldebex.util.DensityUtil;

public class NEVideoView extends FrameLayout {

    /**
     * Added first, so the indicator and prompt overlay draw on top of the video.
     */
    NESurfaceRenderView surfaceView;
    NEMediaController mMediaController;
    /**
     * Static, so one tap on play in any instance stops the prompt in all later instances within
     * the process.
     */
    public static boolean isFirstFlow = false;

    View viewControl;
    ProgressBar progressBar;
    ImageView ivImage;
    TextView tvName;

    View viewFlowLayout;
    OnFlowClickListener onFlowClickListener;

    public NESurfaceRenderView getNESurfaceRenderView(){
        return surfaceView;
    }

    public NEVideoView(Context context) {
        super(context);
        initView(context);
    }

    public NEVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NEVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    public void initView(Context context){
        surfaceView =new NESurfaceRenderView(context);
        FrameLayout.LayoutParams layoutParams =new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(layoutParams);
        addView(surfaceView);

        setBackgroundColor(Color.BLACK);
        // Inflated with no parent, so the layout params set in code below decide its size and
        // position.
        viewControl = LayoutInflater.from(context).inflate(R.layout.layout_video_control,null);
        ivImage =viewControl.findViewById(R.id.ivImage);
        tvName =viewControl.findViewById(R.id.tvName);
        progressBar =viewControl.findViewById(R.id.progressBar);
        // A fixed square built from 120 dp through DensityUtil, centred over the video and hidden
        // until a drag step shows it.
        FrameLayout.LayoutParams layoutParamsControl =new FrameLayout.LayoutParams(DensityUtil.dip2px(getContext(),120),DensityUtil.dip2px(getContext(),120));
        layoutParamsControl.gravity = Gravity.CENTER;
        viewControl.setLayoutParams(layoutParamsControl);
        viewControl.setVisibility(GONE);
        addView(viewControl);

       viewFlowLayout= LayoutInflater.from(context).inflate(R.layout.layout_video_flow,null);
       View btnPlay =viewFlowLayout.findViewById(R.id.btnPlay);
       View btnCancel =viewFlowLayout.findViewById(R.id.btnCancel);
       viewFlowLayout.setVisibility(GONE);
       // Added last, so it sits above both the surface and the indicator while visible.
       addView(viewFlowLayout);

       btnPlay.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View view) {

               if (onFlowClickListener!=null){
                   onFlowClickListener.onClick(true);
               }
               // Set only on play; cancel leaves it false, so the next showFlowLayout call shows
               // the prompt again.
               isFirstFlow =true;
               viewFlowLayout.setVisibility(GONE);

           }
       });

       btnCancel.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View view) {

               if (onFlowClickListener!=null){
                   onFlowClickListener.onClick(false);
               }
               viewFlowLayout.setVisibility(GONE);
           }
       });

       // 拦截点击，防止穿透到下层
       viewFlowLayout.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View view) {

           }
       });

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * When false, a press only toggles the controller, lifting the finger hides the indicator, and
     * the event then goes on to FrameLayout's own handling.
     */
    public boolean isTouchOperation =false ;//触摸操作可用

    /**
     * DownY is replaced by the latest Y after every move, so each delta covers a single event and
     * not the whole drag.
     */
    float DownX,DownY;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isTouchOperation){
            //设置父布局不拦截触摸事件
            getParent().requestDisallowInterceptTouchEvent(true);

            if (event.getAction()==MotionEvent.ACTION_DOWN){
                DownX =event.getX();
                DownY =event.getY();
                // Clears the drag left over from an earlier gesture so the first step of this one
                // needs a full 20 pixels.
                touchCountY = 0;
                if (mMediaController!=null){
                    // Guarded here because toggleMediaControlsVisiblity does no null check of its
                    // own.
                    toggleMediaControlsVisiblity();
                }
            }else if (event.getAction()==MotionEvent.ACTION_MOVE){
                //手指移动

                //拿到差值
                float deltaY =DownY-event.getY();
                //叠加差值
                touchCountY+=deltaY;
                //当叠加的差值达到20时候执行下一步（调节音量亮度）
                if (Math.abs(touchCountY)>=20){

                    //根据左屏，有屏把触摸屏分成两半去调节音量亮度（左屏亮度，右屏音量）
                    if (DownX>getWidth()/2){//音量
                        // An upward drag makes DownY minus y positive, so a positive total raises
                        // the volume; for example, a finger moving up 25 pixels in one event gives
                        // 25, which is one raise step.
                        int direction;
                        if (touchCountY<0){
                            direction =AudioManager.ADJUST_LOWER;
                        }else {
                            direction =AudioManager.ADJUST_RAISE;
                        }
                        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                        // Flags 0 adjust one step without extra system UI; the level is then read
                        // back so the indicator shows the real result.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
                        int volumeNow = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        showVolume(volumeNow,volumeMax);
                    }else {//亮度
                        // Moves by 0.02 per step and clamps to the range 0 to 1; for example, 0.99
                        // plus 0.02 gives 1.01, which is clamped to 1.0 and shown as 100.
                        float brightness = BrightnessUtil.getScreenBrightness(getContext());
                        if (touchCountY<0) {
                            brightness -= 0.02;
                        } else {
                            brightness += 0.02;
                        }
                        if (brightness >= 1f) {
                            brightness = 1.0f;
                        }
                        if (brightness <= 0f) {
                            brightness = 0f;
                        }
                        BrightnessUtil.saveScreenBrightness(getContext(),brightness);
                        // The 0 to 1 level is turned into a 0 to 100 figure by multiplying and
                        // truncating.
                        showBrightness((int)(brightness*100));
                    }
                    // Cleared after each step, so one event that moves 60 pixels still gives only
                    // one step.
                    touchCountY = 0;
                }
                // The next move's delta is measured from this event's position.
                DownY =event.getY();
            }else if (event.getAction() == MotionEvent.ACTION_UP){
                viewControl.setVisibility(GONE);
            }

            // Consuming the whole gesture keeps move and up events coming to this view, and the
            // parent was told above not to intercept them.
            return true;
        }else {
            if (event.getAction()==MotionEvent.ACTION_DOWN){
                if (mMediaController!=null){
                    toggleMediaControlsVisiblity();
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                viewControl.setVisibility(GONE);

            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Drag in pixels collected since the last step, positive when upward.
     */
    float touchCountY;
    /**
     * A media controller, when set, is hidden so it does not overlap the indicator.
     */
    public void showVolume(int progress, int max) {
        viewControl.setVisibility(VISIBLE);
        Log.e("showVolume", "---------------progress"+progress);
        ivImage.setImageResource(R.mipmap.icon_video_volume);
        tvName.setText("音量");
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        if (mMediaController != null) {
            mMediaController.hide();
        }
    }

    /**
     * Progress is a percentage out of 100.
     */
    public void showBrightness(int progress) {
        viewControl.setVisibility(VISIBLE);
        Log.e("showBrightness", "---------------progress"+progress);
        ivImage.setImageResource(R.mipmap.icon_video_brightness);
        tvName.setText("屏幕亮度");
        // A fixed maximum of 100 matches the percentage that onTouchEvent passes in.
        progressBar.setMax(100);
        progressBar.setProgress(progress);
        if (mMediaController != null) {
            mMediaController.hide();
        }

    }

    public void hideViewControlLayout(){
        viewControl.setVisibility(GONE);
    }

    /**
     * Needs a controller to have been set first; onTouchEvent checks for this before calling.
     */
    public void toggleMediaControlsVisiblity() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    /**
     * Returns true only when the prompt has just been shown, which is on mobile data before the
     * user has agreed, so the caller can hold playback until OnFlowClickListener fires. On mobile
     * data after agreeing it shows a toast and returns false. On any other network state it
     * returns false with no message.
     */
    public boolean showFlowLayout() {
        if ("NETWORK_MOBILE".equals(NetUtil.getNetWorkState(getContext()))){
            if (!isFirstFlow){
                viewFlowLayout.setVisibility(VISIBLE);
                return true;
            }else {
                Toast.makeText(getContext(),"正在使用流量播放",Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

    public NEMediaController getMediaController() {
        return mMediaController;
    }

    public void setMediaController(NEMediaController mMediaController) {
        this.mMediaController = mMediaController;
    }

    public void setOnFlowClickListener(OnFlowClickListener onFlowClickListener) {
        this.onFlowClickListener = onFlowClickListener;
    }

    /**
     * Called with true from the play button and false from cancel, and the overlay is hidden in
     * both cases.
     */
    public static interface OnFlowClickListener{
        public void onClick(boolean isPlay);
    }
}
