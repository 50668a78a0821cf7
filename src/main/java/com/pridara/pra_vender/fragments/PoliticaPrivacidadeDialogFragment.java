/*
 * Shows a two-button alert with the fixed terms text and reports the choice to whatever fragment
 * was set as target. onCreateDialog builds the dialog, adding a note when the "termo_uso" argument
 * is true, and both button listeners go through responde, which forwards true or false through
 * DialogListner.
 */
package com.pridara.pra_vender.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Terms of use and privacy policy dialog. The argument "termo_uso" holds whether the terms are
 * already accepted; the answer goes to the target fragment, which must implement DialogListner.
 */
public class PoliticaPrivacidadeDialogFragment extends DialogFragment {

    private static final String TERMOS = "Ao usar este aplicativo você concorda em fornecer os dados do seu perfil "
            + "(nome, CPF, telefone, e-mail, data de nascimento, gênero e CEP), que são guardados no aparelho e "
            + "enviados ao servidor na sincronização, apenas para o funcionamento do aplicativo e o contato com as "
            + "marcas que você selecionar. Seus dados não são vendidos a terceiros. Você pode alterá-los a qualquer "
            + "momento na tela de perfil.";

    public interface DialogListner {
        void onFinishDialogFragment(boolean response);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments count as not accepted, so a dialog created without a Bundle still
        // shows the plain terms.
        boolean aceito = getArguments() != null && getArguments().getBoolean("termo_uso", false);
        String mensagem = aceito ? TERMOS + "\n\nVocê já aceitou estes termos." : TERMOS;
        return new AlertDialog.Builder(getActivity())
                .setTitle("Termos de uso e política de privacidade")
                .setMessage(mensagem)
                .setPositiveButton("Aceito", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        responde(true);
                    }
                })
                .setNegativeButton("Não aceito", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        responde(false);
                    }
                })
                .create();
    }

    /**
     * Only the two buttons reach here; if no target fragment was set, or it does not implement
     * DialogListner, the answer is dropped without error.
     */
    private void responde(boolean response) {
        if (getTargetFragment() instanceof DialogListner) {
            ((DialogListner) getTargetFragment()).onFinishDialogFragment(response);
        }
    }
}
