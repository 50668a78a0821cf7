/*
 * The app's main menu screen. Its buttons start the profile, payment, catalog, about and brand
 * screens, or open a dialog pointing to the app's store page. The options menu offers help FAQs, a
 * sync prompt and a tutorial video. The click handlers call ApplicationPraVender.locked() before
 * starting an activity or showing a dialog. A "TagNovoPagamento" counter kept through DAL controls
 * a "new" marker on the payment button. On each resume, missing mandatory profile fields can
 * trigger a dialog that leads to the profile screen.
 */
package com.pridara.pra_vender.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.activity.AboutActivity;
import com.pridara.pra_vender.activity.MarcasActivity;
import com.pridara.pra_vender.activity.PagamentoActivity;
import com.pridara.pra_vender.activity.PerfilActivity;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.pridara.pra_vender.database.dal.DAL;
import com.helpshift.Helpshift;

import java.util.HashMap;

public class MenuFragment extends DefaultFragment {

    private Button aboutButton;
    private Button marcasButton;

    /**
     * Captured in onCreate; used there and by the overflow tutorial item.
     */
    private Activity mActivity;

    private View catalogButton,
            clientButton,
            estoqueButton,
            pedidosButton,
            vendasButton,
            entregasButton,
            caixaButton,
            perfilButton,
            pagamentoButton;

    /**
     * Reassigned on every onCreateOptionsMenu so onOptionsItemSelected can match items by
     * identity.
     */
    private MenuItem mMenuAjudaItem,
            mMenuSynchroItem,
            mMenuVideoTutorialItem;

    private View helpButton;

    /**
     * Never read.
     */
    private String jtabs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The general tutorial key is set before startTutorialVideoYoutube, which runs once per
        // fragment creation.
        mKeyPreferenceVideoTutorial = mActivity.getResources().getString(R.string.preferences_video_tutorial_geral);
        AppCore.bncProtect(mActivity.getApplicationContext());
        setHasOptionsMenu(true);
        startTutorialVideoYoutube(mActivity, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        mMenuAjudaItem = menu.findItem(R.id.ajuda);
        mMenuSynchroItem = menu.findItem(R.id.synchro);
        mMenuVideoTutorialItem = menu.findItem(R.id.assistir_video_tutorial);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items are matched by reference, not by id. super.onOptionsItemSelected is always called,
        // and its value is returned even when an item was handled here.
        if (item == mMenuAjudaItem) {
            // The screen name goes to Helpshift under "tela" as custom metadata for the FAQ view.
            HashMap customMetadata = new HashMap();
            customMetadata.put("tela", "MenuFragment");
            Helpshift.showFAQs(getActivity(), customMetadata);
        } else if (item == mMenuSynchroItem) {
            // Synchronisation is offered only when a network is reported available;
            // ApplicationPraVender asks the user to confirm.
            if (UtilCore.isNetworkAvailable(getActivity())) {
                ApplicationPraVender.showQuestionSynchronise(getResources().getString(R.string.question_synchro_message2));
            } else {
                Toast.makeText(getActivity(), "Verifique sua internet.", Toast.LENGTH_SHORT).show();
            }
        } else if (item == mMenuVideoTutorialItem) {
            startTutorialFromOverflowMenuVideoYoutube(mActivity);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_menu, container, false);

        setupViews(fragmentView);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupViews(View fragment) {

        // Runs before the buttons are wired; on first use it also creates the counter entry.
        verifyTagNovo(fragment);

        aboutButton = (Button) fragment.findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAboutActivity();
            }
        });

        catalogButton = fragment.findViewById(R.id.catalogoMenuButton);
        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCatalog();
            }
        });
        clientButton = fragment.findViewById(R.id.clientesMenuButton);
        clientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClient();
            }
        });
        estoqueButton = fragment.findViewById(R.id.estoqueMenuButton);
        estoqueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEstoque();
            }
        });
        pedidosButton = fragment.findViewById(R.id.pedidosMenuButton);
        pedidosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPedidos();
            }
        });
        vendasButton = fragment.findViewById(R.id.vendasMenuButton);
        vendasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVendas();
            }
        });
        entregasButton = fragment.findViewById(R.id.entregaMenuButton);
        entregasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEntregas();
            }
        });
        caixaButton = fragment.findViewById(R.id.caixaMenuButton);
        caixaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaixa();
            }
        });
        perfilButton = fragment.findViewById(R.id.perfilButton);
        perfilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPerfil();
            }
        });
        pagamentoButton = fragment.findViewById(R.id.pagamentosMenuButton);
        pagamentoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPagamento();
            }
        });

        // The brand button is hidden and gets no listener.
        marcasButton = (Button) fragment.findViewById(R.id.brandButton);
        marcasButton.setVisibility(View.GONE);

        // These six buttons are dimmed to 25% opacity; each opens the store dialog instead of a
        // screen.
        vendasButton.setAlpha(0.25f);
        clientButton.setAlpha(0.25f);
        entregasButton.setAlpha(0.25f);
        pedidosButton.setAlpha(0.25f);
        estoqueButton.setAlpha(0.25f);
        caixaButton.setAlpha(0.25f);

        Button desejaSerRevendedor = (Button) fragment.findViewById(R.id.desejaSerRevendedorButton);
        // Opens MarcasActivity with the value "MenuActivity" under the key that MarcasFragment
        // reads, which selects its lead-brand list.
        desejaSerRevendedor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQueroSerRevendedor();
            }
        });
    }

    public void showPerfil() {
        ApplicationPraVender.locked();
        Intent perfilIntent = new Intent(getActivity(), PerfilActivity.class);
        startActivity(perfilIntent);
    }

    /**
     * A missing entry is stored as "0". The marker is shown while the count is below 2. It is only
     * ever set visible here, so at 2 or more the layout's own visibility applies. The stored value
     * must parse as a decimal integer.
     */
    public void verifyTagNovo(View fragment) {
        AppCore.dal();
        String tagValue = DAL.GetDBInfo("TagNovoPagamento");
        if (tagValue == null) {
            tagValue = "0";
            AppCore.dal();
            DAL.SetDBInfo("TagNovoPagamento", tagValue);
        }
        if (Integer.valueOf(tagValue) < 2) {
            fragment.findViewById(R.id.marcadorNovoCobranca).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example run: the view is created and the entry is stored as "0", so the marker shows.
     * Opening payments raises it to "1"; the next view still shows the marker. Opening payments
     * again gives "2", and later views hide it. A missing entry is only initialised to "0", not
     * counted.
     */
    public void updateTagNovo() {
        AppCore.dal();
        String tagValue = DAL.GetDBInfo("TagNovoPagamento");
        if (tagValue == null) {
            tagValue = "0";
            AppCore.dal();
            DAL.SetDBInfo("TagNovoPagamento", tagValue);
        }
        else if (Integer.valueOf(tagValue) < 2) {
            AppCore.dal();
            // String concatenation turns the incremented int back into the stored text.
            DAL.SetDBInfo("TagNovoPagamento", "" + ((Integer.valueOf(tagValue)) + 1));
        }
    }

    public void showPagamento() {
        // The counter is bumped before leaving, so the next verifyTagNovo call sees the new value.
        updateTagNovo();
        ApplicationPraVender.locked();
        Intent pagamentoIntent = new Intent(getActivity(), PagamentoActivity.class);
        startActivity(pagamentoIntent);
    }

    @UiThread
    public void showCaixa() {
        ApplicationPraVender.locked();
        displayAlertGotoMultimarca();
    }

    @UiThread
    public void showEntregas() {
        ApplicationPraVender.locked();
        displayAlertGotoMultimarca();
    }

    @UiThread
    public void showPedidos() {
        ApplicationPraVender.locked();
        displayAlertGotoMultimarca();
    }

    @UiThread
    public void showQueroSerRevendedor() {
        ApplicationPraVender.locked();
        Intent selecaoDeMarcasIntent = new Intent(getActivity(), MarcasActivity.class);
        selecaoDeMarcasIntent.putExtra(getResources().getString(R.string.marcas), "MenuActivity");
        startActivity(selecaoDeMarcasIntent);
    }

    @UiThread
    public void showMarcas() {
        // Only locks; nothing is started.
        ApplicationPraVender.locked();
    }

    @UiThread
    public void showVendas() {
        ApplicationPraVender.locked();
        displayAlertGotoMultimarca();
    }

    @UiThread
    public void showClient() {
        ApplicationPraVender.locked();
        displayAlertGotoMultimarca();
    }

    @UiThread
    public void showEstoque() {
        ApplicationPraVender.locked();
        displayAlertGotoMultimarca();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
        // Checked on every resume, so the profile dialog can reappear each time the screen
        // returns.
        showPerfilCamposObrigatorios();
    }

    @UiThread
    public void showCatalog() {
        ApplicationPraVender.locked();
        Intent catalogIntent = new Intent(getActivity(), ProductListActivity.class);
        startActivity(catalogIntent);
    }

    public void showAboutActivity() {
        ApplicationPraVender.locked();
        Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
        startActivity(aboutIntent);
    }

    public void showPerfilCamposObrigatorios() {
        // A positive result shows the dialog. Exactly 1 also adds a "later" button; larger values
        // leave only the button that opens the profile.
        int temCampoPerfilFaltando = AppData.pedeInformacoesObrigatorias();

        if (temCampoPerfilFaltando > 0) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.dialog_campos_obrigatorios_title));

            alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.dialog_campos_obrigatorios_messege));
            alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_campos_obrigatorios_button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showPerfil();
                        }
                    });

            if (temCampoPerfilFaltando == 1) {
                alertDialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_campos_obrigatorios_button_depois),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            // Shown through runOnUiThread. Any exception while showing, for example because the
            // activity's window is gone, is logged and not rethrown.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        alertDialogBuilder.show();
                    } catch (Exception ex) {
                        UtilCore.crashlyticsLogException(ex);
                    }
                }
            });
        }
    }

    /**
     * Uses the framework AlertDialog, not the support one. It is not cancelable, so only its two
     * buttons close it. The positive button opens this app's page through a market: URI; on a
     * device where no activity handles that scheme the failure is only logged.
     */
    public void displayAlertGotoMultimarca() {
        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(this.getActivity());
        String titulo = getResources().getString(R.string.gotomultimarca_title);
        String descri = getResources().getString(R.string.gotomultimarca_description);

        builder.setCancelable(false);

        builder.setTitle(titulo);
        builder.setMessage(descri)
                .setNegativeButton(getResources().getString(R.string.gotomultimarca_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .setPositiveButton(getResources().getString(R.string.gotomultimarca_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=com.pridara.pra_vender"));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            UtilCore.crashlyticsLogException(ex);
                        }
                    }
                });

        // The dialog is created and shown on the UI thread, and a failure is logged rather than
        // rethrown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    builder.create().show();
                } catch (Exception ex) {
                    UtilCore.crashlyticsLogException(ex);
                }
            }
        });
    }
}
