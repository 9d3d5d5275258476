package com.ixdelin.mobile.module.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.utils.UserSession;
import com.ixdelin.mobile.module.live.R;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The shared module's one Retrofit (Gson) on one OkHttp client. The base URL is the
 * server_base_url setting, every request carries the signed-in user's session token, and
 * callbacks are delivered on the main thread.
 */
public class RetrofitClient {

    /**
     * Static so the interceptor always reads the context from the latest init; it holds the
     * application context so no activity is kept alive.
     */
    private static Context appContext;
    private static RetrofitClient instance;

    private final OkHttpClient client;
    private final Retrofit retrofit;
    /** Screens that asked to keep the pooled connections open (keepConnection). */
    private int keepCount;

    private RetrofitClient(Context context) {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // Read on every request so signing in or out takes effect at once.
                        String token = UserSession.getInstance().getSessionToken(appContext);
                        // With no token (null or empty) the request goes out without the
                        // X-Session-Token header.
                        if (!TextUtils.isEmpty(token)) {
                            request = request.newBuilder().header("X-Session-Token", token).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();
        // Retrofit rejects a base URL not ending in "/", and relative paths such as "files"
        // resolve under it.
        retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.server_base_url) + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Every callback is posted to the main looper, so callers may touch views
                        // in onResponse and onFailure.
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .build();
    }

    /**
     * Called by the Application before any screen; later calls only replace the context.
     */
    public static synchronized void init(Context context) {
        // Falls back to the given context when it has no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Only the first call builds the client, so the base URL and timeouts are fixed from then
        // on.
        if (instance == null) {
            instance = new RetrofitClient(appContext);
        }
    }

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            // Fails at once rather than handing out a client that was never set up.
            throw new IllegalStateException("RetrofitClient.init(Context) has not been called");
        }
        return instance;
    }

    /** The application context given to init. */
    public static Context getContext() {
        return appContext;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * A screen that talks to the server over a long time (a live room) keeps the pooled
     * connections: releaseConnection from other screens leaves them open until every keeper has
     * released.
     */
    public synchronized void keepConnection() {
        keepCount++;
    }

    /** Drops one keeper; when none is left the idle pooled connections are closed now. */
    public synchronized void releaseConnection() {
        // The guard keeps the count at zero when releases outnumber keeps.
        if (keepCount > 0) {
            keepCount--;
        }
        // evictAll closes only idle connections; connections carrying a call stay open until it
        // ends.
        if (keepCount == 0) {
            client.connectionPool().evictAll();
        }
    }

    /**
     * Closes the idle pooled connections, for a screen that is going away. Calls still queued or
     * running are left to finish: the client is shared, so they may be other screens' requests.
     * While a screen keeps the connections (a live room is open) they are left open.
     */
    public synchronized void release() {
        // Same rule as releaseConnection, but it never changes the keeper count.
        if (keepCount == 0) {
            client.connectionPool().evictAll();
        }
    }
}
