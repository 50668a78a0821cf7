/*
 * Logs the device in against the server. On success it stores the identifiers the server returns,
 * applies any SQL script sent back, and goes on to either a database synchronization or a supplier
 * download. execute checks the login status held in AppCore, builds the request from stored app
 * data and posts it asynchronously. The callback checks the session key echoed by the server
 * before using the reply. Each failure path records its own falha status and calls mensagemErro,
 * which calls execute again after two seconds, up to three times per instance.
 */
package com.pridara.pra_vender.API.Login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pridara.pra_vender.API.BrandsSynchro.BrandsDataSynchro;
import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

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

public class LoginProccess {
  /**
   * Login outcomes stored through AppCore: falha1 transport failure, falha2 empty reply, falha3
   * empty reply with an error body, falha4 session key mismatch, falha5 request setup error,
   * falha6 error building the payload, falha7 error running the returned script.
   */
  public enum Status {
    parado,
    ativo,
    sucesso,
    falha1,
    falha2,
    falha3,
    falha4,
    falha5,
    falha6,
    falha7
  }

  public class LoginSend {
    @SerializedName("email")
    @Expose
    public String email;

    @SerializedName("pn")
    @Expose
    public String packageName;

    @SerializedName("idd")
    @Expose
    public long id_device;

    @SerializedName("deviceKey")
    @Expose
    public long deviceKey;

    @SerializedName("ks")
    @Expose
    public String keySession;

    @SerializedName("tk")
    @Expose
    public String token;

    @SerializedName("st")
    @Expose
    public String state;

    @SerializedName("ls")
    @Expose
    public String last_synchro;

    @SerializedName("version")
    @Expose
    public String version;
  }

  public class LoginReceiver {
    @SerializedName("idd")
    @Expose
    public long idDevice;

    @SerializedName("deviceKey")
    @Expose
    public long deviceKey;

    @SerializedName("ids")
    @Expose
    public long idStore;

    @SerializedName("idu")
    @Expose
    public long idUser;

    @SerializedName("ks")
    @Expose
    public String keySession;

    @SerializedName("tkl")
    @Expose
    public String tokenLogin;

    @SerializedName("script")
    @Expose
    public String script;
  }

  public interface LoginInterface {
    @Headers({"Content-Type: application/json;charset=UTF-8",
              "Content-Encoding: none",
              "Accept-Encoding: none"
            })
    @POST("/api/loginD")
    Call <LoginReceiver> getService(@Body LoginSend loginSend);
  }

  /**
   * Counts failures of this instance and is not reset on success; every mensagemErro call uses up
   * one attempt.
   */
  int tries=0;

  public void execute(final Activity activity)
  {
    // A login already marked ativo makes this call do nothing; failed or finished states let
    // retries through.
    if(AppCore.getLoginProgress() != Status.ativo.ordinal())
    {
      LoginSend ls;
      Log.d(AppData.TAG_APP_NAME, "Iniciou pedido de login isOnlyLogin: " + AppCore.isLoginExecSynchro());
      try {
        // Set inside the try, so an exception while reading stored data still replaces ativo with
        // falha6 before the retry.
        AppCore.setLoginProgress(Status.ativo);

        ls = new LoginSend();
        ls.email = AppData.getUserEmail();
        ls.packageName = AppData.getContext().getPackageName();
        ls.id_device = AppData.getIdDevice();
        ls.deviceKey = AppData.getDeviceKey();
        // The key generated here is sent with the request and later checked by validatedKeySession
        // against the key in the reply.
        ls.keySession = AppCore.makeKeySession();
        ls.token = "0";
        ls.state = "SP";
        ls.version = AppData.getAppVersion() + "";
        ls.last_synchro = UtilsDates.convertDateToStringDefault(AppData.getDateSynchro());
      }
      catch (Exception e) {

        AppCore.setLoginProgress(Status.falha6);
        mensagemErro(activity);
        e.printStackTrace();

        // Without a payload there is nothing to send, so the network step is skipped.
        return;
      }

      try {
        OkHttpClient okHttpClient = new OkHttpClient
                                            .Builder()
                                            .connectionPool(new ConnectionPool(3, 60, TimeUnit.SECONDS))
                                            .retryOnConnectionFailure(true)
                                            .build();

        Retrofit retrofit = new Retrofit
                                    .Builder()
                                    .baseUrl(AppData.getURL(""))
                                    .client(okHttpClient)
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .build();

        LoginInterface git = retrofit.create(LoginInterface.class);
        Call<LoginReceiver> call = git.getService(ls);
        call.enqueue(new Callback<LoginReceiver>() {
          @Override
          public void onResponse(Call<LoginReceiver> call, Response<LoginReceiver> response) {
            LoginReceiver model = response.body();
            if (model == null) {

              // When an error body exists, falha3 overwrites falha2; both cases schedule a retry.
              AppCore.setLoginProgress(Status.falha2);

              ResponseBody body = response.errorBody();
              if(body!=null)
              {
                AppCore.setLoginProgress(Status.falha3);
                mensagemErro(activity);

                ApplicationPraVender.dismissProgressBar();
              }
              else
                mensagemErro(activity);

            } else {

              // A reply whose session key fails validation is rejected before any of its data is
              // stored.
              if (AppCore.validatedKeySession(model.keySession) == false)
              {
                AppCore.setLoginProgress(Status.falha4);
                mensagemErro(activity);

                ApplicationPraVender.dismissProgressBar();
              }
              else {
                // The identifiers and device key are saved before the script runs, so they stay
                // saved even when the script fails.
                AppData.setIdDevice(model.idDevice);
                AppData.setIdStore(model.idStore);
                AppData.setIdUser(model.idUser);

                AppData.setDeviceKey(model.deviceKey);
                AppCore.SavePreferences();

                boolean sucesso = true;
                try {
                  // Only a non-blank script runs, inside its own transaction; an exception rolls
                  // it back and turns the login into falha7.
                  if(model.script != null && !(model.script.trim().length()<=0))
                  {
                    AppCore.databaseBeginTransaction();
                    AppCore.database().execSQL(model.script);
                    AppCore.databaseCommit();
                  }
                }
                catch (Exception e)
                {
                  AppCore.databaseRollback();
                  UtilCore.crashlyticsLogException(e);
                  sucesso = false;
                }

                if(sucesso) {

                  AppCore.setLoginProgress(Status.sucesso);
                  Log.i(AppData.TAG_APP_NAME, "Login validado...(OK)");

                  // When AppCore asked for a synchronization after login, the flag is cleared
                  // first, and DBSynchro starts only if isTimeForUpdateAsk allows it.
                  if (AppCore.isLoginExecSynchro() == true) {

                    AppCore.setLoginExecSynchro(false);

                    if (AppData.isTimeForUpdateAsk()) {
                      Log.i(AppData.TAG_APP_NAME, "Login: Vai sincronizar o banco");
                      new DBSynchro().execute();
                    }
                  }
                  else {
                    // Otherwise the supplier check runs only when there is an activity and a
                    // positive device key; without both, the login ends here with sucesso.
                    if(activity != null && AppData.getDeviceKey() > 0) { // Login para pronto uso

                      Log.d(AppData.TAG_APP_NAME, "Login: mLoginProccess sucesso | getBornNow(): " + AppData.getBornNow() + " | getDeviceKey(): " + AppData.getDeviceKey());
                      checkBrands(activity);
                    }
                  }
                }
                else
                {
                  AppCore.setLoginProgress(Status.falha7);
                  mensagemErro(activity);

                  ApplicationPraVender.dismissProgressBar();
                }
              }
            }
          }

          @Override
          public void onFailure(Call<LoginReceiver> call, Throwable t) {
            Log.d(AppData.TAG_APP_NAME, "Login fail: ");
            t.printStackTrace();

            AppCore.setLoginProgress(Status.falha1);
            mensagemErro(activity);

            ApplicationPraVender.dismissProgressBar();
          }
        });
      } catch (Exception e) {
        Log.d(AppData.TAG_APP_NAME, "Login.execute: " + e.getMessage());

        AppCore.setLoginProgress(Status.falha5);
        mensagemErro(activity);

        ApplicationPraVender.dismissProgressBar();
      }
    }
  }

  /**
   * When testaTblBrands reports false, this starts BrandsDataSynchro with isMainCall true, which
   * later casts the activity to MainActivity, so the activity passed in must be one. When the
   * table test passes, nothing more happens here.
   */
  public void checkBrands(Activity activity)
  {
    if(AppCore.dal().testaTblBrands() == false)
    {
      Log.d(AppData.TAG_APP_NAME, "Login: mBrandsDataSynchro.execute()");
      BrandsDataSynchro mBrandsDataSynchro = new BrandsDataSynchro();
      mBrandsDataSynchro.execute(true, activity);
    }
  }

  /**
   * Logs the status and, while tries is under three, posts execute on the main thread after 2000
   * ms; since tries starts at 0, the fourth failure gets no retry.
   */
  public void mensagemErro(final Activity activity)
  {
    Log.d(AppData.TAG_APP_NAME, "Login: mLoginProccess falha: " + AppCore.getLoginProgress() + " tries: " + tries);

    if(tries++ < 3)
    {
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          execute(activity);
        }
      }, 2000);  //2 Segundos
    }
  }
}
