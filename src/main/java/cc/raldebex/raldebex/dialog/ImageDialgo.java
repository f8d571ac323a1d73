/*
 * Builds a fixed-size message dialog with an optional title, message, extra line, image and up to
 * two buttons. Values are collected through the Builder setters, and create() inflates the layout
 * and shows only the parts that were given. Button clicks are forwarded to the supplied
 * DialogInterface listeners, with the dialog and the standard positive or negative button id. The
 * dialog cannot be cancelled, so it closes only when a listener dismisses it.
 */
package cc.raldebex.raldebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;

public class ImageDialgo extends Dialog {
    public ImageDialgo(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        /**
         * Unset fields stay null (or 0 for the image), and create() takes that as a signal to hide
         * the matching view.
         */
        Context context;
        String Message;
        String Title;
        String hide;
        String strbtn1;
        String strbtn2;

        int resImage;
        private DialogInterface.OnClickListener positiveButtonClickListener  , negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public void setMessage(String message) {
            this.Message = message;
        }

        public void setTitle(String title) {
            this.Title = title;
        }

        public void setResImage(int resImage) {
            this.resImage = resImage;
        }

        public void setHide(String hide) {
            this.hide = hide;
        }

        public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.strbtn1 = text;
            this.positiveButtonClickListener = listener;
        }

        public void setNegativeButton(String text , DialogInterface.OnClickListener listener) {
            this.strbtn2 = text;
            this.negativeButtonClickListener = listener;
        }

        /**
         * Each call inflates a new layout and returns a new dialog, so one Builder can produce
         * several separate dialogs.
         */
        public Dialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ImageDialgo dialog = new ImageDialgo(context, R.style.BaseDialog);
            View layout = inflater.inflate(R.layout.dialog_image_layout, null);
            // Fills the width and wraps the content height inside the BaseDialog style.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tvDialogText1 = layout.findViewById(R.id.tvDialogText1);
            TextView tvDialogText2 = layout.findViewById(R.id.tvDialogText2);
            TextView tvDialogText3 = layout.findViewById(R.id.tvDialogText3);
            ImageView ivImage = layout.findViewById(R.id.ivImage);
            // viewBtnDiving is the divider between the two buttons and is hidden when either
            // button is missing. viewDiving separates the content from the button row and is
            // hidden only when both buttons are missing.
            View viewBtnDiving = layout.findViewById(R.id.viewBtnDiving);
            View viewDiving = layout.findViewById(R.id.viewDiving);

            TextView btn1 = layout.findViewById(R.id.btn1);
            TextView btn2 = layout.findViewById(R.id.btn2);

            if(Title!=null){
                tvDialogText1.setVisibility(View.VISIBLE);
                tvDialogText1.setText(Title);
            }else{
                tvDialogText1.setVisibility(View.GONE);
            }

            if(Message!=null){
                tvDialogText2.setVisibility(View.VISIBLE);
                tvDialogText2.setText(Message);
            }else{
                tvDialogText2.setVisibility(View.GONE);
            }

            if(hide!=null){
                tvDialogText3.setVisibility(View.VISIBLE);
                tvDialogText3.setText(hide);
            }else{
                tvDialogText3.setVisibility(View.GONE);
            }

            // A resource id of 0 means no image was set.
            if(resImage!=0){
                ivImage.setVisibility(View.VISIBLE);
                ivImage.setImageResource(resImage);
            }else{
                ivImage.setVisibility(View.GONE);
            }

            if(strbtn1!=null){
                btn1.setVisibility(View.VISIBLE);
                btn1.setText(strbtn1);

                if(positiveButtonClickListener !=null){
                    // The click only calls the listener. Closing the dialog is left to the
                    // listener.
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }

            }else{
               viewBtnDiving.setVisibility(View.GONE);
               btn1.setVisibility(View.GONE);
            }

            if(strbtn2!=null){
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(strbtn2);
                if(negativeButtonClickListener !=null){
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }else{
                viewBtnDiving.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
            }

            if(btn1.getVisibility()==View.GONE&&btn2.getVisibility()==View.GONE){
                viewDiving.setVisibility(View.GONE);
            }

            // With cancelling turned off, the back key and outside touches do not close the
            // dialog, so at least one button listener should dismiss it.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
