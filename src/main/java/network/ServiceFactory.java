package network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the meeting server: Gson bodies, RxJava2 Observables, one shared
 * HTTP client.
 */
public class ServiceFactory {
    /**
     * volatile, so a thread that reads a non-null instance also sees its fully built client.
     */
    private static volatile ServiceFactory instance;
    /**
     * One client for every service, so they all share its connection pool and threads.
     */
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

    /** log: every caller passes false, and nothing here logs; it is kept for their signature. */
    public <T> T create(Class<T> service, String baseUrl, boolean log) {
        // A new Retrofit on each call; baseUrl must end in "/", or the builder throws.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(service);
    }
}
