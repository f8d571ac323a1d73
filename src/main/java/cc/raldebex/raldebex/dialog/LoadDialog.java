/*
 * Shows a modal loading dialog with an animated spinner and a message, and lets callers reuse an
 * open dialog to change its message instead of stacking another. showDialog either updates the
 * text of a dialog that was built by Builder, or builds a new dialog, links the Builder back onto
 * it through the builder field, and shows it. Builder inflates the layout, starts a
 * LoadingDrawable on ivLoading and keeps tvMessage so that updateMessage can change the text
 * later.
 */
package cc.raldebex.raldebex.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.util.loading.LevelLoadingRenderer;
import cc.raldebex.raldebex.util.loading.LoadingDrawable;

public class LoadDialog extends BaseDialog {
    public Builder builder;
    public LoadDialog(Context context) {
        super(context);
    }

    public LoadDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static LoadDialog showDialog(Context context, String message,LoadDialog loadDialog){
        // The reuse path needs a non-null dialog whose builder is set. A dialog made with a plain
        // constructor has no builder, so it is replaced by a new one. The reuse path does not call
        // show(), so a dialog that was already dismissed stays hidden.
        if(loadDialog!=null){
            if(loadDialog.builder!=null){
                loadDialog.builder.updateMessage(message);
                TextView tvMessage=loadDialog.findViewById(R.id.tvMessage);
                tvMessage.setText(message);
                return loadDialog;
            }
        }
        Builder builder= new Builder(context);
        builder.setMessage(message);
        LoadDialog newDialog=builder.builder();
        // Linking the builder here is what lets a later showDialog call take the update path for
        // this dialog.
        newDialog.builder=builder;
        newDialog.show();
        return newDialog;
    }

    public static LoadDialog showDialog(Context context, String message){
       return showDialog(context,message,null);
    }

    public static class Builder{
        Context context;
        String Message;

        TextView tvMessage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            Message = message;
            return this;
        }

        public LoadDialog builder(){
            View rootView= LayoutInflater.from(context).inflate(R.layout.dialog_loading,null);
            LoadDialog loadDialog=new LoadDialog(context, R.style.DialogBg);
            tvMessage=rootView.findViewById(R.id.tvMessage);
            // A null message shows as empty text rather than being passed to setText as null.
            tvMessage.setText((Message==null?"":Message));
            ImageView ivLoading=rootView.findViewById(R.id.ivLoading);

            LevelLoadingRenderer levelLoadingRenderer = new LevelLoadingRenderer(context);
            levelLoadingRenderer.setColor(context.getResources().getColor(R.color.title_color));
            LoadingDrawable loadingDrawable = new LoadingDrawable(levelLoadingRenderer);
            ivLoading.setImageDrawable(loadingDrawable);
            // The spinner starts as soon as the dialog is built, before show() is called.
            loadingDrawable.start();
            loadDialog.addContentView(rootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return loadDialog;
        };


        /**
         * Before builder() has run, tvMessage is null, so the message is only stored and is picked
         * up when the view is built.
         */
        public void updateMessage(String message) {
            this.Message=message;
            if(tvMessage!=null)
                tvMessage.setText(Message);
        }
    }

}
