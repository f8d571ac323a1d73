/*
 * Turns a response body into the target model. It reads the body as JSON, decrypts the string in
 * its "data" field with RsaUtil, and puts the result back as an array, an object or a plain
 * string. The configured Gson adapter then parses the whole text. If any step of that rewrite
 * throws, the body text is parsed as received.
 */
package cc.raldebex.raldebex.net.gson;

import android.util.Log;

import cc.raldebex.raldebex.util.RsaUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Converter;

/**
 * Converts a response body into an object using Gson, decrypting its "data" field first.
 *
 * @param <T> T is the model object that we need
 */
final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;

    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }


    @Override
    public T convert(ResponseBody value) throws IOException {
        String response = value.string();

        try {
            JSONObject jsonObject = new JSONObject(response);

            String data = jsonObject.getString("data");
            data = RsaUtil.decrypt(data);
            // A null or empty decrypted value leaves the response untouched, so the adapter sees
            // the original data string.
            if (data != null && data.length() != 0) {
                // The array check runs before the object check; text Gson reads as neither is
                // stored as a JSON string value.
                if (isJsonArray(data)) {
                    jsonObject.put("data", new JSONArray(data));
                } else if (isJsonObj(data)) {
                    jsonObject.put("data", new JSONObject(data));

                } else {
                    jsonObject.put("data", data);
                }
                response = jsonObject.toString();
            }

        } catch (Exception e) {

        }

        Log.e("ResponseJson", response);
        return adapter.fromJson(response);
    }

    public boolean isJsonArray(String content) {
        return isJson(content, JsonArray.class);
    }

    public boolean isJsonObj(String content) {
        return isJson(content, JsonObject.class);
    }

    /**
     * Reports whether Gson can parse the text as the given type, treating any thrown exception as
     * false.
     */
    public <T> boolean isJson(String content, Class<T> type) {
        try {
            Gson gson = new Gson();
            gson.fromJson(content, type);
            return true;
        } catch (Exception e) {

        }
        return false;
    }
}
