/*
 * Adds, edits or deletes one payment of a sale (Venda), chosen by ids passed in the hosting
 * activity's intent. onCreate reads those extras and builds the Venda. onCreateView then wires the
 * value field and the two spinners, then the date field, then the buttons. The payment-form
 * spinner drives the installments spinner. mCalSeceleted is shared by the date picker and the save
 * handlers, and is read only when a button is clicked. Each action that changes the Venda calls
 * save() and then finishes the activity.
 */
package com.pridara.pra_vender.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.CustomEditText;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilDecimalFormater;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.activity.CondicaoPagamentoActivity;
import com.pridara.pra_vender.activity.MenuActivity;
import com.helpshift.Helpshift;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CondicaoPagamentoFragment extends DefaultFragment {

    private EditText mEditTextSelecionarData;
    private RippleView mButtonSelecionarData;

    private Spinner mSpinnerEscolhaPagamentos;
    private Spinner mSpinnerVezesPagamento;
    private CustomEditText mEditTextValor;

    private TextView mTextViewValorTotalPago;
    private TextView mTextViewValorTotalRestante;
    private TextView mTextViewWarning;
    private CardView mLayoutWarning;

    private View mFragmentView;

    /**
     * Date the payment is stored with. It stays null until setupSelecionarDataLayout (edit mode),
     * setupBotoesPagamento (new mode) or showSelecaoDeData fills it; the picker's OK replaces it
     * with a new instance.
     */
    private Calendar mCalSeceleted;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    private RelativeLayout mLayoutQuantidadeDeVezes;


    //payment
    private long mVendaId;
    /**
     * -1 when the intent carries no payment id; every setup method takes -1 to mean "new payment"
     * and any other value to mean "edit this payment".
     */
    private long mPaymentId;
    /**
     * Remaining amount from the intent, default -1; only a value above zero shows the warning card
     * and pre-fills the value field.
     */
    private long mRestaPagamento;
    /**
     * Chooses between the delivery and sale themes in setupColor.
     */
    private boolean mModeEntrega;

    private Venda venda;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        setHasOptionsMenu(true);

        // All extras fall back to -1 or false when absent, so a bare intent opens the screen in
        // new-payment mode with no warning.
        mPaymentId = getActivity().getIntent().getLongExtra(getActivity().getResources().getString(R.string.payment_id_for_update), -1);
        mVendaId = getActivity().getIntent().getLongExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda), -1);
        mRestaPagamento = getActivity().getIntent().getLongExtra("valorRestantePagamento", -1);
        mModeEntrega = getActivity().getIntent().getBooleanExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega),false);

        venda = new Venda(mVendaId);

        setupColor();
    }

    /**
     * Casts the host to CondicaoPagamentoActivity, so this fragment can only live in that
     * activity. Both branches share the same toolbar coloring call; only the theme resource
     * differs.
     */
    public void setupColor(){
        CondicaoPagamentoActivity condicaoPagamentoActivity = (CondicaoPagamentoActivity) getActivity();
        if (mModeEntrega){
            condicaoPagamentoActivity.setTheme(R.style.EntregaTheme);
            UtilColor.setupActivityColor(condicaoPagamentoActivity,condicaoPagamentoActivity.getToolbar());
        }else{

            condicaoPagamentoActivity.setTheme(R.style.VendaTheme);
            UtilColor.setupActivityColor(condicaoPagamentoActivity,condicaoPagamentoActivity.getToolbar());

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pagamento, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * res starts true so the two handled items report the event as consumed; any other item is
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            case R.id.ajuda:
                HashMap<String, String> customMetadata = new HashMap<String, String>();
                // Tags the help request with the screen name under the key "tela".
                customMetadata.put("tela", "PagamentoFragment");
                Helpshift.showFAQs(getActivity(), customMetadata);
                break;


            case R.id.voltar_menu:
                // Opens the menu screen and finishes this one; the keyboard is hidden first so it
                // does not stay open over the next screen.
                Intent intentMenuActivity = new Intent(getActivity(), MenuActivity.class);
                startActivity(intentMenuActivity);
                UtilViews.hideSoftKeyboard(getActivity());
                getActivity().finish();
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }


    /**
     * The order matters: setupCondicaoPagamento finds the value field and spinners that
     * validateFields and the button handlers use. setupSelecionarDataLayout loads the stored date
     * into mCalSeceleted before setupBotoesPagamento checks it for null in new mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_condicao_pagamento, container, false);

        setupCondicaoPagamento();
        setupSelecionarDataLayout();
        setupBotoesPagamento();
        return mFragmentView;
    }


    /**
     * Passes only if the value parses to more than zero and the payment-form spinner is off
     * position 0, the "Escolha" placeholder. Each failed check gives its own feedback, so both
     * messages can show at once.
     */
    private boolean validateFields() {

        boolean passed = false;

        long valorDoPagamento = UtilCore.getLongFromString(mEditTextValor.getText().toString());

        short formaDoPagamento = (short) mSpinnerEscolhaPagamentos.getSelectedItemPosition();

        if (valorDoPagamento > 0 && formaDoPagamento != 0) {
            passed = true;
        } else {

            if (valorDoPagamento <= 0) {
                mEditTextValor.setError("Selecione o valor do pagamento");
            }
            if (formaDoPagamento == 0) {
                Toast.makeText(getActivity(), "Selecione a forma de pagamento", Toast.LENGTH_SHORT).show();
            }
        }

        return passed;
    }


    public void setupBotoesPagamento() {

        // New mode shows the add/close layout. An existing payment shows the delete/update layout
        // instead.
        if (mPaymentId == -1) { // modo novo
            RelativeLayout layoutEditarPagamento = (RelativeLayout) mFragmentView.findViewById(R.id.layout_editar_pagamento);
            RelativeLayout layoutNovoPagamento = (RelativeLayout) mFragmentView.findViewById(R.id.layout_novo_pagamento);

            // Defaults the payment date to today unless a date was already chosen.
            if (mCalSeceleted == null) {
                mCalSeceleted = Calendar.getInstance();
                mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
            }

            layoutNovoPagamento.setVisibility(View.VISIBLE);
            layoutEditarPagamento.setVisibility(View.GONE);


            Button buttonFechar = (Button) mFragmentView.findViewById(R.id.button_fechar);
            buttonFechar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            Button buttonAdicionarPagamento = (Button) mFragmentView.findViewById(R.id.button_adicionar_pagamento);

            buttonAdicionarPagamento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateFields()) {

                        long valorDoPagamento = UtilCore.getLongFromString(mEditTextValor.getText().toString());
                        Venda.pay_form formaDoPagamento = getSelectedPaymentForm();
                        // Forms whose qtd is 1 always save one installment. Otherwise the spinner
                        // position is 0-based over "1x".."Nx", so position 2 saves 3.
                        int quantidadeDeVezes = 1;

                        if(formaDoPagamento.qtd>1){
                            quantidadeDeVezes = mSpinnerVezesPagamento.getSelectedItemPosition()+1;
                        }

                        // The date comes from mCalSeceleted as it is at click time, so a date
                        // picked after the screen opened is used.
                        venda.addPayment(
                                valorDoPagamento,
                                mCalSeceleted.getTime(),
                                formaDoPagamento,
                                (short) quantidadeDeVezes);

                        venda.save();

                        getActivity().finish();
                    }
                }
            });


        } else {

            RelativeLayout layoutEditarPagamento = (RelativeLayout) mFragmentView.findViewById(R.id.layout_editar_pagamento);
            RelativeLayout layoutNovoPagamento = (RelativeLayout) mFragmentView.findViewById(R.id.layout_novo_pagamento);

            layoutNovoPagamento.setVisibility(View.GONE);
            layoutEditarPagamento.setVisibility(View.VISIBLE);

            Button buttonExcluirPagamento = (Button) mFragmentView.findViewById(R.id.button_excluir);

            buttonExcluirPagamento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Deletes without validating or asking, then saves and closes.
                    venda.remPayment(mPaymentId);
                    venda.save();

                    getActivity().finish();
                }
            });


            Button buttonAtualizarPagamento = (Button) mFragmentView.findViewById(R.id.button_atualizar);

            buttonAtualizarPagamento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateFields()) {
                        // The amount here is parsed as a decimal and scaled to hundredths with
                        // rounding, so 12.5 becomes 1250 and 0.005 becomes 1. The add path uses
                        // UtilCore.getLongFromString instead.
                        long valorDoPagamento = Math.round(UtilCore.getDoubleFromString(mEditTextValor.getText().toString()) * 100);
                        Venda.pay_form formaDoPagamento = getSelectedPaymentForm();
                        int quantidadeDeVezes = 1;

                        if(formaDoPagamento.qtd>1){
                            quantidadeDeVezes = mSpinnerVezesPagamento.getSelectedItemPosition() + 1;
                        }

                        venda.changePayment(
                                mPaymentId,
                                valorDoPagamento,
                                mCalSeceleted.getTime(),
                                formaDoPagamento,
                                (short) quantidadeDeVezes);

                        venda.save();

                        getActivity().finish();
                    }
                }
            });


        }

    }

    /**
     * Subtracts 1 to skip the "Escolha" placeholder, so spinner position 1 maps to pay_forms index
     * 0. The save handlers call this only after validateFields has rejected position 0.
     */
    private Venda.pay_form getSelectedPaymentForm() {
        int selectedPosition = mSpinnerEscolhaPagamentos.getSelectedItemPosition() -1;

        return venda.pay_forms.get(selectedPosition);
    }

    public void setupCondicaoPagamento() {

        mTextViewWarning = (TextView) mFragmentView.findViewById(R.id.text_warning);
        mLayoutWarning = (CardView) mFragmentView.findViewById(R.id.layout_warning);

        mEditTextValor = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_valor_pago);
        mSpinnerEscolhaPagamentos = (Spinner) mFragmentView.findViewById(R.id.spinner_forma_pagamento);
        mSpinnerVezesPagamento = (Spinner) mFragmentView.findViewById(R.id.spinner_quantidade_de_vezes);


        mLayoutQuantidadeDeVezes = (RelativeLayout) mFragmentView.findViewById(R.id.layout_quantidade_vezes);

        // One formatter with exactly two fraction digits is used for the warning, the totals and
        // the edited value, so 1234.5 shows as 1,234.50 or 1.234,50 depending on the device
        // locale.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        if (mRestaPagamento > 0) {
            //seta o text warning
            mLayoutWarning.setVisibility(View.VISIBLE);

            String valorRestantePagamentro =  formatter.format(UtilCore.getDoubleFromLong(mRestaPagamento));

            // The formatted remaining amount is inserted into the string resource's format
            // placeholder.
            mTextViewWarning.setText(
                    String.format(getResources().getString(R.string.text_warning_pagamento_restante), valorRestantePagamentro));

            //auto fill no campo valor
            mEditTextValor.setText(valorRestantePagamentro);
        }else{
            mLayoutWarning.setVisibility(View.GONE);
        }


        mTextViewValorTotalPago = (TextView) mFragmentView.findViewById(R.id.text_view_valor_total_pago);
        mTextViewValorTotalRestante = (TextView) mFragmentView.findViewById(R.id.text_view_valor_total_restante);

        // Totals come from venda.summary() as stored; they are not recomputed as the user types.
        mTextViewValorTotalPago.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(venda.summary().paid_value)));
        mTextViewValorTotalRestante.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(venda.summary().balance_value)));


        ScrollView scrollParent = (ScrollView) mFragmentView.findViewById(R.id.parent_scroll_view_pagamento);
        scrollParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                UtilViews.hideSoftKeyboard(getActivity());
                // Returning false leaves the touch to the ScrollView, so scrolling still works
                // while the keyboard is dismissed.
                return false;
            }
        });


        // Position 0 is the "Escolha" placeholder, so spinner position p shows pay_forms entry
        // p-1.
        ArrayList<String> escolhaPagamentoOpcoes = new ArrayList<>();
        escolhaPagamentoOpcoes.add("Escolha");
        for(Venda.pay_form pay_form : venda.pay_forms){
            escolhaPagamentoOpcoes.add(pay_form.descrit);
        }

        ArrayAdapter<String> escolhaPagamentosAdapter = new ArrayAdapter<>(getActivity(),R.layout.custom_spinner_item, escolhaPagamentoOpcoes);
        escolhaPagamentosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerEscolhaPagamentos.removeAllViews();
        mSpinnerEscolhaPagamentos.setAdapter(escolhaPagamentosAdapter);
        mSpinnerEscolhaPagamentos.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner spinner, View view, int i, long l) {
                updatePaymentInstallmentsAvailableForSelectedPaymentForm();
            }
        });

        // Starts on the placeholder; in edit mode the loop below moves the selection to the stored
        // form.
        mSpinnerEscolhaPagamentos.setSelection(0);


        if(mPaymentId != -1){
            int position = 0;
            for(int i = 0; i<venda.pay_forms.size();i++){
                Venda.pay_form formaDePagamento = venda.pay_forms.get(i);
                // Matches by form id. If no form matches, the spinner stays on the placeholder and
                // validateFields will reject a save until a form is chosen.
                if(venda.getPayment(mPaymentId).payForm.id == formaDePagamento.id){
                    position = i;
                    mSpinnerEscolhaPagamentos.setSelection(position+1);
                    break;
                }
            }


            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            // Replaces any remaining-amount pre-fill with the stored payment value, shown with two
            // decimals.
            mEditTextValor.setText(formatter.format(UtilCore.getDoubleFromLong(venda.getPayment(mPaymentId).value)));
        }


        // The formatting watcher is attached only after the field has been filled above.
        mEditTextValor.addTextChangedListener(new UtilDecimalFormater(mEditTextValor));


        // Rebuilds the installments row for the selection now set, whether or not the selection
        // listener has run.
        updatePaymentInstallmentsAvailableForSelectedPaymentForm();
    }

    /**
     * Rebuilds the installments spinner for the chosen form. The row is hidden for the placeholder
     * and for forms with qtd 1. Otherwise it shows qtd options, e.g. qtd 4 gives
     * "1x","2x","3x","4x". The adapter is rebuilt only when the row ends up visible; a hidden row
     * keeps its old adapter, which the save handlers do not read because they check qtd first.
     */
    public void updatePaymentInstallmentsAvailableForSelectedPaymentForm(){
        int selectedPaymentFormPosition = mSpinnerEscolhaPagamentos.getSelectedItemPosition();
        ArrayList<String> escolhaVezesOpcoes = new ArrayList<>();

        if(selectedPaymentFormPosition == 0){
            mLayoutQuantidadeDeVezes.setVisibility(View.GONE);
        }else {
            selectedPaymentFormPosition--;
            Venda.pay_form formaDePagamento = venda.pay_forms.get(selectedPaymentFormPosition);

            if(formaDePagamento.qtd == 1){
                mLayoutQuantidadeDeVezes.setVisibility(View.GONE);
            }else{
                mLayoutQuantidadeDeVezes.setVisibility(View.VISIBLE);
                for(int i = 1; i<=formaDePagamento.qtd;i++){
                    escolhaVezesOpcoes.add(i + "x");
                }
            }

        }

        if(mLayoutQuantidadeDeVezes.getVisibility() == View.VISIBLE){
            ArrayAdapter<String> escolhaVezesAdapter = new ArrayAdapter<>(getActivity(),R.layout.custom_spinner_item, escolhaVezesOpcoes);
            escolhaVezesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


            mSpinnerVezesPagamento.removeAllViews();
            mSpinnerVezesPagamento.setAdapter(escolhaVezesAdapter);
            // In edit mode, stored installments n select position n-1, e.g. 3 installments select
            // "3x". This happens only when the new form offers at least n options.
            if(mPaymentId != -1 && venda.getPayment(mPaymentId).installments <= escolhaVezesOpcoes.size()){

                mSpinnerVezesPagamento.setSelection(venda.getPayment(mPaymentId).installments - 1);

            } else {
                // A new payment, or a form that allows fewer installments than stored, starts on
                // "1x": the spinner keeps its old position over a new adapter, maybe past its end.
                mSpinnerVezesPagamento.setSelection(0);
            }

        }

    }


    /**
     * New mode shows today's date as text but leaves mCalSeceleted to setupBotoesPagamento. Edit
     * mode fills both the text and mCalSeceleted from the stored payment date.
     */
    public void setupSelecionarDataLayout() {
        mEditTextSelecionarData = (EditText) mFragmentView.findViewById(R.id.edit_text_selecionar_data);

        if (mPaymentId == -1) {// modo novo
            mEditTextSelecionarData.setText(UtilsDates.getTodayStringDate(mSimpleDateFormat));
        } else {
            mEditTextSelecionarData.setText(mSimpleDateFormat.format(venda.getPayment(mPaymentId).date));
            if (mCalSeceleted == null) {
                mCalSeceleted = Calendar.getInstance();
            }
            mCalSeceleted.setTime(venda.getPayment(mPaymentId).date);

        }

        mButtonSelecionarData = (RippleView) mFragmentView.findViewById(R.id.button_selecionar_data);

        // The picker opens when the ripple animation completes, not on the initial touch.
        mButtonSelecionarData.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                showSelecaoDeData();
            }
        });


    }

    public void showSelecaoDeData() {

        // Falls back to today if nothing has set the calendar yet.
        if (mCalSeceleted == null) {
            mCalSeceleted = Calendar.getInstance();
            mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        }

        // The builder takes three day-month-year triples: the earliest allowed date, the latest,
        // then the initial one. Here the earliest date is the same day and month one year back.
        // Both the latest and the initial date are the current selection. So no date after the
        // current selection can be picked, and picking an earlier date narrows the range the next
        // time the picker opens.
        Dialog.Builder datePickerBuilder = new DatePickerDialog.Builder(mCalSeceleted.get(Calendar.DAY_OF_MONTH), mCalSeceleted.get(Calendar.MONTH), mCalSeceleted.get(Calendar.YEAR) - 1, mCalSeceleted.get(Calendar.DAY_OF_MONTH), mCalSeceleted.get(Calendar.MONTH), mCalSeceleted.get(Calendar.YEAR), mCalSeceleted.get(Calendar.DAY_OF_MONTH), mCalSeceleted.get(Calendar.MONTH), mCalSeceleted.get(Calendar.YEAR)) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                // A fresh Calendar carries the current time of day; only year, month and day are
                // set from the dialog.
                mCalSeceleted = Calendar.getInstance();
                mCalSeceleted.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());

                // The field shows the picked date in the same dd/MM/yyyy pattern used elsewhere on
                // this screen.
                mEditTextSelecionarData.setText(dialog.getFormattedDate(mSimpleDateFormat));

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };

        // Button labels come from string resources; the positive action triggers
        // onPositiveActionClicked above.
        datePickerBuilder.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button)).negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));

        DialogFragment fragment = DialogFragment.newInstance(datePickerBuilder);
        // Shown with no tag, so each call opens a new picker dialog.
        fragment.show(getFragmentManager(), null);
    }


}
