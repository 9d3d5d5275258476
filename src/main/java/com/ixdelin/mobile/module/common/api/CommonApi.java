/*
 * Wraps a Retrofit service built once from RetrofitClient's shared instance, so
 * RetrofitClient.init must have run before the first getInstance. Each public method enqueues a
 * call and routes the outcome through Forward, which turns each reply into either onSuccess with
 * the body or onError.
 */
package com.ixdelin.mobile.module.common.api;

import com.ixdelin.mobile.module.common.RetrofitClient;
import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.models.MaxResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The shared module's own server calls on RetrofitClient: file upload and the gift list.
 * Callbacks run on the main thread; a non-2xx reply or a missing body goes to onError.
 */
public class CommonApi {

    /**
     * Paths have no leading slash, so they are appended to the base URL, which RetrofitClient ends
     * with a slash.
     */
    interface Service {
        @POST("files")
        Call<ResponseBody> uploadFile(@Body RequestBody body);

        @GET("gifts")
        Call<MaxResponse<Gift>> getGifts();
    }

    public interface UploadCallback<T> {
        void onSuccess(T result);

        void onError(Throwable error);
    }

    private static CommonApi instance;

    private final Service service;

    private CommonApi() {
        service = RetrofitClient.getInstance().create(Service.class);
    }

    public static synchronized CommonApi getInstance() {
        if (instance == null) {
            instance = new CommonApi();
        }
        return instance;
    }

    /** Uploads raw bytes; the reply body is JSON whose "url" is the file's server path. */
    public void uploadFile(byte[] bytes, UploadCallback<ResponseBody> callback) {
        // The bytes are sent unchanged as a single octet-stream body, not as a multipart form.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
        service.uploadFile(body).enqueue(new Forward<ResponseBody>(callback));
    }

    public void getGifts(UploadCallback<MaxResponse<Gift>> callback) {
        service.getGifts().enqueue(new Forward<MaxResponse<Gift>>(callback));
    }

    private static class Forward<T> implements Callback<T> {
        private final UploadCallback<T> callback;

        Forward(UploadCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // A null callback makes the call fire-and-forget: replies and failures are both
            // dropped.
            if (callback == null) {
                return;
            }
            // Order matters: a non-2xx status is reported first, as an HttpException carrying the
            // response; only a 2xx reply with no body becomes the IOException.
            if (!response.isSuccessful()) {
                callback.onError(new HttpException(response));
            } else if (response.body() == null) {
                callback.onError(new IOException("Empty response body"));
            } else {
                callback.onSuccess(response.body());
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Network errors, timeouts, cancellation and body conversion failures all arrive here.
            if (callback != null) {
                callback.onError(t);
            }
        }
    }
}
