/*
 * Reports the active connection as "NETWORK_NONE", "NETWORK_WIFI" or "NETWORK_MOBILE"; a missing
 * connectivity service counts as no network.
 */
package cc.raldebex.raldebex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    public static String getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NETWORK_NONE";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "NETWORK_WIFI" : "NETWORK_MOBILE";
    }
}
