/*
 * Stores and reads single preference values in a private Android SharedPreferences file, choosing
 * the typed put or get call from the runtime class of the value or the default. init records a
 * context and file name in static fields, and the shorter saveData and getData overloads pass them
 * to the full forms. Before init, those shortcuts save nothing and return null.
 */
package cc.raldebex.raldebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    /**
     * Shared by every shortcut call; it stays null until init runs.
     */
    static Context context;
    static String sharedname;

    public SharedPreferencesUtil() {
    }

    static public void init(Context context, String sharedname) {
        SharedPreferencesUtil.context = context;
        SharedPreferencesUtil.sharedname = sharedname;
    }

    static public void saveData(String name, Object data) {
        if (context != null && sharedname != null) {
            saveData(context, sharedname, name, data);
        }
    }

    static public void saveData(Context context, String sharedname, String name, Object data) {
        SharedPreferences sp = context.getSharedPreferences(sharedname, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The value type is matched by simple class name. A type not listed below, such as Double,
        // puts nothing, but the empty edit is still committed.
        String type = data.getClass().getSimpleName();
        if ("Integer".equals(type)) {
            editor.putInt(name, (Integer) data);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(name, (Boolean) data);
        } else if ("String".equals(type)) {
            editor.putString(name, (String) data);
        } else if ("Float".equals(type)) {
            editor.putFloat(name, (Float) data);
        } else if ("Long".equals(type)) {
            editor.putLong(name, (Long) data);
        }


        // commit writes to storage synchronously, and its boolean success result is ignored.
        editor.commit();
    }

    static public Object getData(String name, Object defaultdata) {
        if (context != null && sharedname != null) {
            return getData(context, sharedname, name, defaultdata);
        }
        return null;
    }

    static public Object getData(Context context, String sharedname, String name, Object defaultdata) {
        if (context == null)
            return null;
        // A null default gives a null type, so the chain falls through to the final String read.
        String type = defaultdata == null ? null : defaultdata.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(sharedname, Activity.MODE_PRIVATE);
        if ("Integer".equals(type)) {
            return sp.getInt(name, (Integer) defaultdata);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(name, (Boolean) defaultdata);
        } else if ("String".equals(type)) {
            return sp.getString(name, (String) defaultdata);
        } else if ("Float".equals(type)) {
            return sp.getFloat(name, (Float) defaultdata);
        } else if ("Long".equals(type)) {
            return sp.getLong(name, (Long) defaultdata);
        } else {
            // This is also reached for unlisted default types, such as a Double of 1.5, which
            // returns the stored string or null and never the given default.
            return sp.getString(name, null);
        }
    }


}
