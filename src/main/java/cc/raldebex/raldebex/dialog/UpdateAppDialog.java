/*
 * Shows an update prompt, built by Builder.create from a Version, with the version text, the
 * release notes, an update button and a close icon. Pressing update calls the positive listener
 * and swaps the button for a progress bar and label. While the dialog is registered on the default
 * EventBus, every String event posted is read as a percentage and passed to the builder's views.
 * The exact value "99" dismisses the dialog. setBuilder links the dialog to the builder that holds
 * those views.
 */
package cc.raldebex.raldebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.model.Version;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateAppDialog extends Dialog {

    /**
     * Holds the progress views. It stays null until setBuilder, and progress events are ignored
     * while it is null.
     */
    Builder builder;

    public UpdateAppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens when the dialog is first created and is undone in dismiss and in
        // cancel.
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Override
    public void cancel() {
        EventBus.getDefault().unregister(this);
        super.cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
        public void getProgress(String progress) {
            if (builder != null) {
                // A string that cannot be parsed leaves 0; for example "abc" resets the bar to 0%.
                int number = 0;
                try {
                    number = Integer.parseInt(progress);
                } catch (Exception e) {
                }
                // ThreadMode.MAIN delivers the event on the UI thread, which is where these views
                // must be updated.
                builder.setProgressBar(number);
                // Only the exact string "99" closes the dialog. "99" shows 99% and then dismisses,
                // while "100" only updates the bar.
                if ("99".equals(progress)) {
                    dismiss();
                } 
        }
    }

    public static class Builder {
        Context context;
        Version mVersion;
        /**
         * Filled in by create; until then setProgressBar does nothing.
         */
        ProgressBar progressBar;
        TextView tvProgress;
        private DialogInterface.OnClickListener positiveButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setVersion(Version version) {
            this.mVersion = version;
            return this;
        }

        public void setProgressBar(int progress) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
            if (tvProgress != null) {
                // The label is a fixed prefix, then the number, then a percent sign; 45 gives the
                // prefix followed by 45%.
                tvProgress.setText("已下载" + progress + "%");
            }
        }

        public UpdateAppDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final UpdateAppDialog dialog = new UpdateAppDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_update_app, null);
            // The content is full width and as tall as it needs to be.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView tvVersion = layout.findViewById(R.id.tvVersion);
            TextView tvVersionInfo = layout.findViewById(R.id.tvVersionInfo);
            TextView btnUpdate = layout.findViewById(R.id.btnUpdate);
            ImageView ivClose = layout.findViewById(R.id.ivClose);
            progressBar = layout.findViewById(R.id.progressBar);
            tvProgress = layout.findViewById(R.id.tvProgress);
            // Without a Version the texts keep their layout defaults and the update button has no
            // listener.
            if (mVersion != null) {
                tvVersion.setText(mVersion.version + "最新版本");
                // Turns literal backslash-n pairs in the notes into real line breaks, so "a\\nb"
                // shows on two lines.
                tvVersionInfo.setText(mVersion.content.replace("\\n", "\n"));
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // positiveButtonClickListener must have been set before the button is
                        // tapped. It is called with which set to 0.
                        positiveButtonClickListener.onClick(dialog, 0);
                        // Hiding the button stops it being pressed twice and makes room for the
                        // progress views.
                        v.setVisibility(View.GONE);
                        tvProgress.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);

            }
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mVersion must be non-null here. When is_force is "0", all activities are
                    // finished through the application; otherwise only the dialog closes.
                    if ("0".equals(mVersion.is_force)) {
                        ((BaseActivity) context).mMainApplication.FinishAllActivity();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // The back key cannot cancel the dialog. It closes through the close icon, a "99"
            // event, or a direct dismiss.
            dialog.setCancelable(false);
            // Links the builder so getProgress can update the views created above.
            dialog.setBuilder(this);
            return dialog;
        }
    }
}
