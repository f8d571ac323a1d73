/*
 * Drives one placeholder view through three states: a loading animation, an error message with an
 * image and an action button, and hidden. The constructor looks up the child views once by id.
 * Every show method makes the whole view visible and switches the children between the loading set
 * and the error set. The button's visibility follows isShowReload at each showError call, and its
 * click handler comes from setErrorClick.
 */
package cc.raldebex.raldebex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.loading.LevelLoadingRenderer;
import cc.raldebex.raldebex.util.loading.LoadingDrawable;

public class ErrorViewUtil {

    Context context;
    View errorView;

    ImageView ivLoading;
    ImageView ivErrorImage;
    TextView tvErrorText1;
    TextView tvText2;
    TextView btnTrackProgress;
    RelativeLayout rlError;
    /**
     * Read at each showError call, so a change takes effect on the next call rather than on what
     * is already shown.
     */
    boolean isShowReload = true;

    public ErrorViewUtil(Context context, View errorView) {
        this.errorView = errorView;
        this.context = context;
        ivLoading = errorView.findViewById(R.id.ivLoading);
        ivErrorImage = errorView.findViewById(R.id.ivErrorImage);
        tvErrorText1 = errorView.findViewById(R.id.tvErrorText1);
        tvText2 = errorView.findViewById(R.id.tvText2);
        btnTrackProgress = errorView.findViewById(R.id.btnTrackProgress);
        // Of these lookups, only rlError is null-checked before use, in setPadding; the show
        // methods use the others directly.
        rlError = errorView.findViewById(R.id.rlError);
    }

    public void setPadding(int top) {
        if (null != rlError) {
            rlError.setPadding(0, top, 0, 0);
        }
    }

    /**
     * Each call builds a fresh renderer and drawable tinted with title_color and starts it,
     * replacing whatever drawable the ImageView held.
     */
    public void showLoadding() {
        errorView.setVisibility(View.VISIBLE);
        ivLoading.setVisibility(View.VISIBLE);

        btnTrackProgress.setVisibility(View.GONE);
        tvErrorText1.setVisibility(View.GONE);
        tvText2.setVisibility(View.GONE);
        ivErrorImage.setVisibility(View.GONE);

        // 生成加载动画对应的图形

        LevelLoadingRenderer levelLoadingRenderer = new LevelLoadingRenderer(context);
        levelLoadingRenderer.setColor(context.getResources().getColor(R.color.title_color));

        LoadingDrawable loadingDrawable = new LoadingDrawable(levelLoadingRenderer);
        ivLoading.setImageDrawable(loadingDrawable);
        loadingDrawable.start();


    }

    /**
     * Passes image id 0, which leaves the image already on ivErrorImage unchanged.
     */
    public void showError(String text, String errorButton) {
        showError(text, errorButton, 0);
    }

    /**
     * A null button label keeps the button's current text.
     */
    public void showError(String text, int imageId) {
        showError(text, null, imageId);
    }

    /**
     * Applies text, label and image here, then delegates with bgButtonId 0. That delegation also
     * resets the button to a transparent background with title_color text.
     */
    public void showError(String text, String errorButton, int imageId) {
        errorView.setVisibility(View.VISIBLE);
        btnTrackProgress.setVisibility(isShowReload ? View.VISIBLE : View.GONE);
        tvErrorText1.setVisibility(View.VISIBLE);
        tvText2.setVisibility(View.VISIBLE);
        ivErrorImage.setVisibility(View.VISIBLE);
        ivLoading.setVisibility(View.GONE);

        if (null != text)
            tvErrorText1.setText(text);
        if (null != errorButton)
            btnTrackProgress.setText(errorButton);
        if (0 != imageId) {
            ivErrorImage.setImageResource(imageId);
        }
        showError(text, errorButton, imageId, 0);
    }

    /**
     * A non-zero bgButtonId gives the button that background with white text, and 0 restores the
     * transparent look. A null text or label, or image 0, leaves the previous value in place.
     */
    public void showError(String text, String errorButton, int imageId, int bgButtonId) {
        errorView.setVisibility(View.VISIBLE);
        btnTrackProgress.setVisibility(isShowReload ? View.VISIBLE : View.GONE);
        tvErrorText1.setVisibility(View.VISIBLE);
        tvText2.setVisibility(View.VISIBLE);
        ivErrorImage.setVisibility(View.VISIBLE);
        ivLoading.setVisibility(View.GONE);

        if (null != text)
            tvErrorText1.setText(text);
        if (null != errorButton)
            btnTrackProgress.setText(errorButton);
        if (0 != bgButtonId) {
            btnTrackProgress.setBackgroundResource(bgButtonId);
            btnTrackProgress.setTextColor(Color.WHITE);
        } else {
            btnTrackProgress.setBackgroundColor(Color.TRANSPARENT);
            btnTrackProgress.setTextColor(context.getResources().getColor(R.color.title_color));
        }
        if (0 != imageId) {
            ivErrorImage.setImageResource(imageId);
        }
    }

    /**
     * Supplies the default button label meaning reload and keeps the previous image.
     */
    public void showError(String text) {
        showError(text, "重新加载");
    }

    public void close() {
        errorView.setVisibility(View.GONE);
    }

    public void setErrorClick(View.OnClickListener onClickListener) {
        btnTrackProgress.setOnClickListener(onClickListener);
    }

    public void isShowReload(boolean isShowReload) {
        this.isShowReload = isShowReload;
    }
}
