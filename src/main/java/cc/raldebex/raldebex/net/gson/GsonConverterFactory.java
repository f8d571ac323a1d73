/*
 * Retrofit converter factory that decodes response bodies with one default Gson instance, handing
 * the TypeAdapter for each requested type to GsonResponseBodyConverter; it overrides only the
 * response side, so request bodies are left to other factories.
 */
package cc.raldebex.raldebex.net.gson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class GsonConverterFactory extends Converter.Factory {
    /**
     * Gson is thread-safe, so this one instance serves every converter the factory creates.
     */
    private final Gson gson = new Gson();

    public static GsonConverterFactory create() {
        return new GsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new GsonResponseBodyConverter<>(gson, gson.getAdapter(TypeToken.get(type)));
    }
}
