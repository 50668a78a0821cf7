/*
 * Main menu screen that runs one-time data fixes on creation, shows a toolbar and a MenuFragment,
 * and on each resume decides whether to prompt for or run a database synchronisation. onCreate and
 * onResume call static helpers on AppCore, ApplicationPraVender, AppData and CommCtrl. Flags
 * stored through AppCore.dal() GetDBInfo/SetDBInfo (setMultimarca, ControleLogin) carry state
 * across launches. Pressing back shows a confirmation dialog instead of leaving at once.
 */
package com.pridara.pra_vender.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.API.Login.LoginProccess;
import com.pridara.pra_vender.API.Login.ServerDateTime;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Common.CommCtrl;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.fragments.MenuFragment;
import com.pridara.pra_vender.procedures.Brands;

public class MenuActivity extends UpdateActivity {

    /**
     * Assigned in setupToolbar during onCreate, so getToolbar returns null before that.
     */
    private Toolbar toolbar;

    public Toolbar getToolbar() {
        return toolbar;
    }

    static {
        // Runs once when the class loads and is a process-wide AppCompat setting that lets
        // resources reference vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These steps run before super.onCreate, so brand and payment-form data are adjusted
        // before the layout and MenuFragment are built.
        ApplicationPraVender.unLocked();
        AppCore.bncProtect(getApplication());
        acertaBrandsSeForMarcaIndividual();
        verifyTblPaymentForm();
        super.onCreate(savedInstanceState);
        // The layout must be set before setupToolbar and addFragment, since both look up views
        // (toolbar, frame_layout) inside it.
        setContentView(R.layout.activity_menu);
        setupToolbar();
        addFragment();
        ApplicationPraVender.loginHelpShift();
    }

    public void verifyTblPaymentForm(){
        // Stays false if the query throws or returns no rows, so a missing table and an empty one
        // both lead to CommCtrl.Released().
        boolean existe = false;
        try {
            Cursor c = AppCore.tableCursor("SELECT * FROM tbl_payment_form");
            if(c.getCount() > 0 ){
                existe = true;
            }
            c.close();
        }catch (Exception e){
        }
        if(!existe){
            CommCtrl.Released();
        }
    }

    public void acertaBrandsSeForMarcaIndividual(){
        // A null value means this step has never run; the flag written at the end makes it run
        // once per database.
        if(AppCore.dal().GetDBInfo("setMultimarca")==null){
            Brands brands = new Brands();
            brands.Get();
            for(int n = 0; n<brands.list.size();n++) {
                // The match ignores case: with brands "Alpha" and "Beta" and an app name of
                // "alpha", only Alpha ends up selected; if none match, every brand is deselected.
                if(brands.list.get(n).getFantasy_name().equalsIgnoreCase(AppCore.individualNameOfApp())){
                    brands.list.get(n).setSelected(true);
                }
                else
                {
                    brands.list.get(n).setSelected(false);
                }
            }
            // The save comes before the flag is set, so if it throws the flag stays unset and the
            // step runs again on the next creation.
            brands.Save();
            CommCtrl.Released();
            AppCore.dal().SetDBInfo("setMultimarca","sim");
        }
    }

    @Override
    protected void onResume() {
        // UpdateActivity.onResume runs first and handles the progress bar; the calls below repeat
        // their work every time the menu comes back to the front.
        super.onResume();

        CommCtrl.Released();
        AppCore.bncProtect(getApplication());
        ApplicationPraVender.unLocked();

        StateMachineForSynchro();
        AppData.executaUmaVezPorParametro();
    }

    /**
     * Verifica se é o momento de perguntar pela sincronização da base de dados,
     * considerando atualizações no servidor e alterações locais.
     */
    private void StateMachineForSynchro() {
        // Seeds ControleLogin, only when it has no value yet, with the ordinal of
        // LoginProccess.Status.parado stored as text.
        if(AppCore.dal().GetDBInfo("ControleLogin")==null){
            AppCore.dal().SetDBInfo("ControleLogin",""+LoginProccess.Status.parado.ordinal());
        }

        // Branches are tried in order: a pending server update asks the user, a mandatory one
        // starts DBSynchro at once without asking, local changes ask with a different message, and
        // otherwise only ServerDateTime runs with executeWithAskSyncro(false).
        if(AppData.isTimeForUpdateAsk()){
            if(AppData.getHasUpdateOnServer() == AppData.UPDT.pendente){
                ApplicationPraVender.showQuestionSynchronise(getResources().getString(R.string.question_synchro_message));
            }
            else if(AppData.getHasUpdateOnServer() == AppData.UPDT.obrigatorio){
                new DBSynchro().execute();
            }
            else if (verificaAtualizacaoLocal()) {
                ApplicationPraVender.showQuestionSynchronise(getResources().getString(R.string.question_synchro_message3));
            }
            else{
                new ServerDateTime().executeWithAskSyncro(false);
            }
        }
    }

    private boolean verificaAtualizacaoLocal() {
        // Only tbl_user is checked for local changes.
        boolean possuiModificacao = verificaAtualizacaoTabela("tbl_user");
        return possuiModificacao;
    }

    private boolean verificaAtualizacaoTabela(String nomeTabela){
        // updated_at is compared as text with the value from UtilsDates.lastSynchrWhithDelay(-10),
        // so any row at or after that value counts as a change.
        final Cursor c = AppCore.database().rawQuery("SELECT * FROM " + nomeTabela + " WHERE updated_at >= '"+ UtilsDates.lastSynchrWhithDelay(-10)+"'", null);
        try {
            if (c.getCount() > 0){
                return true;
            }
            return false;
        }
        finally
        {
            // Closing in finally releases the cursor on both return paths.
            if (c != null) c.close();
        }
    }

    /**
     *  Declara Toolbar
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Chama fragmento para essa atividade.
     */
    private void addFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace, rather than add, leaves a single MenuFragment in frame_layout even when the
        // activity is recreated and its old fragment is restored.
        fragmentTransaction.replace(R.id.frame_layout, new MenuFragment());
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it only shows the confirmation dialog.
        AlertDialog dialog = quitDialog();
        dialog.show();
    }

    /**
     * Dialog de sair da aplicação
     */
    private AlertDialog quitDialog() {
        AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the positive button finishes the activity; the negative one just
                        // closes the dialog.
                        finish();
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return dialog;
    }


}
