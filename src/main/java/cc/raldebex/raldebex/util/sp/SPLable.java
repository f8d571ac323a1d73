/*
 * Caches the recommend type and the label list in static fields backed by SPUtils preferences. The
 * getters read storage only while their cache is empty, and the save methods update the cache and
 * storage together. The label list is stored as Gson JSON under "listLable".
 */
package cc.raldebex.raldebex.util.sp;

import cc.raldebex.raldebex.model.Label;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SPLable {
    static List<Label> listLable;
    static int intRecommendType = -1;

    public static int getRecommendType() {
        // -1 means not loaded yet. When nothing is stored, the first read caches the default 0.
        if (intRecommendType != -1)
            return intRecommendType;
        return (intRecommendType = SPUtils.instance().getInt("RecommendType", 0));
    }

    public static void saveRecommendType(int intRecommendType) {
        SPLable.intRecommendType = intRecommendType;
        SPUtils.instance().put("RecommendType", SPLable.intRecommendType).apply();
    }

    public static List<Label> getListLable() {
        if (null != listLable)
            return listLable;
        String strLabel = SPUtils.instance().getString("listLable", null);
        // A missing key returns null and leaves the cache empty, so later calls read storage
        // again.
        if (null == strLabel)
            return null;
        Gson gson = new Gson();
        listLable = gson.fromJson(strLabel, new TypeToken<ArrayList<Label>>() {
        }.getType());
        return listLable;
    }

    public static List<Label> getListLable(String show) {
        List<Label> list = getListLable();
        if (null == list)
            return null;
        List<Label> listNew = new ArrayList<>();
        for (Label label : list) {
            // Keeps labels whose show string contains the argument and whose isShowTab is 0. A
            // null list stays null, and no match gives an empty list.
            if (null == label.show || -1 == label.show.indexOf(show) || 0 != label.isShowTab)
                continue;
            listNew.add(label);
        }
        return listNew;
    }

    public static void saveListLable(List<Label> listLable) {
        SPLable.listLable = listLable;
        SPUtils.instance().put("listLable", new Gson().toJson(listLable)).apply();
    }
}
