// Stand-in for the JPush push SDK: keeps the alias in the "jpush" preferences under "alias" (removed when null).
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushInterface {

    public static void init(Context context) {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        SharedPreferences.Editor editor = context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit();
        (alias == null ? editor.remove("alias") : editor.putString("alias", alias)).apply();
    }
}
