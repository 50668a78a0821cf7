/*
 * Downloads the supplier list from the server and stores it in the local database. execute builds
 * an HTTP client and posts to the brands endpoint asynchronously. In the callback it writes every
 * returned record into tbl_supplier inside one transaction, then runs Brands Get and Save in that
 * same transaction before committing. The static brandsProgress holds the outcome of the latest
 * run and blocks a second run while one is active, while the per-instance tries counter limits
 * retries. Each failure path sets its own falha status and calls mensagemErro, which calls execute
 * again after two seconds.
 */
package com.pridara.pra_vender.API.BrandsSynchro;

import android.app.Activity;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.MainActivity;
import com.pridara.pra_vender.procedures.Brands;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class BrandsDataSynchro {
  /**
   * Outcome codes written to brandsProgress: falha1 for a transport failure, falha2 for a reply
   * without a parsed body, falha3 for an error while writing the data, and falha4 for an exception
   * while setting up the request.
   */
  public enum Status {
    parado,
    ativo,
    sucesso,
    falha1,
    falha2,
    falha3,
    falha4
  }
  /**
   * Static, so every instance shares it; a run started by one instance blocks execute on any
   * other.
   */
  private static BrandsDataSynchro.Status brandsProgress = BrandsDataSynchro.Status.parado;
  /**
   * Counts failures of this instance across retries and is not reset on success, so mensagemErro
   * schedules at most three retries per instance.
   */
  int tries=0;

  /**
   * Puts the shared status back to parado, so execute can start again even when an earlier run
   * never reached its callback.
   */
  public void init()
  {
    BrandsDataSynchro.brandsProgress = BrandsDataSynchro.Status.parado;
  }

  public static BrandsDataSynchro.Status isRunning()
  {
    return BrandsDataSynchro.brandsProgress;
  }

  // Valor nulo vira NULL no SQL, os demais sao passados como texto
  private static void bindValue(SQLiteStatement stmt, int index, String value)
  {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  public void execute(final boolean isMainCall, final Activity activity)
  {
    // An active run makes this call return with no effect; any finished or failed status lets it
    // start, which is how retries from mensagemErro get through.
    if(BrandsDataSynchro.brandsProgress != BrandsDataSynchro.Status.ativo)
    {
      BrandsDataSynchro.brandsProgress = BrandsDataSynchro.Status.ativo;

      try {
        // A new client is built for each run; it keeps up to three idle connections for 60 seconds
        // and retries on connection failure.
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

        CommInterface git = retrofit.create(CommInterface.class);
        Call<DataToReceive> call = git.getService();
        // enqueue returns at once and the result is handled in the callbacks, so brandsProgress
        // stays ativo until one of them runs.
        call.enqueue(new Callback<DataToReceive>() {
          @Override
          public void onResponse(Call<DataToReceive> call, Response<DataToReceive> response) {
            DataToReceive model = response.body();

            // A null body covers an HTTP error status or an empty reply; the status becomes falha2
            // and a retry is scheduled.
            if (model == null) {
              brandsProgress = BrandsDataSynchro.Status.falha2;
              mensagemErro(isMainCall, activity);
              response.errorBody(); //Do nothing
            } else {

              // All inserts and the Brands update share one transaction, so an exception anywhere
              // in them rolls back every row written in this run.
              AppCore.databaseBeginTransaction();
              try {
                SQLiteStatement stmt;

                for (DataToReceive.Record r : model.brands.records) {
                  // With INSERT OR REPLACE, a row that conflicts with an existing key replaces it
                  // instead of failing, so repeated runs overwrite older data.
                  stmt = AppCore.database().compileStatement(
                          "INSERT OR REPLACE INTO tbl_supplier VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"
                                                          );
                  // Column 1 gets the record key and columns 2 to 7 get fields 0 to 5 as text.
                  // Columns 8 and 9 get fields 6 and 7 converted to SQL datetime text, and a null
                  // field is bound as SQL NULL. A record with fewer than eight fields makes
                  // getField throw, which leads to the catch below and falha3.
                  bindValue(stmt, 1, r.getKeyRecord());
                  bindValue(stmt, 2, r.getField(0));
                  bindValue(stmt, 3, r.getField(1));
                  bindValue(stmt, 4, r.getField(2));
                  bindValue(stmt, 5, r.getField(3));
                  bindValue(stmt, 6, r.getField(4));
                  bindValue(stmt, 7, r.getField(5));
                  bindValue(stmt, 8, r.getField(6) == null ? null : UtilsDates.toSQLDateTime(r.getField(6)));
                  bindValue(stmt, 9, r.getField(7) == null ? null : UtilsDates.toSQLDateTime(r.getField(7)));
                  stmt.execute();
                  // Clears the bound values so nothing from this record carries over.
                  stmt.clearBindings();
                }

                Brands b = new Brands();
                b.Get();
                b.Save();

                AppCore.databaseCommit();
                brandsProgress = BrandsDataSynchro.Status.sucesso;

                // When isMainCall is true the activity must be a MainActivity, because it is cast
                // here to move to the next screen.
                if(isMainCall)
                {
                  MainActivity mainActivity = (MainActivity) activity;
                  mainActivity.nextScreen();
                }
              }
              catch (Exception e)
              {
                Log.d(AppData.TAG_APP_NAME, "(3) BrandsDataSynchro: " + e.getMessage());
                AppCore.databaseRollback();

                brandsProgress = BrandsDataSynchro.Status.falha3;
                mensagemErro(isMainCall, activity);
              }
            }

            // Runs after both branches of the body check, so the progress bar is dismissed on
            // success and on the falha2 and falha3 paths.
            ApplicationPraVender.dismissProgressBar();
          }

          @Override
          public void onFailure(Call<DataToReceive> call, Throwable t) {

            Log.d(AppData.TAG_APP_NAME, "(1) BrandsDataSynchro.execute: " + t.getMessage());
            ApplicationPraVender.dismissProgressBar();
            brandsProgress = BrandsDataSynchro.Status.falha1;
            mensagemErro(isMainCall, activity);
          }
        });
    } catch (Exception e) {
        // Reached only when building the client or the call throws before the request is queued.
        Log.d(AppData.TAG_APP_NAME, "(2) BrandsDataSynchro.execute: " + e.getMessage());
        ApplicationPraVender.dismissProgressBar();

        brandsProgress = Status.falha4;
        mensagemErro(isMainCall, activity);
      }
    }
  }

  /**
   * A POST with no request body; Gson parses the reply into DataToReceive.
   */
  public interface CommInterface {
    @Headers({"Content-Type: application/json;charset=UTF-8",
              "Content-Encoding: none",
              "Accept-Encoding: none"
             })
    @POST("/api/server/getBrands")
    Call<DataToReceive> getService();

  }

  /**
   * Gson target for the reply, with the short JSON keys mapped to these fields; execute writes
   * only brands to the database.
   */
  public class DataToReceive {

    @SerializedName("k")
    @Expose
    public String token;

    @SerializedName("brands")
    @Expose
    Table brands = new Table();

    @SerializedName("brandsUser")
    @Expose
    Table brandsUser = new Table();  //NAO IMPLEMENTADO!!!!!!!!!

    public class Table {

      @SerializedName("c")
      @Expose
      public int count;                     //Contador uso interno

      @SerializedName("n")
      @Expose
      public String tableName;                 //Nome da tabela

      @SerializedName("t")
      @Expose
      public int tableNumber;               //Tabela

      /**
       * Each record becomes one tbl_supplier row.
       */
      @SerializedName("r")
      @Expose
      public List<Record> records = new ArrayList<>();   //Registros

    }

    public class Record {

      @SerializedName("k")
      @Expose
      private String keyRecord;           //Chave do Registro

      @SerializedName("f")
      @Expose
      private List<String> fields = new ArrayList<>();

      public void setKeyRecord(String keyRecord) {
        this.keyRecord = keyRecord;
      }

      public String getKeyRecord() {
        return keyRecord;
      }

      public void setField(String field) {
        this.fields.add(field);
      }

      public List<String> getFields() {
        return fields;
      }

      /**
       * Throws IndexOutOfBoundsException when position is outside the list.
       */
      public String getField(int position) {
        return fields.get(position);
      }

    }
  }


  /**
   * Logs the current status and, while tries is below three, posts execute on the main thread
   * after 2000 ms. Because of the post-increment, tries values 0, 1 and 2 pass and 3 fails, giving
   * three retries.
   */
  public void mensagemErro(final boolean isMainCall, final Activity activity)
  {
    Log.d(AppData.TAG_APP_NAME, "Login: mBrandsDataSynchro falha: " + BrandsDataSynchro.brandsProgress + " tries: " + tries);

    if(tries++ < 3)
    {
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          execute(isMainCall, activity);
        }
      }, 2000);  //2 Segundos
    }
  }
}
