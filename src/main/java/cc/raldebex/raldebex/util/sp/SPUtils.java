package cc.raldebex.raldebex.util.sp;

import android.content.Context;
import android.content.SharedPreferences;

import cc.raldebex.raldebex.application.MainApplication;

import java.util.Set;

public class SPUtils {
    static SPUtils spUtils;

    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;

    /**
     * Singleton. Preferences are bound only on the first call. If the application context was
     * still null then, every put and remove is ignored and every get returns its default for the
     * rest of the process.
     */
    public static synchronized SPUtils instance() {
        if (null == spUtils) {
            spUtils = new SPUtils();
            if (null != MainApplication.appContext) {
                sp = MainApplication.appContext.getSharedPreferences(MainApplication.appContext.getPackageName() + ".sp", Context.MODE_PRIVATE);
                // All callers share one editor, so edits queued anywhere are written together by
                // the next apply from any caller.
                editor = sp.edit();
            }
        }
        return spUtils;
    }


    /**
     * Each put only queues the change and returns this for chaining. Nothing is stored until
     * apply.
     */
    public SPUtils put(String key, String value) {
        if (null != editor)
            editor.putString(key, value);
        return this;
    }

    public SPUtils put(String key, int value) {
        if (null != editor)
            editor.putInt(key, value);
        return this;
    }

    public SPUtils put(String key, float value) {
        if (null != editor)
            editor.putFloat(key, value);
        return this;
    }

    public SPUtils put(String key, boolean value) {
        if (null != editor)
            editor.putBoolean(key, value);
        return this;
    }

    public SPUtils put(String key, long value) {
        if (null != editor)
            editor.putLong(key, value);
        return this;
    }

    public SPUtils put(String key, Set<String> value) {
        if (null != editor)
            editor.putStringSet(key, value);
        return this;
    }

    /**
     * 开始保存
     */
    public synchronized void apply() {
        // apply updates the in-memory values at once and writes to disk asynchronously.
        if (null != editor)
            editor.apply();
    }

    /**
     * 获取保存的 String值
     *
     * @param key          键
     * @param defaultValue 查询不到这个键时返回的默认值
     * @return 保存的值
     */
    public String getString(String key, String defaultValue) {
        if (null == sp)
            return defaultValue;
        return sp.getString(key, defaultValue);
    }

    /**
     * 获取保存的 int值
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 保存的值
     */
    public int getInt(String key, int defaultValue) {
        if (null == sp)
            return defaultValue;
        return sp.getInt(key, defaultValue);
    }



    /**
     * 获取保存的 float
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 保存的值
     */
    public float getFloat(String key, float defaultValue) {
        if (null == sp)
            return defaultValue;
        return sp.getFloat(key, defaultValue);
    }


    /**
     * 获取保存的 boolean
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 保存的值
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        if (null == sp)
            return defaultValue;
        return sp.getBoolean(key, defaultValue);
    }


    /**
     * 获取保存的 long
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 保存的值
     */
    public long getLong(String key, long defaultValue) {
        if (null == sp)
            return defaultValue;
        return sp.getLong(key, defaultValue);
    }


    /**
     * 获取保存的 Set<String>
     * <p>
     * Returns the set of strings stored with key.  If no such value is
     * currently present, defValue is returned.  Note that you <em>must not</em>
     * modify the set instance returned by this call.  The consistency of the
     * stored data is not guaranteed if you do, nor is your ability to modify
     * the instance at all.
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 保存的值
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        if (null == sp)
            return defaultValue;
        return sp.getStringSet(key, defaultValue);
    }


    /**
     * 移除key对应的sp数据，如果key对应的数据不存在，则该函数等同于没有任何效果
     *
     * @param key 要移除的键
     */
    public SPUtils remove(String key) {
        // Queued like put, and takes effect on the next apply.
        if (null != editor)
            editor.remove(key);
        return this;
    }
}
