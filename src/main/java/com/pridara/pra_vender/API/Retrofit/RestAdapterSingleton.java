/*
 * Builds one shared Retrofit client over OkHttp and hands out its RetrofitService proxy. The
 * client points at the base address from AppData.getURL. getService only warns with a toast when
 * the device is offline. It still returns the same proxy, so callers see the request failure
 * themselves.
 */
package com.pridara.pra_vender.API.Retrofit;

import android.app.Activity;
import android.widget.Toast;

import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.UtilCore;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAdapterSingleton {

    /**
     * Static fields initialize in textual order, so this must stay above SERVICE_DEFAULT, which
     * calls create on it.
     */
    private static Retrofit mRestAdapterDefault = getInstanceDefault();

    /**
     * Keeps up to 3 idle connections alive for 60 seconds each and retries a request after a
     * connection failure.
     */
    public static Retrofit getInstanceDefault() {
        if (mRestAdapterDefault == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(3, 60, TimeUnit.SECONDS))
                    .retryOnConnectionFailure(true)
                    .build();

            mRestAdapterDefault = new Retrofit.Builder()
                    .baseUrl(AppData.getURL(""))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return mRestAdapterDefault;
    }

    public static RetrofitService getService(Activity context) {

        if (!UtilCore.isNetworkAvailable(context)){
            Toast.makeText(context, "Sem internet", Toast.LENGTH_LONG).show();
        }

        return SERVICE_DEFAULT;
    }

    public enum Type {
        Default,
        pendente,
        obrigatorio;
    }

    private static final RetrofitService SERVICE_DEFAULT =
            mRestAdapterDefault.create(RetrofitService.class);
}
