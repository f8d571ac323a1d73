/*
 * Builds a screen with a title bar above a content area. init inflates the shared title layout and
 * binds its views into protected fields. It then inflates the subclass layout from getLayoutID()
 * into rlContent, and only then calls super.init(). The title helpers change the visibility, text,
 * colors and icons of those bound views, so they only work after init has run. onLiftClick
 * finishes the activity, and onRightClick does nothing unless a subclass overrides it.
 */
package cc.raldebex.raldebex.base;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;

public abstract class BaseTitleActivity extends BaseActivity {
    protected ImageView ivLift, ivRight;
    protected TextView tvTitle, tvRitht;
    protected RelativeLayout rlContent, rlTitle;
    protected View moveRootView;

    @Override
    protected void init() {
        setContentView(R.layout.activity_base_title);
        ivLift = findViewById(R.id.ivLift);
        ivRight = findViewById(R.id.ivRight);
        tvTitle = findViewById(R.id.tvTitle);
        tvRitht = findViewById(R.id.tvRitht);
        rlContent = findViewById(R.id.rlContent);
        rlTitle = findViewById(R.id.rlTitle);
        moveRootView = findViewById(R.id.moveRootView);

        // Inflating with a null parent drops the root's XML layout params, so MATCH_PARENT
        // for both width and height is set explicitly.
        View v = LayoutInflater.from(this).inflate(getLayoutID(), null);
        v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rlContent.addView(v);
        // Runs last, so the subclass layout is already attached and its views can be found by id
        // during the parent's setup.
        super.init();
    }

    public void isShowTitle(boolean show) {
        rlTitle.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitleColor(int color) {
        // Overrides the Activity method so that it paints the custom bar's background.
        rlTitle.setBackgroundColor(color);
    }

    public void setTitleTextColor(int color) {
        tvTitle.setTextColor(color);
        tvRitht.setTextColor(color);
    }

    public void setTitleDate(String title) {
        setTitleDate(title, 0, 0);
    }

    /**
     * Icon mode: tvRitht is always hidden, a zero liftId leaves the current left icon as it is,
     * and a zero rightId hides ivRight. For example, setTitleDate("Home") shows "Home", keeps the
     * left icon and hides both right-side views; a null title hides tvTitle.
     */
    public void setTitleDate(String title, int liftId, int rightId) {
        tvRitht.setVisibility(View.GONE);
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (liftId != 0)
            ivLift.setImageResource(liftId);
        if (rightId != 0) {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setImageResource(rightId);
        }else{
            ivRight.setVisibility(View.GONE);
        }
    }

    /**
     * Text mode: ivRight is always hidden, and tvRitht is shown only for a non-null, non-empty
     * rightTitle.
     */
    public void setTitleDate(String title, int liftId, String rightTitle) {
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (liftId != 0)
            ivLift.setImageResource(liftId);
        if (rightTitle != null && !"".equals(rightTitle)) {
            tvRitht.setVisibility(View.VISIBLE);
            tvRitht.setText(rightTitle);
        } else {
            tvRitht.setVisibility(View.GONE);
        }
        ivRight.setVisibility(View.GONE);
    }

    public void onLiftClick(View view) {
        finish();
    }

    /**
     * Empty by default, as a hook for subclasses.
     */
    public void onRightClick(View view) {
    }
}
