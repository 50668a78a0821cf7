/*
 * Callback that hands an Android ProgressDialog to its implementer.
 */
package com.pridara.pra_vender.interfaces;

import android.app.ProgressDialog;

public interface UpdateProcess {
    void createProgress(ProgressDialog progressDialog);
}
