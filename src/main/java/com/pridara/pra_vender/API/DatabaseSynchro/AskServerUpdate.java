/*
 * Asks the server whether the local database needs updating and, depending on the reply, starts a
 * database synchronization. execute posts the device id and the last synchronization time. The
 * reply sets the pending-update state, stores when to ask next, and may launch DBSynchro. Failures
 * are retried after a two-second delay, at most three times per instance across all paths.
 */
package com.pridara.pra_vender.API.DatabaseSynchro;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class AskServerUpdate {
  /**
   * Request body: the device id and the last synchronization time as yyyy-MM-dd HH:mm:ss text.
   */
  public class AskServerSend {
    @Expose
    @SerializedName("idd")
    public long idd;  // uId IdDevice

    @Expose
    @SerializedName("als")
    public String als;  // Last synchronization
  }

  public class AskServerReceive {
    @Expose
    @SerializedName("slu")
    public String slu; // Server last update

    @Expose
    @SerializedName("flag")
    public boolean flag;  // 1 Atualizar device , 0 Nao atualizar device

    @Expose
    @SerializedName("forceSynchro")
    public boolean forceSynchro;  // 1 Force synchro even if it is still not time for it, 0 do nothing
  }


  public interface  AskServerInterface {
    @Headers({"Content-Type: application/json;charset=UTF-8",
              "Content-Encoding: none",
              "Accept-Encoding: none"
            })
    @POST("/api/hasupdate")
    Call <AskServerReceive> getService(@Body AskServerSend body);
  }


  /**
   * The failure callback and the catch below both use it, so together they allow three retries per
   * instance.
   */
  int tries=0;

  /**
   * Stores the delay in minutes until the next ask and saves it with the preferences.
   */
  private void nextUpdateAsk(int minutes)
  {
    AppData.setNextUpdateAskMin(minutes);
    AppCore.SavePreferences();
  }

  public void execute(final boolean executeSynchro)
  {
    AskServerSend askServerSend = new AskServerSend();
    askServerSend.idd = AppData.getIdDevice();
    askServerSend.als = UtilsDates.convertDateToString(AppData.getDateSynchro(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    try {
      OkHttpClient okHttpClient = new OkHttpClient
                                      .Builder()
                                      .connectionPool(new ConnectionPool(3, 60, TimeUnit.SECONDS))
                                      .retryOnConnectionFailure(true)
                                      .build();

      Retrofit retrofit = new Retrofit
                                  .Builder()
                                  .baseUrl    (AppData.getURL(""))
                                  .client     (okHttpClient)
                                  .addConverterFactory(GsonConverterFactory.create())
                                  .build      ();

      AskServerInterface git = retrofit.create(AskServerInterface.class);
      Call<AskServerReceive> call = git.getService(askServerSend);

      call.enqueue(new Callback<AskServerReceive>() {
        @Override
        public void onResponse(Call<AskServerReceive> call, Response<AskServerReceive> response) {
          AskServerReceive model = response.body();
          if (model == null) {
            // When there is no parsed model but an error body exists, the next ask moves to 10
            // minutes; if neither body is present, nothing is stored or retried.
            ResponseBody body = response.errorBody();
            if(body!=null)
            {
              nextUpdateAsk(10);
            }
          } else {

            // A true flag marks the server as having a pending update, otherwise the device counts
            // as up to date; any parsed reply sets the next ask to 180 minutes.
            AppData.setHasUpdateOnServer     ((model.flag == true) ? AppData.UPDT.pendente: AppData.UPDT.atualizado);
            nextUpdateAsk                    (180);  // next ask in 180 minutes

            // forceSynchro wins over executeSynchro: it starts DBSynchro whatever executeSynchro
            // says, and DBSynchro runs at most once per reply.
            if(model.forceSynchro)
            {
              AppData.setForceSynchro        (2);
              new DBSynchro()   .execute();
            }
            else
            if(executeSynchro)
            {
               new DBSynchro()   .execute();
            }
        }
        }

        @Override
        public void onFailure(Call<AskServerReceive> call, Throwable t) {
          Log.d(AppData.TAG_APP_NAME, "askServer fail: " + t.getMessage());

          // Because of the post-increment, tries values 0, 1 and 2 schedule a new execute on the
          // main thread after 2000 ms, and 3 stops.
          if(tries++ < 3)
          {
            Log.d(AppData.TAG_APP_NAME, "GetTimeInterface: tries: " + tries);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                execute(executeSynchro);
              }
            }, 2000);  //2 Segundos
          }

        }
      });
    } catch (Exception e) {
      Log.d(AppData.TAG_APP_NAME, "AskServerUpdate.execute: ");


      UtilCore.crashlyticsLogException(e);

      // This retry sleeps the calling thread for two seconds and calls execute again directly,
      // unlike the posted retry in onFailure.
      if(tries++ < 3)
      {
        Log.d(AppData.TAG_APP_NAME, "GetTimeInterface: tries: " + tries);
        SystemClock.sleep(2000);  //2 Segundos
        execute(executeSynchro);
      }
    }
  }
}
