/*
 * Fetches the server's current date and time, saves it, then starts the next step chosen by a mode
 * number. Each public entry point passes a mode to executeGetDateTime: 1 runs the login, 2 runs
 * DBSynchro.executeControl, and 3 runs AskServerUpdate. Mode 0, used by execute, only saves the
 * time. A failure at any stage retries after two seconds, and all paths share one tries counter,
 * allowing three retries per instance.
 */
package com.pridara.pra_vender.API.Login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pridara.pra_vender.API.DatabaseSynchro.AskServerUpdate;
import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class ServerDateTime {

  /**
   * Returns the raw body, so the Retrofit instance below needs no converter.
   */
  public interface GetTimeInterface {
    @GET("/GetDatetimeServer")
    Call<ResponseBody> getServerDateTime();
  }


  /**
   * One counter for all four retry sites below.
   */
  int tries = 0;

  /**
   * Mode 1: once the time is saved, the activity is handed to LoginProccess.execute.
   */
  public void executeWithLogin(boolean isOnlyLogin, Activity activity)
  {
    Log.d(AppData.TAG_APP_NAME, "ServerDateTime executeWithLogin");
    executeGetDateTime(1, isOnlyLogin, activity, false);
  }

  public void executeWithSyncro(boolean botaoSair)
  {
    Log.d(AppData.TAG_APP_NAME, "ServerDateTime executeWithSyncro");
    executeGetDateTime(2,false, null, botaoSair);
  }

  public void executeWithAskSyncro(boolean executeSynchro)
  {
    Log.d(AppData.TAG_APP_NAME, "ServerDateTime executeWithAskSyncro");
    executeGetDateTime(3, executeSynchro, null, false);
  }

  public void execute()
  {
    executeGetDateTime(0, false, null, false);
  }

  /**
   * isOnlyExec is passed on only in mode 3, botaoSair only in mode 2, and activity only in mode 1.
   */
  public void executeGetDateTime(final int execLoginOrSynchro, final boolean isOnlyExec, final Activity activity, final boolean botaoSair) {
    try {
      OkHttpClient okHttpClient = new OkHttpClient
                                      .Builder()
                                      .connectionPool(new ConnectionPool(3, 60, TimeUnit.SECONDS))
                                      .retryOnConnectionFailure(true)
                                      .build();

      Retrofit retrofitgetServerDateTimeSingleton = new Retrofit
                                                        .Builder()
                                                        .baseUrl(AppData.getURL(""))
                                                        .client(okHttpClient)
                                                        .build();

      GetTimeInterface git = retrofitgetServerDateTimeSingleton.create(GetTimeInterface.class);

      Call<ResponseBody> call = git.getServerDateTime();

      call.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          Log.d(AppData.TAG_APP_NAME, "ServerDateTime onResponse");

          try {
            if (response != null && response.body() != null) {

              // The body is read as text and its double quotes removed before saving; string()
              // uses up the body, so it is read only once.
              UtilsDates.saveServerDateTime(response.body().string().replace("\"", ""));

              // An exception thrown while starting the chosen step is caught below and also
              // retries the whole time request.
              if (execLoginOrSynchro == 1)
              {
                LoginProccess execLoginProccess = new LoginProccess();
                execLoginProccess.execute(activity);
              }
              else
              if (execLoginOrSynchro == 2)
              {
                DBSynchro mDatabaseSynchro = new DBSynchro();
                mDatabaseSynchro.executeControl(botaoSair);
              }
              else
              if (execLoginOrSynchro == 3)
              {
                AskServerUpdate askServerUpdate = new AskServerUpdate();
                askServerUpdate.execute(isOnlyExec);
              }
            }
            else
            {
              // An empty body retries the request on the main thread after 2000 ms; tries values
              // 0, 1 and 2 pass, and 3 stops.
              if(tries++ < 3)
              {
                Log.d(AppData.TAG_APP_NAME, "GetTimeInterface: tries: " + tries);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    executeGetDateTime(execLoginOrSynchro, isOnlyExec, activity, botaoSair);
                  }
                }, 2000);  //2 Segundos
              }
            }
          }
          catch (Exception e)
          {
            if(tries++ < 3)
            {
              Log.d(AppData.TAG_APP_NAME, "GetTimeInterface: tries: " + tries);
              new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                  executeGetDateTime(execLoginOrSynchro, isOnlyExec, activity, botaoSair);
                }
              }, 2000);  //2 Segundos
            }

            // The exception is reported whether or not a retry was scheduled.
            UtilCore.crashlyticsLogException(e);
          }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          Log.d(AppData.TAG_APP_NAME, "executeGetDateTime fail: " + t.getMessage());

          if(tries++ < 3)
          {
            Log.d(AppData.TAG_APP_NAME, "GetTimeInterface: tries: " + tries);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                executeGetDateTime(execLoginOrSynchro, isOnlyExec, activity, botaoSair);
              }
            }, 2000);  //2 Segundos
          }
        }
      });
    }
    catch (Exception e) {
      Log.d(AppData.TAG_APP_NAME, "GetTimeInterface.executeGetDateTime: ");

      if(tries++ < 3)
      {
        Log.d(AppData.TAG_APP_NAME, "GetTimeInterface: tries: " + tries);
        // Setup failures retry by sleeping the calling thread for two seconds and calling again
        // directly, not through a Handler.
        SystemClock.sleep(2000);  //2 Segundos
        executeGetDateTime(execLoginOrSynchro, isOnlyExec, activity, botaoSair);
      }

      UtilCore.crashlyticsLogException(e);
    }
  }
}
