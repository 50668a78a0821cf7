/*
 * Base activity that, on every resume, calls AppCore.bncProtect and rebuilds the shared progress
 * bar for itself, showing it while ApplicationPraVender.update is true and dismissing it
 * otherwise.
 */
package com.pridara.pra_vender.activity;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.interfaces.UpdateProcess;

abstract class UpdateActivity extends AppCompatActivity implements UpdateProcess {
    @Override
    protected void onResume(){
        super.onResume();
        AppCore.bncProtect(getApplication());
        try {
            ApplicationPraVender.createProgressBar(this);
            if (ApplicationPraVender.update) {
                ApplicationPraVender.showProgressBar();
            } else {
                ApplicationPraVender.dismissProgressBar();
            }
        }
        catch (Exception e){
            // The error is only logged, so a progress-bar failure never stops the resume.
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Empty UpdateProcess implementation, since the progress bar is handled in onResume.
     */
    @Override
    public void createProgress(ProgressDialog progressDialog){
    }
}
