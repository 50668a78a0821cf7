/*
 * Shows a dialog that lists products with too little stock, lets the user choose how many units to
 * add for each, and then resumes the screen that opened it. The list comes from a sticky
 * ListEstoqueInsuficiente event, which must be posted before the view is created. Each item gets a
 * row with a quantity spinner, and each choice is kept in mHashMapSpinnerValues by product code.
 * Pressing Adicionar stores those quantities through Estoque. When every quantity reaches the
 * required amount, it calls back into the target fragment, chosen by a stored database value, so
 * the caller must also set a target fragment.
 */
package com.pridara.pra_vender.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.VendaDelivery;
import com.pridara.pra_vender.database.models.Estoque;
import com.rey.material.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EstoqueDialogFragment extends DialogFragment {

    private List<VendaDelivery.EstoqueInsuficiente> mListEstoqueInsuficiente;
    private LayoutInflater mLayoutInflater;
    private Button mButtonCancelar;
    private Button mButtonAdicionar;
    private LinearLayout mContainerLayout;
    private View mDialogView;
    /**
     * Chosen quantity per product, keyed by id_productCode. It is filled with each item's
     * suggested quantity while the rows are built, and updated whenever a spinner selection
     * changes.
     */
    private HashMap<Long,Integer> mHashMapSpinnerValues = new HashMap<Long,Integer>();

    public EstoqueDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Theme 0 keeps the default dialog theme; only the title bar is removed.
            this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The sticky event is read without being removed, so the same list is still available if
        // the view is created again.
        mListEstoqueInsuficiente = (EventBus.getDefault().getStickyEvent(VendaDelivery.ListEstoqueInsuficiente.class)).getListEstoqueWrapper();

        mDialogView = inflater
                .inflate(R.layout.dialog_fragment_estoque, container);

        mLayoutInflater = getActivity().getLayoutInflater();
        mContainerLayout = (LinearLayout) mDialogView.findViewById(R.id.container_dialog);
        mButtonCancelar = (Button) mDialogView.findViewById(R.id.button_cancelar);
        mButtonAdicionar = (Button) mDialogView.findViewById(R.id.button_adicionar);

        mButtonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The dialog closes first in every case; the caller is resumed only when
        // verificaEAdicionaTodosItens returns true.
        mButtonAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The stored PopUpAdicionaEstoque value names the screen that opened the dialog
                // and picks the callback, so the cast in each case must match the class of
                // getTargetFragment(). A value that matches no case just closes the dialog.
                switch (AppCore.dal().GetDBInfo("PopUpAdicionaEstoque")) {
                    case "VendaCatalogoFragment":
                        if (verificaEAdicionaTodosItens()) {
                            VendasCatalogoFragment mFragment = (VendasCatalogoFragment) getTargetFragment();
                            mFragment.executaJaEntreguei(true);
                        }
                        break;
                    case "ProductFragment":
                        if (verificaEAdicionaTodosItens()) {
                            ProductFragment mFragment = (ProductFragment) getTargetFragment();
                            mFragment.executaJaEntreguei(true);
                        }
                        break;
                    case "DefinirEntregaListIndividual":
                        if (verificaEAdicionaTodosItens()) {
                            DefinirEntregaListFragment mFragment = (DefinirEntregaListFragment) getTargetFragment();
                            mFragment.mAdapter.executaJaEntreguei(true);
                        }
                        break;
                    // The batch case calls the list adapter's executaLote instead of the
                    // single-item executaJaEntreguei(true).
                    case "DefinirEntregaListLote":
                        if (verificaEAdicionaTodosItens()) {
                            DefinirEntregaListFragment mFragment = (DefinirEntregaListFragment) getTargetFragment();
                            mFragment.mAdapter.executaLote();
                        }
                        break;
                }
            }
        });

        // Builds one row per short item and adds the rows to mContainerLayout in list order.
        for (int i = 0; i < mListEstoqueInsuficiente.size(); i++) {
            RelativeLayout layoutEstoqueRow = (RelativeLayout) mLayoutInflater.inflate(R.layout.list_adiciona_estoque_row, null);

            /* Set spinner Quantidade layout (values) */
            Spinner spinnerQuantidade = (Spinner) layoutEstoqueRow.findViewById(R.id.spinner_quantidade);

            ArrayList<String> quantidadeOpcoes = new ArrayList<>();

            // The options run from "0" to "49", so a spinner position equals the quantity it
            // shows; setSelection and the map both rely on this.
            for (int x = 0; x < 50; x++) {
                quantidadeOpcoes.add("" + x);
            }

            ArrayAdapter<String> quantidadeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, quantidadeOpcoes);

            quantidadeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            /* Clear the spinner's views before setting the adapter */
            spinnerQuantidade.removeAllViews();

            spinnerQuantidade.setAdapter(quantidadeAdapter);

            // The listener reads the product code back from this tag to know which map entry to
            // update.
            spinnerQuantidade.setTag(mListEstoqueInsuficiente.get(i).id_productCode);
            spinnerQuantidade.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Spinner parent, View view, int position, long id) {
                    Long productCodeId = (Long) parent.getTag();
                    mHashMapSpinnerValues.put(productCodeId, position);
                }
            });

            /* Find text views */
            TextView textViewNomeDoProduto = (TextView) layoutEstoqueRow.findViewById(R.id.textView_nome_produto);
            TextView textViewCodigo = (TextView) layoutEstoqueRow.findViewById(R.id.textView_codigo);
            TextView textViewEstoqueValor = (TextView) layoutEstoqueRow.findViewById(R.id.textView_estoque_valor);

            /* Set text values */
            textViewNomeDoProduto.setText(mListEstoqueInsuficiente.get(i).productName);
            textViewCodigo.setText(mListEstoqueInsuficiente.get(i).productCode);
            textViewEstoqueValor.setText("" + mListEstoqueInsuficiente.get(i).estoqueDisponivel);
            // Preselects the suggested amount; for example, quantidadeAdicionar 3 selects position
            // 3, which is shown as "3".
            spinnerQuantidade.setSelection(mListEstoqueInsuficiente.get(i).quantidadeAdicionar);
            // Stored directly so the map holds the suggested amount even if the user never touches
            // the spinner and no selection event arrives.
            mHashMapSpinnerValues.put(mListEstoqueInsuficiente.get(i).id_productCode, mListEstoqueInsuficiente.get(i).quantidadeAdicionar);
            /* add row to container */
            mContainerLayout.addView(layoutEstoqueRow);
        }

        return mDialogView;
    }

    /**
     * Passes each item's chosen quantity and product code to Estoque.addEstoque, then compares the
     * quantity with the required amount. Every item with a map entry is stored, even after another
     * has fallen short. With 3 required and 2 chosen, the 2 units are still added, but the method
     * returns false and the caller is not resumed. An item with no map entry is skipped and does
     * not change the result.
     */
    private boolean verificaEAdicionaTodosItens() {
        boolean ret = true;
        Estoque estoque = new Estoque();
        int spinnerValue;
        for (int i = 0; i < mListEstoqueInsuficiente.size(); i++) {
            if (mHashMapSpinnerValues.containsKey(mListEstoqueInsuficiente.get(i).id_productCode)) {
                spinnerValue = mHashMapSpinnerValues.get(mListEstoqueInsuficiente.get(i).id_productCode);
                estoque.addEstoque(spinnerValue, mListEstoqueInsuficiente.get(i).id_productCode);
                if (spinnerValue < mListEstoqueInsuficiente.get(i).quantidadeAdicionar)
                    ret = false;
            }
        }

        return ret;
    }

    @Override
    public void onResume() {
        // The dialog window exists by this point, so its size is set here: full screen width, with
        // a height that fits the rows.
        final ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public interface EstoqueDialogListner {
        void onFinishDialogEstoqueFragment();
    }

}
