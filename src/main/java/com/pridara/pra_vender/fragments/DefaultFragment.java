/*
 * Base fragment that launches tutorial videos and reacts to the tutorial events. Subclasses set
 * mKeyPreferenceVideoTutorial before calling either launcher. startTutorialVideoYoutube opens
 * YoutubeVideoActivity only while that key is unset in preferences and the network is up, then
 * sets the key. The overflow-menu launcher plays the video regardless of the key. Between onStart
 * and onStop the fragment is subscribed on the default EventBus to three sticky tutorial events;
 * each one is consumed and shows a custom toast, and the "never watch" event also marks all eight
 * tutorial keys.
 */
package com.pridara.pra_vender.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.activity.YoutubeVideoActivity;
import com.pridara.pra_vender.events.TutorialNeverWatchVideoEvent;
import com.pridara.pra_vender.events.TutorialWatchLaterVideoEvent;
import com.pridara.pra_vender.events.TutorialWatchVideoEvent;
import com.squareup.leakcanary.RefWatcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragmento padrao para controle do RefWatcher e tutorial video
 */

public class DefaultFragment extends Fragment {
    /**
     * Serves both as the "already shown" flag in preferences and as the lookup key for
     * UtilCore.getTutorialVideoUrl, so it must be set before either launcher runs, as
     * EntregasListaFragment does in onCreate.
     */
    protected String mKeyPreferenceVideoTutorial;

    /**
     * Controle de Memoria
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ("Marca_Exemplo".equals("Develop_min_21_with_flavor")) {
            RefWatcher refWatcher = ApplicationPraVender.getRefWatcher(getActivity());
            refWatcher.watch(this);
        }
    }

    /**
     * Inicia video tutorial.
     * Verifica a rede e o unico fator de repeticao.
     */
    protected void startTutorialVideoYoutube(Activity activity, boolean activateOptionMenu) {
        boolean result;
        try {
            // When offline this path does nothing and shows no message, unlike the overflow-menu
            // launcher.
            result = UtilCore.isNetworkAvailable(activity);
            if (result) {
                // A true value means the key was already marked, so the automatic video opens once
                // per key until that preference is cleared.
                boolean openYoutubeVideo = UtilCore.readPreferences(activity, mKeyPreferenceVideoTutorial);
                if (!openYoutubeVideo) {
                    // The flag is saved before the URL lookup and the launch, so if either throws,
                    // the exception is caught and the video is still counted as shown.
                    UtilCore.saveEditPreferences(getActivity(), mKeyPreferenceVideoTutorial, true);
                    String videoId = UtilCore.getTutorialVideoUrl(getActivity(), mKeyPreferenceVideoTutorial);
                    final Intent intent = new Intent(activity, YoutubeVideoActivity.class);
                    intent.putExtra("video_url_request", videoId);
                    // Forwards the caller's flag unchanged. EntregasListaFragment passes false
                    // here.
                    intent.putExtra("video_two_option_dialog", activateOptionMenu);
                    activity.startActivity(intent);
                }
            }
        } catch (Exception e) {
            // Any failure from the network check, the preferences or the launch is only logged,
            // and the fragment carries on.
            e.printStackTrace();
        }
    }

    /**
     * Exibe o overlay de erro de rede.
     */
    private void showNetworkError() {
        // Reached only from the overflow-menu launcher when the network check fails.
        Toast toast = Toast.makeText(getContext(), "Conecte-se à internet.", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Abre a versao forcada do tutorial apartir do menu de opcoes.
     */
    protected void startTutorialFromOverflowMenuVideoYoutube(Activity activity) {
        boolean result;
        try {
            result = UtilCore.isNetworkAvailable(activity);
            if (result) {
                // Neither reads nor writes the preference flag, so the user can replay the video
                // from the menu any number of times.
                String videoId = UtilCore.getTutorialVideoUrl(getActivity(), mKeyPreferenceVideoTutorial);
                final Intent intent = new Intent(activity, YoutubeVideoActivity.class);
                intent.putExtra("video_url_request", videoId);
                intent.putExtra("video_instant_play", true);
                activity.startActivity(intent);
            } else {
                showNetworkError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop. Because the subscriptions are sticky, the
        // latest sticky event of each type posted while stopped is delivered right after
        // registering.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTutorialWatchVideoEvent(TutorialWatchVideoEvent event) {
        if (event != null) {
            // Removing the sticky event consumes it, so a fragment that registers later does not
            // show the toast again.
            EventBus.getDefault().removeStickyEvent(event);
            showOptionMenu();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTutorialNeverWatchVideoEvent(TutorialNeverWatchVideoEvent event) {
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
            // The keys are marked before the toast is shown, so from now on
            // startTutorialVideoYoutube finds every key set and opens nothing automatically.
            neverAskToShowVideo();
            showOptionMenu();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTutorialWatchLaterVideoEvent(TutorialWatchLaterVideoEvent event) {
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
            showOptionMenu();
        }
    }

    /**
     * Salva o never ask again para que nunca mais o tutorial seja exibido.
     */
    private void neverAskToShowVideo() {
        // These are the same string resources that subclasses assign to
        // mKeyPreferenceVideoTutorial.
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_geral), true);
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_catalogo), true);
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_vendas), true);
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_revendedora), true);
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_entrega), true);
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_pedidos), true);
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_estoque), true);
        UtilCore.saveEditPreferences(getActivity(), getResources().getString(R.string.preferences_video_tutorial_caixa), true);
    }

    /**
     * Exibe a menssagem padrao para toda e qualquer menssagem que for fechada.
     */
    private void showOptionMenu() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflates toast_custom, using the activity's toast_layout_root view as the parent
        // argument.
        View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) getActivity().
                findViewById(R.id.toast_layout_root));
        Toast toast = new Toast(getActivity());
        // Anchored to the top and offset 70dp downward, converted to pixels by UtilViews and
        // rounded to an int.
        toast.setGravity(Gravity.TOP, 0, Math.round(UtilViews.convertDpToPixel(70.0F, getActivity())));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

}
