// Stand-in for Helpshift: the help-desk service can't be reached here. install and login only
// keep what they are given; showFAQs shows a plain AlertDialog naming the screen ("tela") and mode
// ("modo") the FAQs were asked for.
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import java.util.Map;

public final class Helpshift {

    private static boolean installed;
    private static String userEmail;

    private Helpshift() {
    }

    public static void install(Application application, String apiKey, String domain, String appId, Map config) {
        installed = true;
    }

    public static void login(String identifier, String name, String email) {
        userEmail = email;
    }

    public static void showFAQs(Activity activity, Map metadata) {
        StringBuilder message = new StringBuilder("Perguntas frequentes");
        Object screen = metadata != null ? metadata.get("tela") : null;
        Object mode = metadata != null ? metadata.get("modo") : null;
        if (screen != null) {
            message.append("\nTela: ").append(screen);
        }
        if (mode != null) {
            message.append("\nModo: ").append(mode);
        }
        message.append("\n\nA central de ajuda não está disponível aqui.");
        new AlertDialog.Builder(activity)
                .setTitle("Ajuda")
                .setMessage(message.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
