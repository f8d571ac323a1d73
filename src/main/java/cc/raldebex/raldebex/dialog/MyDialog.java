/*
 * Builds a confirmation dialog with up to three text lines and up to two buttons from values
 * collected on Builder. create() inflates the layout into a MyDialog, fills each text view only
 * when its value was set, and shows each button only when its label was set, wiring it to its
 * listener with BUTTON_POSITIVE or BUTTON_NEGATIVE. The dialog cannot be cancelled, and the button
 * handlers only call the listeners, so closing the dialog is up to the listeners.
 */
package cc.raldebex.raldebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;

public class MyDialog extends Dialog{


    public MyDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder{
        Context context;
        String Title;
        String Message;
        String hide;
        String strbtn1;
        String strbtn2;
        /**
         * This type resolves to DialogInterface.OnClickListener, inherited through Dialog, and
         * receives the dialog and a button constant.
         */
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Setters return void, so unlike LoadDialog.Builder they cannot be chained; each one only
         * stores a value until create().
         */
        public void setMessage(String message) {
            Message = message;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public void setHide(String hide) {
            this.hide = hide;
        }

        public void setPositiveButton(String text,OnClickListener listener) {
            this.strbtn1 = text;
            this.positiveButtonClickListener = listener;
        }

        public void setNegativeButton(String text,OnClickListener listener) {
            this.strbtn2 = text;
            this.negativeButtonClickListener = listener;
        }
        public MyDialog create(){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Declared final so that the anonymous button handlers can capture it and pass it to
            // the listeners.
            final MyDialog dialog=new MyDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_view_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tvDialogText1=layout.findViewById(R.id.tvDialogText1);
            TextView tvDialogText2=layout.findViewById(R.id.tvDialogText2);
            TextView tvDialogText3=layout.findViewById(R.id.tvDialogText3);
            TextView btn1=layout.findViewById(R.id.btn1);
            TextView btn2=layout.findViewById(R.id.btn2);

            // A null field leaves whatever text the layout defines for that view.
            if(Title!=null) tvDialogText1.setText(Title);
            if(Message!=null) tvDialogText2.setText(Message);
            if(hide!=null) tvDialogText3.setText(hide);
            if(strbtn1!=null){
                btn1.setVisibility(View.VISIBLE);
                btn1.setText(strbtn1);
                // A label set without a listener gives a visible button that does nothing when
                // tapped.
                if (positiveButtonClickListener != null) {
                    btn1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);

                        }
                    });
                }
            }else{
                btn1.setVisibility(View.GONE);
            }
            if(strbtn2!=null){
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(strbtn2);
                if (negativeButtonClickListener != null) {
                    btn2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);

                        }
                    });
                }
            }else{
                btn2.setVisibility(View.GONE);
            }
            // Back presses and outside touches do not close the dialog, so it stays open until a
            // listener dismisses it.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
