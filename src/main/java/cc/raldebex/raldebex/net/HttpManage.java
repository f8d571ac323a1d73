/*
 * Builds one shared HttpApi and runs its calls. createApi makes the Retrofit client on first use.
 * request runs a call on the io scheduler and hands the outcome to a listener on the main thread.
 * net_uploadImage sends a file and unwraps the answer to its data string. The base url comes from
 * the SP_URL preference, with BASE_URL as the fallback.
 */
package cc.raldebex.raldebex.net;

import android.content.Context;

import cc.raldebex.raldebex.model.ResultData;
import cc.raldebex.raldebex.net.gson.GsonConverterFactory;
import cc.raldebex.raldebex.util.sp.SPUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class HttpManage {

    // the one setting that points the app at its server
    public static final String BASE_URL = System.getProperty("raldebex.base.url", "http://127.0.0.1:8080/");

    /**
     * Cached after the first createApi call, which is the only time the base url is read, so later
     * changes to SP_URL do not reach this instance.
     */
    public static HttpApi mHttpApi;

    public static String getBaseUrl() {
        String url = SPUtils.instance().getString("SP_URL", BASE_URL);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static HttpApi createApi() {
        if (mHttpApi == null) {
            // Retrofit rejects a base url that does not end in "/", so the slash removed by
            // getBaseUrl is added back here.
            mHttpApi = new Retrofit.Builder()
                    .baseUrl(getBaseUrl() + "/")
                    .client(new OkHttpClient())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(HttpApi.class);
        }
        return mHttpApi;
    }

    public interface ResultListener<T> {
        void success(T data);

        void error(int code, String message);
    }

    public static <T> void request(Flowable<ResultData<T>> flowable, NetDisposableInterface owner, boolean isShowToast, final ResultListener<T> listener) {
        // subscribeOn puts the network call on the io scheduler and observeOn moves the callbacks
        // to the main thread, so listeners can update views.
        flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ResultDataSubscriber<T>(owner, isShowToast) {
                    @Override
                    public void onSuccess(int errcode, T data) {
                        listener.success(data);
                    }

                    @Override
                    public void onError(int errcode, String errmsg) {
                        // The base class's handling, which receives owner and isShowToast, runs
                        // before the listener hears the same code and message.
                        super.onError(errcode, errmsg);
                        listener.error(errcode, errmsg);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public static Flowable<String> net_uploadImage(Context context, File file, String ext) {
        // The file goes in a part named file with media type image/<ext>, e.g. ext "png" gives
        // image/png; ext also travels as a separate text part.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/" + ext), file));
        return createApi().uploadImage(part, RequestBody.create(MediaType.parse("text/plain"), ext))
                .map(new Function<ResultData<String>, String>() {
                    @Override
                    public String apply(ResultData<String> rd) throws Exception {
                        // A non-zero errcode becomes a ResultException error in the stream, so
                        // subscribers see a failure; zero yields only the data string.
                        if (rd.errcode != 0) {
                            throw new ResultException(rd.errcode, rd.errmsg);
                        }
                        return rd.data;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
