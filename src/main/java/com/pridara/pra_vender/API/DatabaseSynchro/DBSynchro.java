/*
 * Collects locally changed rows from a fixed list of SQLite tables into one JSON package and posts
 * it to the server's /api/synchro endpoint through Retrofit. It then applies the server's reply to
 * the local database. The reply is handled on a background thread: it checks device and session,
 * runs optional SQL scripts, upserts every returned row, and applies deletions inside one
 * transaction that is committed or rolled back according to messageCode. The shared AppData
 * running flag stops overlapping runs. A static retry counter allows up to three re-posts, and
 * nextSynchro ends each run by scheduling the next one.
 */
package com.pridara.pra_vender.API.DatabaseSynchro;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pridara.pra_vender.API.Login.LoginProccess;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.dal.updateDatabaseVersion;
import com.pridara.pra_vender.database.models.Product;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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

/**
 * One instance builds synchroPkg in executeControl, and the callback closes over that state, so
 * each run should use its own instance or call executeControl only after the previous run has
 * released the running flag.
 */
public class DBSynchro {

    /**
     * Static, so the retry count is shared by every DBSynchro instance; both callbacks increment
     * it and reset it to 0 once a run succeeds or gives up.
     */
    static int tries = 0;

    public SynchroModel synchroPkg = null;

    public DBSynchro() {
    }

    /**
     * Appends one SynchroTable per listed table that has recent rows, in this order; all calls
     * share one try, so an exception thrown outside synchoTable_Generic's inner catch (for example
     * by the query) skips every table after it.
     */
    private void jsonTables() {
    try {

    // The second argument becomes the table's "id" in the package; several of these numbers are
    // also the codes DeleteData maps to the same table, such as 42 for tbl_brands.
    SynchroTable table = synchoTable_Generic("tbl_brands", 42);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

        table = synchoTable_Generic("tbl_contacts", 43);
        if(table != null) {
            synchroPkg.tables.add(table);
            }

    table = synchoTable_Generic("tbl_user", 31);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_inventory", 26);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_sell", 41);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_sell_productPrice", 49);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_delivery", 45);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_sell_payment", 46);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_order", 58);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_order_productCode", 59);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

    table = synchoTable_Generic("tbl_receiveProduct", 62);
    if(table != null) {
    synchroPkg.tables.add(table);
    }

        table = synchoTable_Generic("tbl_orderPayment", 63);
        if(table != null) {
            synchroPkg.tables.add(table);
            }

        table = synchoTable_Generic("tbl_userControl", 68);
        if(table != null) {
            synchroPkg.tables.add(table);
            }
    // delete no final
        table = synchoTable_Generic("tbl_delete", 65);
        if(table != null) {
            synchroPkg.tables.add(table);
            }

    } catch (Exception ex) {
    Log.i(AppData.TAG_APP_NAME, "jsonBrands exception: " + ex.getMessage());
    }

    }

        /**
         * Wraps a name in double quotes and doubles any quote inside it, so my"tbl becomes
         * "my""tbl", letting a server-supplied table name be used as a single SQL identifier.
         */
        private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
        }

        /**
         * Returns null when no row qualifies, so the caller leaves the table out. Otherwise every
         * row's first column goes into key and the remaining columns, in cursor order, go into
         * columns as strings.
         */
        private SynchroTable synchoTable_Generic(String table_Name, int table_number) {
        SynchroTable tableTemp = new SynchroTable();
        ArrayList<SynchroRow> RowsTemp = new ArrayList<>();

        // Selects rows whose updated_at string compares at or after the value lastSynchrWhithDelay
        // returns for -10, so the text formats of both must sort alike.
        Cursor c = AppCore.database().rawQuery("SELECT * FROM " + table_Name + " WHERE updated_at >= '" + UtilsDates.lastSynchrWhithDelay(-10) + "'", null);

        try {

        // The early return still passes through the finally block, so the cursor is closed on this
        // path too.
        if (c.getCount() <= 0) {
        return null;
        } else {
        c.moveToFirst();
        try {

        tableTemp.number = "" + table_number;
        tableTemp.name = table_Name;
        for (int j = 0; j < c.getCount(); j++) {

        SynchroRow row = new SynchroRow();
        row.key = c.getString(0);

        for (int i = 1; i < c.getColumnCount(); i++) {
        row.columns.add(c.getString(i));
        }
        tableTemp.rows.add(row);
        c.moveToNext();

        }

        } catch (Exception ex) {
        Log.i(AppData.TAG_APP_NAME, "synchroTable exception: " + ex.getMessage());
        }
        }

        return tableTemp;
        } finally {
        if (c != null) {
        c.close();
        }
        }

        }

        /**
         * Has no Gson annotations, so it maps to and from JSON by its field names, table and id;
         * DeleteData uses table to choose the target.
         */
        public class SynchroDelete {
        public int table;
        public String id;
        }

        /**
         * On the way back the key and each column are bound in order into an INSERT OR REPLACE
         * with no column list, so their count and order must match the local table's columns.
         */
        public class SynchroRow {

        @Expose
        @SerializedName("k")
        public String key;


        @Expose
        @SerializedName("f")
        public List<String> columns = new ArrayList<String>();

        }


        /**
         * Serves both directions: on receipt, script runs before rows are inserted, and rowsNumber
         * is only logged.
         */
        public class SynchroTable {

        @Expose
        @SerializedName("id")
        public String number;

        @Expose
        @SerializedName("c")
        public String rowsNumber;

        @Expose
        @SerializedName("n")
        public String name;

        @Expose
        @SerializedName("r")
        public List<SynchroRow> rows = new ArrayList<SynchroRow>();

        @Expose
        @SerializedName("script")
        public String script;

        }

        /**
         * Used both as the request body and as the parsed response; the reply's id_device and
         * keySession are checked before anything is written, and its lastSynchro becomes the next
         * sync date.
         */
        public class SynchroModel {

        @Expose
        @SerializedName("idd")
        public long id_device;

        @Expose
        @SerializedName("ks")
        public String keySession;

        @Expose
        @SerializedName("deviceKey")
        public long deviceKey = 0;

        @Expose
        @SerializedName("lastSynchro")
        public String lastSynchro;

        @Expose
        @SerializedName("messageCode")
        public int messageCode;

        @Expose
        @SerializedName("tabs")
        public List<SynchroTable> tables = new ArrayList<SynchroTable>();

        @Expose
        @SerializedName("forceSynchro")
        public Boolean forceSynchro;

        @Expose
        @SerializedName("analitics")
        public String analitics;

        @Expose
        @SerializedName("delete")
        public List<SynchroDelete> delete = new ArrayList<SynchroDelete>();

        @Expose
        @SerializedName("script")
        public String script;
        }

        public interface SynchroInterface {

        /**
         * Retrofit POSTs the model as JSON to the path below on the base URL from
         * AppData.getURL("").
         */
        @Headers({"Content-Type: application/json;charset=UTF-8", "Content-Encoding: none", "Accept-Encoding: none"})
        @POST("/api/synchro")
        Call<SynchroModel> getService(@Body SynchroModel body);

        }


        /**
         * Ends a run: stores the next-check interval in minutes, marks a server update as pending
         * when noProblem is false, clears the running flag, saves preferences, and closes the
         * progress bar.
         */
        private void nextSynchro(int newIntevalMinNextSync, boolean noProblem) {
        AppData.setNextUpdateAskMin(newIntevalMinNextSync);

        if (noProblem == false) {
        AppData.setHasUpdateOnServer(AppData.UPDT.pendente);
        }

        AppData.setSynchroRunning(false);
        AppCore.SavePreferences();

        ApplicationPraVender.dismissProgressBar();
        }

        public void execute() {
        executeControl(false);
        }

        /**
         * botaoSair chooses whether the progress button stays visible during the run; it is passed
         * unchanged to every retry.
         */
        public void executeControl(final boolean botaoSair) {

        // Without a successful login no sync starts here; the method sets loginExecSynchro, resets
        // the next-update ask to 0, and starts the login process.
        if (AppCore.getLoginProgress() != LoginProccess.Status.sucesso.ordinal()) {
        //Vamos executar o sincronismo A PQ NAO FIZEMOS LOGIN, SE OK
        AppData.setNextUpdateAsk(0);
        ApplicationPraVender.showProgressBar("Atualizando", "Aguarde, atualizando catálogos");
        ApplicationPraVender.fakeProgressInit(0, 15, 1);
        AppCore.setLoginExecSynchro(true);
        LoginProccess login = new LoginProccess();
        login.execute(null);
        } else {

        if (!botaoSair) {
        ApplicationPraVender.dismissProgressButton();
        }

        // Uses the shared flag to stop a second run while a post or its database thread is still
        // active.
        if (AppData.getIsSynchroRunning()) {
        Log.d(AppData.TAG_APP_NAME, "DBSynchro tentou executar, mas já está ativo.");
        return;
        }
        Log.i(AppData.TAG_APP_NAME, "DBSynchro iniciou");

        // Set before any network work; every exit path below clears it through nextSynchro or a
        // direct call.
        AppData.setSynchroRunning(true);

        Product.verificaIntegridadeProdutos();

        ApplicationPraVender.showProgressBar("Atualizando...", "por favor - aguarde");

        if (botaoSair) {
        ApplicationPraVender.showProgressButton();
        }

        synchroPkg = new SynchroModel();
        synchroPkg.id_device = AppData.getIdDevice();
        synchroPkg.keySession = AppCore.makeKeySession();
        synchroPkg.deviceKey = AppData.getDeviceKey();
        synchroPkg.forceSynchro = AppData.getForceSynchro();
        // Formats lastSynchro as, for example, 2000-01-31 13:05:00, a 24-hour timestamp.
        SimpleDateFormat sdfDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        synchroPkg.lastSynchro = UtilsDates.convertDateToString(AppData.getDateSynchro(), sdfDt);
        jsonTables();

        try {
        // Read timeout of 180 seconds, a pool of at most 3 idle connections kept 180 seconds, and
        // OkHttp's retry on connection failure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .readTimeout(180, TimeUnit.SECONDS)
        .connectionPool(new ConnectionPool(3, 180, TimeUnit.SECONDS))
        .retryOnConnectionFailure(true).build();

        ApplicationPraVender.fakeProgressInit(0, 100, 2);
        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(AppData.getURL(""))
        .addConverterFactory(GsonConverterFactory.create()).build();

        SynchroInterface git = retrofit.create(SynchroInterface.class);
        Call<SynchroModel> call = git.getService(synchroPkg);
        // enqueue returns at once; the reply arrives later in onResponse or onFailure, and the try
        // below catches only errors raised while setting up the call.
        call.enqueue(new Callback<SynchroModel>() {

        @Override
        public void onResponse(Call<SynchroModel> call, Response<SynchroModel> response) {
        // BloqueiaDBSyncro acts as a one-shot block: a missing value is stored as "false", and
        // "true" is reset to "false" while this reply is dropped.
        String v = AppCore.dal().GetDBInfo("BloqueiaDBSyncro");

        if (v == null) {
        v = "false";
        AppCore.dal().SetDBInfo("BloqueiaDBSyncro", v);
        }
        if (v.equals("true")) {
        AppCore.dal().SetDBInfo("BloqueiaDBSyncro", "false");
        Log.d(AppData.TAG_APP_NAME, "BloqueiaDBSyncro bloqueou execução");
        AppData.setSynchroRunning(false);
        return;
        }

        final SynchroModel model = response.body();
        // A null body covers any non-2xx reply or one that parsed to null; up to three re-posts
        // happen before the run gives up with interval 0 and a pending-update mark.
        if (model == null) {
        //Deu algum problema de comunicação com o servidor
        if (tries < 3) {
        Log.i(AppData.TAG_APP_NAME, "Deu erro no sincronismo, vai tentar novamente(2): " + tries);
        AppData.setSynchroRunning(false);
        tries++;
        // executeControl sets the running flag again, so after a retry tries is above 0 and the
        // check below leaves the flag set.
        executeControl(botaoSair);
        } else {
        tries = 0;
        nextSynchro(0, false);
        }
        ResponseBody rp = response.errorBody();
        if (rp != null) {
        try {
        Log.i(AppData.TAG_APP_NAME, "synchroTable DEU ERRO no servidor..." + rp.string());
        } catch (Exception e) {
        Log.i(AppData.TAG_APP_NAME, "synchroTable DEU ERRO no servidor..(DESCONHECIDO)");
        }
        }
        // A retry started above (tries > 0) keeps its running flag.
        if (tries == 0)
        AppData.setSynchroRunning(false);
        return;
        }

        // The database work runs off the callback thread; if it throws, the catch rolls back and
        // schedules a retry in 10 minutes.
        Thread thread = new Thread() {
        @Override
        public void run() {
        super.run();

        Log.i(AppData.TAG_APP_NAME, "synchroTable atualizando o banco...");
        SynchroTable table = null;
        String sqlTable = "";
        Iterator<SynchroRow> rows = null;

        try {

        Log.d(AppData.TAG_APP_NAME, "model.id_device: " + model.id_device + "| getIdDevice(): " + AppData.getIdDevice());

        // A reply for another device or with a session key that fails validation throws before any
        // data is written.
        if (model.id_device != AppData.getIdDevice()) {
        throw new Exception("DBSynchro id_device diferente: model.id_device: " + model.id_device + "| getIdDevice(): " + AppData.getIdDevice());
        }

        if (!AppCore.validatedKeySession(model.keySession)) {
        throw new Exception("DBSynchro keySession igual a null: " + model.keySession);
        } else {

        ////////Executa Script/////////
        AppCore.database().beginTransactionNonExclusive();
        // A failing global script is only logged; the transaction is still marked successful and
        // ended, so the table writes below start a separate transaction.
        try {
        if (model.script != null) {
        if (model.script.trim().length() > 0) {
        AppCore.database().execSQL(model.script);
        }
        }
        } catch (Exception ex) {
        Log.d(AppData.TAG_APP_NAME, "Executa Script Erro.");
        ex.printStackTrace();
        }

        AppCore.database().setTransactionSuccessful();
        AppCore.database().endTransaction();

        Log.d(AppData.TAG_APP_NAME, "model.keySession == true");
        if (model.analitics != null) {
        Log.d(AppData.TAG_APP_NAME, "model.analitics: " + model.analitics);
        AppCore.dal().SetDBInfo("analytics_state", model.analitics);
        }

        // Foreign keys are disabled so rows can be replaced in whatever order the server sends
        // tables; they are enabled again after the try/catch on both the success and the error
        // path.
        AppCore.setForeignKeyConstraintsEnabled(false);
        AppCore.database().beginTransactionNonExclusive();
        Iterator<SynchroTable> tables = model.tables.iterator();
        int tablesNum = 1;
        int tablesSize = model.tables.size();
        // Guards the percentage below against division by zero when the reply has no tables.
        if (tablesSize <= 0) {
        tablesSize = 1;
        }

        ApplicationPraVender.fakeProgressPause();
        ApplicationPraVender.setProgressBarMessage("Processando...", "por favor - aguarde");
        while (tables.hasNext()) {
        table = tables.next();

        Log.i(AppData.TAG_APP_NAME, "synchroTable tabs (" + tablesNum + " : " + table.rowsNumber + ") [" + table.name + "]");

        {
        // Spreads table processing over 0 to 80 percent; with 4 tables the bar reaches 20, 40, 60,
        // then 80, and the later step plays 80 to 100.
        int percentNow = tablesNum * 80 / tablesSize;

        tablesNum++;

        ApplicationPraVender.setProgressBarLevel(percentNow);

        {
        // Errors in a table's own script are logged and its rows are still inserted.
        try {
        if (table.script != null) {
        if (table.script.trim().length() > 0) {
        AppCore.database().execSQL(table.script);
        }
        }
        } catch (Exception ex) {
        Log.i(AppData.TAG_APP_NAME, ex.getMessage());
        }


        rows = table.rows.iterator();
        while (rows.hasNext()) {

        SynchroRow row = rows.next();
        // sqlTable keeps a text picture of the current row only for the error log; key 7 with
        // columns "a" and null yields 7,"a",null.
        sqlTable = row.key;
        List<String> values = new ArrayList<String>();
        values.add(row.key);
        // One placeholder for the key plus one per column; a row with two columns gets ?,?,?.
        StringBuilder placeholders = new StringBuilder("?");

        Iterator<String> cols = row.columns.iterator();
        while (cols.hasNext()) {
        String c = cols.next();
        if (c == null) {
        sqlTable += ",null";
        } else {
        sqlTable += (",\"" + c + "\"");
        }
        placeholders.append(",?");
        values.add(c);
        }
        SQLiteStatement stmt = AppCore.database().compileStatement("INSERT OR REPLACE INTO " + quoteIdentifier(table.name) + " VALUES(" + placeholders + ")");
        // SQLite bind indexes start at 1, hence b + 1; a null value is bound as SQL NULL rather
        // than as text.
        for (int b = 0; b < values.size(); b++) {
        String value = values.get(b);
        if (value == null) {
        stmt.bindNull(b + 1);
        } else {
        stmt.bindString(b + 1, value);
        }
        }
        stmt.execute();
        stmt.clearBindings();
        stmt.close();
        }
        }
        }
        }

        Log.d(AppData.TAG_APP_NAME, "model.messageCode = " + model.messageCode);

        // Only messageCode 0 commits the upserts and applies deletions; any other code rolls back
        // and retries in 10 minutes.
        if (model.messageCode == 0) {
        ApplicationPraVender.fakeProgressPlay(80, 100, 1);
        //Atualiza no cliente as marcas selecionadas com a data do servidor
        AppCore.database().execSQL("UPDATE tbl_brands SET synchro_at = " + UtilsDates.sqlServerDateTime()
        + ", updated_at = " + UtilsDates.sqlServerDateTime()
        + "  WHERE selected = 'True'");

        //Logica para o delete de dados
        Log.d(AppData.TAG_APP_NAME, "model.delete.size() = " + model.delete.size());
        // Each SynchroDelete removes one row by id through DeleteData; codes without a case there
        // are skipped.
        if (model.delete.size() > 0) {
        Iterator<SynchroDelete> rowsdel = model.delete.iterator();
        while (rowsdel.hasNext()) {
        DeleteData(rowsdel.next());
        }
        }

        // Empties tbl_delete, whose rows were sent in the request as the last table.
        AppCore.database().execSQL("DELETE FROM tbl_delete");

        // Commits the table writes, the brand timestamps, and the deletions together before the
        // follow-up steps below.
        AppCore.databaseCommit();

        AppData.setHasUpdateOnServer(AppData.UPDT.atualizado);

        AppCore.dal().createSearchProductTable();

        updateDatabaseVersion.verificaIdStore();

        // The server's lastSynchro becomes the new sync date, and the next check is set for 120
        // minutes.
        AppData.setDateSynchro(model.lastSynchro);
        AppData.onlySetForceSynchro(false);
        Log.d(AppData.TAG_APP_NAME, "model.lastSynchro = " + model.lastSynchro);
        nextSynchro(120, true);
        } else {
        AppCore.databaseRollback();
        nextSynchro(10, false);
        }

        // The force flag is cleared once the server echoes it back as true.
        if (model.forceSynchro == true) {
        //zeramos pois já foi utilizado
        AppData.onlySetForceSynchro(false);
        Log.d(AppData.TAG_APP_NAME, "model.forceSynchro = true");
        }
        tries = 0;

        }
        } catch (Exception ex) {
            // The log step has its own catch so that a failure while building the message still
            // lets the original exception be reported and rolled back.
            try {
                Log.d(AppData.TAG_APP_NAME,"Erro ao gravar tabelas do servidor: "+ sqlTable + " - rows "+rows.toString()+" - tables "+table.toString());
            }catch(Exception e){
                UtilCore.crashlyticsLogException(e);
            }
        UtilCore.crashlyticsLogException(ex);
        AppCore.databaseRollback();
        nextSynchro(10, false);
        }
        AppCore.setForeignKeyConstraintsEnabled(true);
        AppData.setSynchroRunning(false);
        }
        };

        Log.i(AppData.TAG_APP_NAME, "DBSynchro - thread.setPriority");
        // The thread gets the highest priority before start.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        }

        // Called on transport errors with no HTTP reply; the running flag is cleared first so the
        // retry through executeControl is not rejected as already running.
        @Override
        public void onFailure(Call<SynchroModel> call, Throwable t) {
        Log.i(AppData.TAG_APP_NAME, "QUEBROU: " + t.getMessage());
        AppData.setSynchroRunning(false);
        if (tries < 3) {
        Log.i(AppData.TAG_APP_NAME, "Deu erro no sincronismo, vai tentar novamente: " + tries);
        tries++;
        executeControl(botaoSair);
        } else {
        nextSynchro(0, false);
        tries = 0;
        }
        }

        // Maps a numeric table code to a DELETE by primary key with the id bound as a parameter;
        // the codes shown match numbers used in jsonTables where they overlap, such as 41 for the
        // sell table.
        void DeleteData(SynchroDelete data) {
        Object[] args = new Object[]{data.id};
        switch (data.table) {
        case 0:
        AppCore.database().execSQL("DELETE FROM Tbl_product WHERE id_product = ?", args);
        break;

        case 1:
        AppCore.database().execSQL("DELETE FROM Tbl_productCode WHERE  id_productCode = ?", args);
        break;

        case 4:
        AppCore.database().execSQL("DELETE FROM Tbl_pdtDescription WHERE  id_pdtDescription = ?", args);
        break;

        case 7:
        AppCore.database().execSQL("DELETE FROM Tbl_sale_productCode WHERE  id_sale_productCode = ?", args);
        break;

        case 8:
        AppCore.database().execSQL("DELETE FROM Tbl_campaign_state WHERE  id_campaign_state = ?", args);
        break;

        case 9:
        AppCore.database().execSQL("DELETE FROM Tbl_productCode_sale_magazinePage  WHERE id_productCode_sale_magazinePage = ?", args);
        break;

        case 10:
        AppCore.database().execSQL("DELETE FROM Tbl_magazine  WHERE id_magazine = ?", args);
        break;

        case 12:
        AppCore.database().execSQL("DELETE FROM Tbl_campaign  WHERE id_campaign = ?", args);
        break;

        case 16:
        AppCore.database().execSQL("DELETE FROM Tbl_serverImg  WHERE id_serverImg = ?", args);
        break;

        case 17:
        AppCore.database().execSQL("DELETE FROM Tbl_magazineImg  WHERE id_magazineImg = ?", args);
        break;

        case 18:
        AppCore.database().execSQL("DELETE FROM Tbl_MagazinePage  WHERE id_MagazinePage = ?", args);
        break;

        case 19:
        AppCore.database().execSQL("DELETE FROM Tbl_productPrice  WHERE id_productPrice = ?", args);
        break;

        case 20:
        AppCore.database().execSQL("DELETE FROM Tbl_productImg  WHERE id_productImg = ?", args);
        break;

        case 23:
        AppCore.database().execSQL("DELETE FROM Tbl_store  WHERE id_store = ?", args);
        break;

        case 26:
        AppCore.database().execSQL("DELETE FROM tbl_inventory  WHERE id_inventory = ?", args);
        break;

        case 30:
        AppCore.database().execSQL("DELETE FROM Tbl_supplier  WHERE id_supplier = ?", args);
        break;

        case 31:
        AppCore.database().execSQL("DELETE FROM Tbl_user  WHERE id_user = ?", args);
        break;

        case 32:
        AppCore.database().execSQL("DELETE FROM Tbl_customerAccount  WHERE id_customerAccount = ?", args);
        break;

        case 33:
        AppCore.database().execSQL("DELETE FROM Tbl_customer  WHERE id_customer = ?", args);
        break;

        case 34:
        AppCore.database().execSQL("DELETE FROM Tbl_country  WHERE id_country = ?", args);
        break;

        case 35:
        AppCore.database().execSQL("DELETE FROM Tbl_region  WHERE id_region = ?", args);
        break;

        case 36:
        AppCore.database().execSQL("DELETE FROM Tbl_state  WHERE id_state = ?", args);
        break;

        case 37:
        AppCore.database().execSQL("DELETE FROM Tbl_city  WHERE id_city = ?", args);
        break;

        case 41:
        AppCore.database().execSQL("DELETE FROM Tbl_sell  WHERE id_sell = ?", args);
        break;

        case 49:
        AppCore.database().execSQL("DELETE FROM tbl_sell_productPrice  WHERE id_sell_productPrice = ?", args);
        break;

        case 42:
        AppCore.database().execSQL("DELETE FROM tbl_brands  WHERE id_brands = ?", args);
        break;

        case 45:
        AppCore.database().execSQL("DELETE FROM tbl_delivery  WHERE id_delivery = ?", args);
        break;

        case 46:
        AppCore.database().execSQL("DELETE FROM tbl_sell_payment  WHERE id_sell_payment = ?", args);
        break;

        case 51:
        AppCore.database().execSQL("DELETE FROM Tbl_supplier_type  WHERE id_supplier_type = ?", args);
        break;

        case 52:
        AppCore.database().execSQL("DELETE FROM Tbl_user_type  WHERE id_user_type = ?", args);
        break;

        case 53:
        AppCore.database().execSQL("DELETE FROM Tbl_activity  WHERE id_activity = ?", args);
        break;

        case 57:
        AppCore.database().execSQL("DELETE FROM Tbl_payment_form  WHERE id_payment_form = ?", args);
        break;

        case 58:
        AppCore.database().execSQL("DELETE FROM tbl_order  WHERE id_order = ?", args);
        break;

        case 59:
        AppCore.database().execSQL("DELETE FROM tbl_order_productCode  WHERE id_order_productCode = ?", args);
        break;

        case 62:
        AppCore.database().execSQL("DELETE FROM tbl_receiveProduct  WHERE id_receiveProduct = ?", args);
        break;

        case 68:
        AppCore.database().execSQL("DELETE FROM tbl_userControl  WHERE id_userControl = ?", args);
        break;

        case 60:
        AppCore.database().execSQL("DELETE FROM tbl_appMessage  WHERE id_appMessage = ?", args);
        break;

        case 43:
        AppCore.database().execSQL("DELETE FROM Tbl_contacts  WHERE idcontact = ?", args);
        break;

        case 48:
        AppCore.database().execSQL("DELETE FROM tbl_pdtLine  WHERE id_pdtLine = ?", args);
        break;
        }

        }
        });

        } catch (Exception ex) {
        // Setup failures end the run with a pending mark and a retry in 10 minutes.
        Log.i(AppData.TAG_APP_NAME, "AppSynchonize.execute exception: " + ex.getMessage());
        ex.printStackTrace();
        nextSynchro(10, false);
        }
        }
        }
        }
