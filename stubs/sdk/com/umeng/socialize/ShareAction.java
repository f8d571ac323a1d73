// Stand-in for the Umeng share SDK: shares a web link through the system share chooser.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public void open() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, web.title)
                .putExtra(Intent.EXTRA_TEXT, web.description + " " + web.url);
        activity.startActivity(Intent.createChooser(send, web.title));
    }
}
