/*
 * Keeps the progress of a multi-step sync in static fields and offers date-string helpers.
 * Broadcasts handled by processaRespostas set the current step from the "etapa" extra and report
 * "tipo" outcomes. RequestHttp writes the step's own percentage into curpct, and getPct weights it
 * by step into an overall value. The date helpers convert between "DD/MM/YYYY hh:mm:ss" and
 * "YYYY-MM-DD hh:mm:ss" by fixed character positions.
 */
package com.pridara.pra_vender.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

public class servicesAid {

    public enum sincroState{desconhecido, puplo, rhttp, rdown, completo };
    public static sincroState state = sincroState.desconhecido;

    /**
     * Weights of the puplo, rhttp and rdown steps in overall progress; they sum to 100.
     */
    private static final int[] pesos = {30, 20, 50};
    /**
     * Percentage within the current step, written by RequestHttp.inputToString.
     */
    public static int curpct = 0;

    public static String receiver = "com.pridara.pra_vender.services.sincroReceiver";

    /**
     * Logs every non-null result and changes state only through processaRespostas.
     */
    public static BroadcastReceiver sincroReceiver = new BroadcastReceiver() {
        private String tag = "Sincro";

        @Override
        public void onReceive(Context context, Intent intent) {
            Pair<String, String> result = processaRespostas(context, intent);
            if (result != null)
                Log.i(tag, "sincroReceiver "+result.first+ " = " + result.second);
        }
    };

    private String tag = "Sincro";

    public static Pair<String, String> processaRespostas(Context context, Intent intent) {
        Pair<String, String> retorno= null;

        String tag = "Sincro";

        /** se a notificação foi processada corretamente ou erro
         * {etapa: enviado ponto punlo, recebeido http, recem recebidos em json [ninit, puplo, rhttp, rdown]
         * ,tipo: final, erro , progresso[Progresso, Erro]
         * ,resp [string resposta, pct progresso]} */

        String etapa = intent.getStringExtra("etapa");
        // Without an "etapa" extra nothing changes and null is returned.
        if(etapa != null)
        {
            switch (etapa) {
                case "ninit":
                    state = sincroState.desconhecido;
                    break;
                case "puplo":
                    state = sincroState.puplo;
                    break;
                case "rhttp":
                    state = sincroState.rhttp;
                    break;
                case "rdown":
                    state = sincroState.rdown;
                    break;
                default:
                    // An unknown etapa returns null, which sincroReceiver does not log.
                    return retorno;}

            String tipo = intent.getStringExtra("tipo");

            Log.i(tag, "processaRespostas etapa= "+ etapa  + " tipo= "+tipo);
        // A missing or unknown tipo returns null.
        switch (String.valueOf(tipo)) {
            case "Progresso":
            {
                String pct = intent.getStringExtra("resp");
                // The percentage is only passed back as text; curpct is not updated here.
                retorno = new Pair<>("Progresso", pct);
            }
            break;

            case "Erro":
                {
                    String erro = intent.getStringExtra("resp");
                    retorno = new Pair<>("Erro", erro);
                }
                break;

            case "Exception":
                {
                    String exces = intent.getStringExtra("resp");
                    retorno = new Pair<>("Excecao", exces);
                }
                break;

            case "Final":
            {
                // From here on getPct reports 100.
                state = sincroState.completo;
                retorno = new Pair<>("Sincro", "Completo");
            }
            break;
        }
        }
        return retorno;
    }

    /**
     * Example: in rdown with curpct 60 the result is 30 + 60*50/100 + 20 = 80; in desconhecido it
     * is 0. Integer division rounds down, so curpct 33 in puplo gives 9.
     */
    public static int getPct() {
        int retorno = 0;

        switch (state)
        {
            case puplo:
                retorno = (curpct * pesos[0]) / 100;
                break;
            case rhttp:
                retorno = pesos[0] + (curpct * pesos[1]) / 100;
                break;
            case rdown:
                retorno = pesos[0] + (curpct * pesos[2]) / 100 + pesos[1];
                break;
            case completo:
                retorno = 100;
                break;
        }

        return retorno;
    }

    /**
     * Takes the year from indexes 6-9, the month from 3-4 and the day from 0-1, then appends
     * everything from index 10 so the time part survives; input shorter than 10 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String toDBDate(String BRDate) {
        return BRDate.substring(6,10)+"-"+BRDate.substring(3,5)+"-"+
                BRDate.substring(0,2)+BRDate.substring(10);
    }

    /**
     * Reverse of toDBDate: day from 8-9, month from 5-6, year from 0-3, then the rest from index
     * 10.
     */
    public static String toBRDate(String DBDate) {
        return DBDate.substring(8,10)+"/"+DBDate.substring(5,7)+"/"+
                DBDate.substring(0,4)+DBDate.substring(10);
    }

    public static boolean isBRDate(String BRDate) {
        String data_test = "dd/mm/aaaa hh:mm:ss";
        boolean valid = true;

        // Requires exactly 19 characters, the template's length, then checks only the separator
        // positions; digits and the space at index 10 are not checked.
        if(BRDate.length() != data_test.length()) valid = false;
        else
        if(BRDate.charAt(2) != '/' || BRDate.charAt(5) != '/' ||
                BRDate.charAt(13) != ':' || BRDate.charAt(16) != ':' ) valid = false;

        return valid;
    }

    public static boolean isDBDate(String DBDate) {
        String data_test = "dd/mm/aaaa hh:mm:ss";
        boolean valid = true;

        // Only the template's length is used here, so a date-only string without a time fails.
        if(DBDate.length() != data_test.length()) valid = false;
        else
        if(DBDate.charAt(4) != '-' || DBDate.charAt(7) != '-' ||
                DBDate.charAt(13) != ':' || DBDate.charAt(16) != ':' ) valid = false;

        return valid;
    }

}
