/*
 * Builds one Retrofit instance over a custom OkHttp client and hands out service proxies from it.
 * The client runs at most two calls at once, logs each request and then rewrites each request URL
 * through HostSettings.resolve before sending. Responses are parsed by the app's Gson converter,
 * and service methods can return RxJava observables. getInstance gives a lazily created shared
 * instance, but the public constructor still allows separate ones, each with its own thread pool.
 */
package app.net;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import app.converter.GsonConverterFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import net.bravotix.LoggingInterceptor;

public class ApiClient {

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * runs only once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final ApiClient INSTANCE = new ApiClient();
    }

    private Retrofit retrofit;

    public ApiClient() {

        OkHttpClient client = buildHttpClient();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("http://www.api-base.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client);

        retrofit = builder.build();
    }

    private OkHttpClient buildHttpClient() {

        // Two core threads let two calls run at once, as the unbounded queue never grows the pool
        // past its core size. They time out after 60 s idle, so an idle client holds no threads.
        ThreadPoolExecutor dispatchPool = new ThreadPoolExecutor(2, 2,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), Util.threadFactory("share retrofit dispatch", false));
        dispatchPool.allowCoreThreadTimeOut(true);
        Dispatcher dispatcher = new Dispatcher(dispatchPool);
        // With two threads at most two calls run anyway; this cap also keeps a single host to the
        // same two.
        dispatcher.setMaxRequestsPerHost(2);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS);

        builder.addInterceptor(new LoggingInterceptor());
        // Added after LoggingInterceptor, so the logged request still carries the unresolved URL.
        builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(HostSettings.resolve(chain.request().url())).build()));

        return builder.build();
    }

    public static ApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each call builds a new proxy over the shared Retrofit instance.
     */
    public <T> T createService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
