/*
 * Declares the single endpoint that fetches the server's date and time as an unparsed response
 * body.
 */
package com.pridara.pra_vender.API.Retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RetrofitService {

    @GET("/GetDatetimeServer")
    Call<ResponseBody> getServerDateTime();
}
