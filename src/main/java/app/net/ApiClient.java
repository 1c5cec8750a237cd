package app.net;

import b4.n_2;

import c4.i_2;

import app.converter.a_2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import k3.m_2;
import k3.w_2;

import net.bravotix.LoggingInterceptor;

/**
 * The shared instance is created lazily by the holder class on the first getInstance call. The
 * constructor is public, so separate instances can still be made.
 */
public class ApiClient {

    private static class SingletonHolder {
        private static final ApiClient INSTANCE = new ApiClient();
    }

    private n_2 retrofit;

    public ApiClient() {

        w_2 client = buildHttpClient();

        n_2.b_2 builder = new n_2.b_2()
                .c("http://www.api-base.example/")
                .b(a_2.d())
                .a(i_2.d())
                .g(client);

        retrofit = builder.e();
    }

    private w_2 buildHttpClient() {

        // With a core size of 0 and a 60 s keep-alive, idle dispatch threads exit, so an idle
        // client holds no threads.
        ThreadPoolExecutor dispatchPool = new ThreadPoolExecutor(0, 2,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), l3.c_2.x("share retrofit dispatch", false));
        m_2 dispatcher = new m_2(dispatchPool);
        dispatcher.k(2);

        w_2.b_2 builder = new w_2.b_2()
                .e(dispatcher)
                .d(20, TimeUnit.SECONDS)
                .g(40, TimeUnit.SECONDS)
                .i(40, TimeUnit.SECONDS);

        builder.a(new LoggingInterceptor());

        return builder.b();
    }

    public static ApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public <T> T createService(Class<T> serviceClass) {
        return retrofit.d(serviceClass);
    }
}
