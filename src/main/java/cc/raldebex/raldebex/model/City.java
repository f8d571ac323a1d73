/*
 * Reads the bundled city.json asset into a tree of named entries, where each entry's Data list
 * holds its children.
 */
package cc.raldebex.raldebex.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class City {
    public String Name;
    public List<City> Data;

    public static List<City> getCityList(Context context) throws IOException {
        Reader reader = new InputStreamReader(context.getAssets().open("city.json"), "UTF-8");
        try {
            // The anonymous TypeToken keeps the List<City> generic type for Gson, and finally
            // closes the reader even when parsing throws.
            return new Gson().fromJson(reader, new TypeToken<List<City>>() {
            }.getType());
        } finally {
            reader.close();
        }
    }
}
