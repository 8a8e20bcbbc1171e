package network;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the meeting server: Gson bodies, RxJava2 Observables, one shared
 * HTTP client. With log set, each request and its reply status are written to the log.
 */
public class ServiceFactory {
    private static final String TAG = "ServiceFactory";
    private static volatile ServiceFactory instance;
    private final OkHttpClient client = new OkHttpClient();

    private ServiceFactory() {
    }

    public static ServiceFactory getInstance() {
        if (instance == null) {
            synchronized (ServiceFactory.class) {
                if (instance == null) {
                    instance = new ServiceFactory();
                }
            }
        }
        return instance;
    }

    public <T> T create(Class<T> service, String baseUrl, boolean log) {
        OkHttpClient httpClient = client;
        if (log) {
            httpClient = client.newBuilder().addInterceptor(chain -> {
                Request request = chain.request();
                Response response = chain.proceed(request);
                Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
                return response;
            }).build();
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(service);
    }
}
