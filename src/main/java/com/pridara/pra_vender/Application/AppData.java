/*
 * Holds the app's process-wide state in static fields: server address, active and candidate
 * Context, login identifiers, update and synchronization status, and the server time offset.
 * AppCore.loadParams fills these fields from preferences and AppCore.SavePreferences writes them
 * back. So the setters change only memory, except setForceSynchro, which also persists. Periodic
 * checks store markers in the database through AppCore.dal(). An InfoObrigatorio counter decides
 * whether the user is asked, or required, to complete the profile.
 */
package com.pridara.pra_vender.Application;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.BuildConfig;
import com.pridara.pra_vender.Utils.Perfil;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.dal.DAL;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppData {

    //Other values
    public static String TAG_APP_NAME = "BemVendi";

    public enum UPDT {
        atualizado,
        pendente,
        obrigatorio;
    }

    /**
     * Chooses a host by build type, lets the system property replace it, and appends service.
     * RestAdapterSingleton passes an empty service to get the base URL.
     */
    public static String getURL(String service){

        String provisory;

        switch (BuildConfig.BUILD_TYPE) {
            case "release":
                provisory = "https://api.salesapp.example";
                break;
            case "debug":
                provisory = "https://api.salesapp.example";
                break;
            default:
                provisory = "https://backup.salesapp.example";
        }

        // The "pravender.api.url" setting points the app at another server (a local stand-in).
        return System.getProperty("pravender.api.url", provisory)+service;
    }

    //Outros contextos
    private static Context context;
    /**
     * The candidate Context recorded by AppCore.startUp. It becomes the active context only when
     * none is set.
     */
    private static Context newContext;
    private static Activity mActivity;

    //Here starts the functions
    public static void setSynchroRunning(Boolean value) {
        if (value) {
            // The start time is kept rather than a flag, so a run that never clears it stops
            // counting as running after a while.
            synchroRunningSince = new Date();
        } else {
            synchroRunningSince = null;
        }
    }

    public static Boolean getIsSynchroRunning() {

        if (synchroRunningSince == null) {
            return false;
        } else {
            // After 360000 ms the run is treated as stale. For example, a run started at 10:00:00
            // reads as running until 10:06:00.
            if (new Date().getTime() - synchroRunningSince.getTime() > 360000) { //6 minutos
                return false;
            } else {
                return true;
            }
        }
    }

    private static Date synchroRunningSince = null;

    private static Boolean bornNow = false;
    private static int appOldVersion = 0;
    private static Date dateOfLastSinchro = null;

    public static void setNextUpdateAsk(long value) {
        nextUpdateAsk = value;
    }

    public static void setNextUpdateAskMin (int minutos) {
        // The target time is UtilsDates.serverDateToDate plus the minutes in milliseconds. For
        // example, 30 minutes adds 1,800,000.
        long valor = UtilsDates.serverDateToDate().getTime() + (minutos * 60 * 1000);
        setNextUpdateAsk(valor);
    }

    public static long getNextUpdateAsk() {
        return nextUpdateAsk;
    }

    public static boolean isTimeForUpdateAsk() {

        long nextAsk = AppData.getNextUpdateAsk();
        long serverNow = UtilsDates.serverDateToDate().getTime();

        // A value of 0, set whenever the update becomes mandatory, is due at once.
        return (nextAsk <= serverNow);
    }

    private static long nextUpdateAsk = 0;

    public static void setForceSynchro(int idFuncao) {
        // Marking the update mandatory also resets the next-ask time to 0, so the prompt is due
        // immediately.
        setHasUpdateOnServer(UPDT.obrigatorio);
        forceBackupDateSynchro(idFuncao);
        forceSynchro = true;
        // Unlike the other setters, this persists the new state immediately.
        AppCore.SavePreferences();
    }

    public static boolean getForceSynchro() {
        return forceSynchro;
    }

    public static void onlySetForceSynchro(boolean force) {
        // Sets only the flag, with no other side effects, for use while loading preferences.
        forceSynchro = force;
    }

    private static boolean forceSynchro = false;

    public static UPDT getHasUpdateOnServer() {
        return hasUpdateOnServer;
    }

    public static void setHasUpdateOnServer(UPDT value) {
        hasUpdateOnServer = value;
        // A mandatory update clears any postponed ask time.
        if(value == UPDT.obrigatorio)
            setNextUpdateAsk(0);
    }

    public static void setHasUpdateOnServer_Obrigatorio() {
        setHasUpdateOnServer(UPDT.obrigatorio);
    }

    private static UPDT hasUpdateOnServer = UPDT.pendente;

    private static String sourceValidation = "";

    public static void setSourceValidation(String value) {
        sourceValidation = value;
    }

    public static String getSourceValidation() {
        return sourceValidation;
    }

    public static void setIdStore(long id) {
        id_store = id;
    }

    public static long getIdStore() {
        return id_store;
    }

    public static void setIdUser(long id) {
        id_user = id;
    }

    public static long getIdUser() {
        return id_user;
    }

    public static void setDeviceKey(long id) {
        deviceKey = id;
    }

    public static long getDeviceKey() {
        return deviceKey;
    }

    public static void setIdDevice(long id) {
        id_device = id;
    }

    public static long getIdDevice() {
        return id_device;
    }

    //Funcoes para controlar o contexto
    public static void setContext(Context newcontext) {
        context = newcontext;
    }

    public static Context getContext() {
        return context;
    }

    public static void setNewContext(Context newcontext) {
        newContext = newcontext;
    }

    public static Context getNewContext() {
        return newContext;
    }

    //Controla o login do usuário
    public static void setBornNow(Boolean value) {
        bornNow = value;
    }

    public static Boolean getBornNow() {
        return bornNow;
    }

    private static String accessToken = "";
    private static String userEmail = "";
    private static int pvDeviceID = 0;
    private static long id_device = 0;
    private static long id_store = 0;
    private static long id_user = 0;
    private static long deviceKey = 0;

    public static void setAppOldVersion(int value) {
        appOldVersion = value;
    }

    public static int getAppOldVersion() {
        return appOldVersion;
    }

    /**
     * For example, 2.4.1 becomes 241. The result is compared with tbl_link.version in SQL, and any
     * non-digit other than a dot makes parseInt throw.
     */
    public static int getAppVersion() { //retorno versão em número inteiro, diminuindo o '.'
        String versionName = BuildConfig.VERSION_NAME;
        int versionNumber = Integer.parseInt(versionName.replace(".", ""));
        return versionNumber; }

    public static void setAccessToken(String value_AccessToken) {
        accessToken = value_AccessToken;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setUserEmail(String value_Email) {
        userEmail = value_Email;
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static void setPvDeviceID(int value_pvDeviceId) {
        pvDeviceID = value_pvDeviceId;
    }

    public static int getPvDeviceID() {
        return pvDeviceID;
    }

    public static void setDateSynchro(String value_DateSinchro) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // On a parse failure the previous date is kept and the error is only logged.
            dateOfLastSinchro = sdf.parse(value_DateSinchro);
        }catch (Exception e) {
            Log.i(AppData.TAG_APP_NAME, "setDateSynchro: "+e.getMessage());
        }
    }

    public static void forceBackupDateSynchro(int idFuncao) {
        //o dia da data codifica o id da funcao
        String dtBackup = String.format("1900-01-%02d 00:00:00", idFuncao);
        setDateSynchro(dtBackup);
    }

    public static Date getDateSynchro() {
        return dateOfLastSinchro;
    }

    private static long offsetServer = 0;

    public static void setOffsetServer(long segundos) {
        offsetServer = segundos;
    }

    public static long getOffsetServer() {
        return offsetServer;
    }

    public static void executaUmaVezAoDia () {

        try {
            //garante que so execute se nao houver sincronizacao em andamento
            //e nao existir atualizacao pendente no servidor
            if ( AppData.getIsSynchroRunning() ||
                    AppData.getHasUpdateOnServer() != UPDT.atualizado) {
                return;
            }

            //para só executar uma vez ao dia, guarda a data da ultima execucao
            String valorCampo = null;
            // Only the date marker is kept. It is written when missing or not today, so there is
            // at most one write per day.
            valorCampo = AppCore.dal().GetDBInfo("UmaVezAoDia");

            if (valorCampo == null) {
                AppCore.dal().SetDBInfo("UmaVezAoDia", UtilsDates.getTodayStringDate("yyyy-MM-dd"));
            } else {
                if (!valorCampo.equals(UtilsDates.getTodayStringDate("yyyy-MM-dd"))) {
                    AppCore.dal().SetDBInfo("UmaVezAoDia", UtilsDates.getTodayStringDate("yyyy-MM-dd"));
                }
            }

        } catch (Exception erro) {
            UtilCore.crashlyticsLogException(erro);
        }
    }

    public static void executaUmaVezPorParametro () {

        try {
            //garante que so execute se nao houver sincronizacao em andamento
            //e nao existir atualizacao pendente no servidor
            if ( AppData.getIsSynchroRunning() ||
                    AppData.getHasUpdateOnServer() != UPDT.atualizado) {
                return;
            }

            //guarda o momento da ultima execucao
            String valorCampo = null;
            valorCampo = AppCore.dal().GetDBInfo("UmaVezPorParametro");

            if (valorCampo == null) {
                AppCore.dal().SetDBInfo("UmaVezPorParametro", "" + new Date().getTime());
            } else {

                long QtVezExecutaMs = 0;
                // The interval comes from the active tbl_link row QtVezExecutaMs_New whose version
                // is not above getAppVersion.
                Cursor c = AppCore.tableCursor("select link_text from tbl_link where name = 'QtVezExecutaMs_New' and active = 'True' and version <= "+AppData.getAppVersion());
                try
                {
                    if (c.moveToFirst()) { QtVezExecutaMs = c.getLong(0); }
                }
                finally
                {
                    if (c != null) { c.close();}
                }

                long valAtual = (new Date().getTime());
                // The stored value is the epoch time in ms of the last run.
                long valLido = Long.parseLong(valorCampo);

                // Runs at most once per QtVezExecutaMs since the last run; it is 0 when the
                // tbl_link row is missing, so then it runs every time.
                if (valAtual - valLido < QtVezExecutaMs) {
                    return; //nao faz nada e sai fora
                }

                // For example, with an interval of 3,600,000 and a last run 1,800,000 ms ago, the
                // check above returns early. After a full hour the time is refreshed and the
                // profile check runs.
                AppCore.dal().SetDBInfo("UmaVezPorParametro", "" + new Date().getTime());
            }

        } catch (Exception erro) {
            // Errors are logged and the profile check below still runs. Only the early returns
            // above skip it.
            UtilCore.crashlyticsLogException(erro);
        }

        //método à ser executado
        controlaInformacoesObrigatorias();
    }

    /**
     * The InfoObrigatorio counter: missing means never counted, -1 means the profile is complete,
     * and positive values count calls. It drives PedeInfoPerfil to pede, obriga or OK.
     */
    public static void controlaInformacoesObrigatorias() {

        try {

            int numVezes = 0;
            String valorCampo = null;

            //controla quantas vezes ja foi processado
            valorCampo = AppCore.dal().GetDBInfo("InfoObrigatorio");

            if (valorCampo == null) {
                if ( perfilIsOk() ) { //se nao tiver preenchido entao aparece obrigatoriamente
                    return; //nada a fazer, tudo ok
                } else {
                    numVezes = 1;
                }
            } else {
                numVezes = Integer.parseInt(valorCampo);
            }


            //Obtem quantidade de vezes aguardando para obrigatoriedade
            int obrigatorio = 1; //default
            // The threshold comes from the tbl_link row ObrigaPerfilEm_New and defaults to 1 when
            // no active row matches the app version.
            Cursor c = AppCore.tableCursor("select link_text from tbl_link where name = 'ObrigaPerfilEm_New' and active = 'True' and version <= "+AppData.getAppVersion());
            try
            {
                if (c.moveToFirst()) { obrigatorio = c.getInt(0); }
            }
            finally
            {
                if (c != null) { c.close();}
            }


            // -1 is written by perfilIsOk once the profile is complete.
            if(numVezes == -1 ) {
                AppCore.dal().SetDBInfo("PedeInfoPerfil", "OK");
            } else {
                // With obrigatorio 3 the limit is 2: counts 1 and 2 set pede, and 3 and above set
                // obriga. With obrigatorio 1, obriga applies from the first count. A negative
                // value sets neither, and only the count grows.
                int obrigatorioLimit = (obrigatorio < 0 ? 1 : obrigatorio) - 1; //depois de x vezes pergunta para preencher
                if( numVezes <= obrigatorioLimit && numVezes > 0) { //escala normal, so pede para preencher
                    if ( perfilIsOk() ) {
                        return; //nada a fazer, tudo ok
                    }
                    AppCore.dal().SetDBInfo("PedeInfoPerfil", "pede");
                } else if (obrigatorio >= 0 && numVezes >= obrigatorio) { //garantia final
                    if ( perfilIsOk() ) {
                        return; //nada a fazer, tudo ok
                    }
                    AppCore.dal().SetDBInfo("PedeInfoPerfil", "obriga");
                }

                //Levanta a contagem para outro processamento
                AppCore.dal().SetDBInfo("InfoObrigatorio", "" + (numVezes + 1));
            }


        } catch (Exception erro) {
            UtilCore.crashlyticsLogException(erro);
        }
    }

    /**
     * Checking the profile also stores -1 when it is complete, so a mere check can change
     * InfoObrigatorio.
     */
    static boolean perfilIsOk() {
        Perfil p = new Perfil( );
        boolean ret = p.isObrigatoryCompleted();
        if (ret) {
            setInfoObrigatoriasOk();
        }
        return ret;
    }

    public static void setInfoObrigatoriasOk() {
        AppCore.dal().SetDBInfo("InfoObrigatorio", "-1");
    }

    /**
     * Returns 0 for nothing, 1 to ask once and 2 to require the profile. pede turns into aguarda
     * before the check, so it yields 1 at most once. obriga yields 2 on every call until the
     * profile is complete.
     */
    public static int pedeInformacoesObrigatorias() {
        int ret = 0; //nao pedir nada

        String valorCampo = AppCore.dal().GetDBInfo("PedeInfoPerfil");
        try {
            if(valorCampo!=null) {
                if (valorCampo.equals("pede")) {
                    AppCore.dal().SetDBInfo("PedeInfoPerfil", "aguarda"); //so pede uma vez
                    if (!perfilIsOk()) {
                        ret = 1;
                    }
                } else if (valorCampo.equals("obriga")) { //obriga até que tenha preenchido
                    if (!perfilIsOk()) {
                        ret = 2;
                    }
                }
            }
        }catch (Exception erro) {
            UtilCore.crashlyticsLogException(erro);
        }
        return ret;
    }
}
