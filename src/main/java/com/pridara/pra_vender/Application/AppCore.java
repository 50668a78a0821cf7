/*
 * Keeps the app's process-wide setup in static state. It fixes which Context is used, copies
 * persisted settings between SecurePreferences and AppData, and opens one shared DAL database
 * handle. dal() calls bncProtect, which reruns startUp when the handle is missing or closed. So
 * callers should go through dal() before using database(), tableCursor or the transaction helpers.
 * It also builds and checks numeric session keys, tests connectivity, and stores login progress as
 * key/value rows through DAL.SetDBInfo and DAL.GetDBInfo.
 */
package com.pridara.pra_vender.Application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pridara.pra_vender.API.Login.LoginProccess;
import com.pridara.pra_vender.Common.CommCtrl;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.dal.DAL;
import com.securepreferences.SecurePreferences;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;

public class AppCore {
    /**
     * Key names in the encrypted preferences. loadParams and SavePreferences must use the same key
     * and type for each value, or a saved value is read back as its default.
     */
    private final static String PREFERENCES_USER_ACCESS_TOKEN = "User Access Token";
    private final static String PREFERENCES_USER_USER_EMAIL = "User Email";
    private final static String PREFERENCES_PVDEVICEID = "pvDeviceID";
    private static final String PREFERENCES_APPVERSION = "pvAppVersion";
    private static final String PREFERENCES_DEVICE_KEY = "deviceKey";
    private static final String PREFERENCES_NEXT_UPDATE_ASK = "nextUpdateAsk";
    private static final String PREFERENCES_HAS_SERVER_UPDATE = "hasUpdateOnServer";
    public static final String PREFERENCES_LAST_SYNCHRO_DATE = "lastSynchro";
    private static final String PREFERENCES_ID_STORE = "id_store";
    private static final String PREFERENCES_ID_USER = "id_user";
    private static final String PREFERENCES_ID_DEVICE = "id_device";
    private static final String PREFERENCES_SERVER_SECONDS_OFFSET = "serverSecondsOffset";
    private static final String PREFERENCES_FORCE_SYNCHRO = "forceSynchro";
    static Activity mainActivity = null;
    static void setMainActivity(Activity mInstance){
        mainActivity = mInstance;
    }
    /**
     * The single shared database wrapper, created lazily by startUp and replaced by
     * databaseReopen. The static helpers below read it directly without a null check.
     */
    static DAL db = null;

    //Configura contexto, parametros e conexao com o banco
   public static void startUp( Context mContext){

        try {

            // A different incoming Context is only recorded as the candidate. It becomes active
            // just below, and only when no active Context exists yet.
            if ( mContext != null && AppData.getContext() != mContext) {
                AppData.setNewContext(mContext);
            }

            if (AppData.getContext() == null) {

                AppData.setContext(AppData.getNewContext());
                if (AppData.getContext() == null) {
                    // With no usable Context neither preferences nor database can be opened, so
                    // startup stops quietly.
                    return;
                }
            }
        }
        catch (Exception erro) {
            return;
        }

            CommCtrl.Locked();

        //Carrega parametros compartilhados
        loadParams();

        //Inicia conexão com banco (se criando pela primeira vez)
        if(db==null) {
            db = new DAL(AppData.getContext());
        }
    }

    public static void bncProtect(Context mAppc){
        try {
            if (mAppc != null && mAppc != AppData.getContext())
                AppData.setNewContext(mAppc);

            // If db is still null, database() throws and the catch below runs startUp, so the
            // first call also opens the database.
            if (!database().isOpen())
                startUp(mAppc);

        } catch (Exception erro){
            startUp(mAppc);
        }
    }

    public static void clearParams() {
        // Wipes every stored preference but leaves the in-memory AppData values as they are until
        // loadParams runs again.
        SharedPreferences mPrefs = new SecurePreferences(AppData.getContext());
        mPrefs.edit().clear().commit();
    }

    public static void loadParams() {

        Log.d(AppData.TAG_APP_NAME,  "loadParams");
        Context mContext=null;

        mContext = AppData.getContext();

        if (mContext==null){
           Crashlytics.log("Erro AppCore:loadParams:AppData.getContext() == null");

            // Falls back to the candidate Context recorded by startUp.
            if(AppData.getNewContext()!=null){
                mContext = AppData.getNewContext();
            }
        }

        SharedPreferences mPrefs = new SecurePreferences(mContext);
        AppData.setAccessToken(mPrefs.getString(PREFERENCES_USER_ACCESS_TOKEN, ""));
        AppData.setUserEmail(mPrefs.getString(PREFERENCES_USER_USER_EMAIL, ""));
        AppData.setPvDeviceID(mPrefs.getInt(PREFERENCES_PVDEVICEID,0));
        AppData.setAppOldVersion(mPrefs.getInt(PREFERENCES_APPVERSION,0));
        AppData.setIdDevice(mPrefs.getLong(PREFERENCES_ID_DEVICE, 0));
        AppData.setIdStore(mPrefs.getLong(PREFERENCES_ID_STORE, 0));
        AppData.setIdUser(mPrefs.getLong(PREFERENCES_ID_USER, 0));
        AppData.setDeviceKey(mPrefs.getLong(PREFERENCES_DEVICE_KEY,0));
        AppData.setNextUpdateAsk(mPrefs.getLong(PREFERENCES_NEXT_UPDATE_ASK, 0));

        // A missing key reads as Obrigatorio, so a fresh install starts with a mandatory update
        // state. Any other stored text besides Obrigatorio or Atualizado, including Pendente, maps
        // to pendente.
        AppData.UPDT hasUpdate = AppData.UPDT.pendente;
        String prefUpdt = mPrefs.getString(PREFERENCES_HAS_SERVER_UPDATE, "Obrigatorio");
        if(prefUpdt.equals("Obrigatorio")) {
            hasUpdate = AppData.UPDT.obrigatorio;
        }else if(prefUpdt.equals("Atualizado")) {
            hasUpdate = AppData.UPDT.atualizado;
        }
        AppData.setHasUpdateOnServer(hasUpdate);

        AppData.setDateSynchro(mPrefs.getString(PREFERENCES_LAST_SYNCHRO_DATE,  "1900-01-01 00:00:00"));
        AppData.setOffsetServer(mPrefs.getLong(PREFERENCES_SERVER_SECONDS_OFFSET, 0));
        // onlySetForceSynchro is used instead of setForceSynchro, which would change other state
        // and write the preferences back while they are being loaded.
        AppData.onlySetForceSynchro(mPrefs.getBoolean(PREFERENCES_FORCE_SYNCHRO, false));
    }

    public static void SavePreferences() {

        Log.d(AppData.TAG_APP_NAME, "SavePreferences");
        SharedPreferences mPrefs = new SecurePreferences(AppData.getContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(PREFERENCES_USER_ACCESS_TOKEN, AppData.getAccessToken());
        prefsEditor.putString(PREFERENCES_USER_USER_EMAIL, AppData.getUserEmail());
        prefsEditor.putInt(PREFERENCES_PVDEVICEID, AppData.getPvDeviceID());
        prefsEditor.putInt(PREFERENCES_APPVERSION, AppData.getAppOldVersion());
        prefsEditor.putLong(PREFERENCES_ID_DEVICE, AppData.getIdDevice());
        prefsEditor.putLong(PREFERENCES_ID_STORE, AppData.getIdStore());
        prefsEditor.putLong(PREFERENCES_ID_USER, AppData.getIdUser());
        prefsEditor.putLong(PREFERENCES_DEVICE_KEY, AppData.getDeviceKey());
        prefsEditor.putLong(PREFERENCES_NEXT_UPDATE_ASK, AppData.getNextUpdateAsk());

        // A null status stays as the empty string, which loadParams later reads back as pendente.
        String updt = "";
        if(AppData.getHasUpdateOnServer() == AppData.UPDT.atualizado)
            updt = "Atualizado";
        else if(AppData.getHasUpdateOnServer() == AppData.UPDT.pendente)
            updt = "Pendente";
        else if(AppData.getHasUpdateOnServer() == AppData.UPDT.obrigatorio)
            updt = "Obrigatorio";

        prefsEditor.putString(PREFERENCES_HAS_SERVER_UPDATE, updt);
        prefsEditor.putString(PREFERENCES_LAST_SYNCHRO_DATE, UtilsDates.convertDateToString(AppData.getDateSynchro(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
        prefsEditor.putLong(PREFERENCES_SERVER_SECONDS_OFFSET, AppData.getOffsetServer());
        prefsEditor.putBoolean(PREFERENCES_FORCE_SYNCHRO, AppData.getForceSynchro());

        // commit writes synchronously, so the values are stored by the time this returns.
        prefsEditor.commit();
    }

//--=========================
//--  Funções de banco
//--=========================

    public static DAL dal() {
        return dal(AppData.getContext());
    }

    public static DAL dal(Context mContext) {

        // Reopens or initializes the database first, so the returned handle is open unless startUp
        // found no Context.
        bncProtect(mContext);

        return db;
    }

    public static SQLiteDatabase database() {
        return db.DatabaseConnection;
    }

    /**
     * Runs raw SQL without bind arguments. Callers must escape any text they splice into it, as
     * confereSeTabelaExiste does.
     */
    public static Cursor tableCursor(String SQL) {
        return db.DatabaseConnection.rawQuery(SQL, null);
    }

    /**
     * Must be closed by databaseCommit or databaseRollback.
     */
    public static void databaseBeginTransaction() { db.DatabaseConnection.beginTransactionNonExclusive();
    }

    /**
     * Returns true whenever the new DAL is constructed, since new never yields null. A constructor
     * failure propagates as an exception.
     */
    public static Boolean databaseReopen() { if (db!= null) {db.close();} db = new DAL(AppData.getContext());
        if ( db ==null) {
            return false;
        }else{
            return true;
        }
    }

    public static void databaseCommit() {
        // Marking success before endTransaction is what makes the work persist. databaseRollback
        // skips this step, so its endTransaction discards the changes.
        db.DatabaseConnection.setTransactionSuccessful();
        db.DatabaseConnection.endTransaction();
    }

    public static void databaseRollback() {
        try {
            Log.i(AppData.TAG_APP_NAME, "Executando rollback ");
             // Any error here is only logged, so a rollback never throws to the caller.
             db.DatabaseConnection.endTransaction();
        } catch (Exception Error) {
            Log.i(AppData.TAG_APP_NAME, "databaseRollback error - " + Error);
        }
    }

    //sem efeito: as constraints nao sao alteradas
    public static void setForeignKeyConstraintsEnabled(boolean enabled) {
    }

    //Verifica existencia de tabela
    public static boolean confereSeTabelaExiste(String Tabela) {

        boolean Existe = false;

        try {
            Cursor cInformation = tableCursor("pragma table_info('" + Tabela.replace("'", "''") + "')");
            try {
                Existe = (cInformation.getCount() > 0);
            } finally {
                if (cInformation != null) {
                    cInformation.close();
                }
            }
        }
        catch (Exception erro) {
            // A failure is logged and reported as a missing table.
            UtilCore.crashlyticsLogException(erro);
        }
        return Existe;
    }

    public static Boolean appIsAlive() {
      //Realiza monitoria para ver se o sistema continua a ler e alimentar o banco de dados
        Log.i(AppData.TAG_APP_NAME, "Performing ckeck memory status for recovery");
        try {
           // Any value other than active, a null result or an exception triggers a reopen and
           // returns false. Only active returns true.
           if (!DAL.GetDBInfo("dbVerify").equals("active"))
           {
               databaseReopen();
               return false;
           }
            return true;
        } catch (Exception erro)
        {
            Log.i(AppData.TAG_APP_NAME, "Performing memory status recovery");
            databaseReopen();
        }
      return false;
    }

    public static String individualNameOfApp() {
       return AppData.getContext().getResources().getString(R.string.app_individual_name);
   }

    //construcao de chave de sessao
    public static String makeKeySession() {

        SecureRandom r = new SecureRandom();
        // The base number is the absolute value of a random int. Its square root, printed with
        // eight decimals, supplies the check digits.
        long Numero = Math.abs(r.nextInt());

        String Aux =  String.format("%.8f", Math.sqrt(Numero) );
        String Divisor=",";

        // String.format uses the default locale, which may print a comma instead of a dot as the
        // decimal separator.
        if ( Aux.contains(".")){
            Divisor="." ;
        }

        int p = Aux.indexOf(Divisor);
        // Appends the first five decimals to the number. For example, 2 gives sqrt 1.41421356,
        // digits 41421 and key 241421.
        return Numero  + Aux.substring( 1 + p , 1 + p + 5 );

    }


    //validacao da chave de sessao
    public static Boolean validatedKeySession(String KeySession) {

        // Expects at least six characters whose leading part parses as a long. A shorter key or a
        // non-digit prefix makes substring or parseLong throw.
        if ( KeySession.trim().length() == 0 ){
            return false;
        }

        //separa o valor de checagem do numero base
        String ValorChecagem = KeySession.substring(KeySession.length()-5);
        Long Numero = Long.parseLong(KeySession.substring(0,KeySession.length()-5));

        //recalcula o valor de checagem a partir do numero base
        String Aux =  String.format("%.8f", Math.sqrt(Numero) );

        String Divisor=",";
        if ( Aux.contains(".")){
            Divisor="." ;
        }

        int p = Aux.indexOf(Divisor);
        // For key 241421 the check part is 41421 and the base is 2, whose recomputed decimals
        // match, so the key is valid.
        String ValorConstuido = Aux.substring( 1 + p , 1 + p + 5 );

        return (ValorChecagem.equals(ValorConstuido) ?  true : false  );
    }

    //testa conexao
    public static boolean verificaConexao() {
        boolean conectado = false;

        Context context =AppData.getContext();
        if (context==null){
            context = AppData.getContext();
        }

        ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Connected only when an active network exists and reports both available and connected.
        conectado = conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected();
        return conectado;
    }

    //Login process
    public static void setLoginProgress(LoginProccess.Status status ) {
        // dal() is called only so the database is open before the static DBInfo access.
        dal();
        // Stores the enum ordinal as text, so reordering LoginProccess.Status changes the meaning
        // of saved values.
        DAL.SetDBInfo("ControleLogin" , ""+status.ordinal() );
    }

    public static int getLoginProgress() {
        dal();
        String temp = DAL.GetDBInfo("ControleLogin");
        int ret = LoginProccess.Status.parado.ordinal();
        if (temp!=null && !temp.isEmpty()) {
            ret = Integer.parseInt(temp);
        }else {
            // A missing or empty value is written as parado so later reads find it.
            setLoginProgress(LoginProccess.Status.parado);
        }
        return ret;
    }

    public static void setLoginExecSynchro(boolean status) {
        dal();
        DAL.SetDBInfo("LoginExecSynchro", (status==true)?"true":"false");
    }

    public static boolean isLoginExecSynchro() {
        dal();
        String temp = DAL.GetDBInfo("LoginExecSynchro");

        boolean ret = false;
        if (temp!=null && !temp.isEmpty()) {
            ret = temp.equals("true");
        }else {
            // A missing or empty value is stored as false and false is returned.
            setLoginExecSynchro(false);
        }
        return ret;
    }
}
