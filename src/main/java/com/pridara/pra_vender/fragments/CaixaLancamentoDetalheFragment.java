/*
 * Drives a detail screen for a cash entry: the layout is inflated once, and every resume rebinds
 * its views and rebuilds its contents. A date field shows today's date or the last confirmed pick,
 * and a tap on its button opens a date picker bounded to one year either side of that date. A
 * value field gets a decimal formatter, a spinner gets the entry-type choices, and a collapsible
 * list of payment items is rebuilt, each item opening PagamentoActivity when tapped. State carried
 * between calls is the chosen Calendar, which survives resumes, and the fakePagamentos counter,
 * which the list-building loop sets and addOpcaoPagamento reads.
 */
package com.pridara.pra_vender.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.CustomEditText;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilDecimalFormater;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.PagamentoActivity;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class CaixaLancamentoDetalheFragment extends DefaultFragment {

    // Views
    private View mFragmentView;
    private RelativeLayout mHeaderFormasPagamento;
    private LinearLayout mLayoutAdicionarPagamentoContainer;
    private LinearLayout mLayoutPagamentoValores;
    private ImageView mDropDownFormasPagamento;
    private TextView mTextViewValorPago;
    private TextView mTextViewValorRestante;
    private TextView mTextViewValorRestanteTxt;
    private View mSeparatorAdicionarPagamento;
    private RippleView mButtonAdicionarPagamento;
    private EditText mEditTextSelecionarData;
    private CustomEditText mEditTextValor;
    private RippleView mButtonSelecionarData;

    /**
     * Shared between the list-building loop in setupAdicionarPagamentoLayout, which uses it as the
     * loop index, and addOpcaoPagamento, which reads it as the index of the item being built;
     * after the loop it holds the number of items added.
     */
    private int fakePagamentos;
    /**
     * One pattern, two-digit day and month and a four-digit year, used to print today's date, to
     * parse it for the picker seed and to format the confirmed pick, so the field text has one
     * format throughout.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Null until the picker is first opened or a date is confirmed; it outlives onResume, so a
     * picked date is shown again after the screen comes back.
     */
    private Calendar mCalSeceleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_caixa_lancamento_detalhe, container, false);

        // Any touch on the root hides the keyboard; returning false leaves the event unconsumed,
        // so normal touch handling still runs.
        mFragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UtilViews.hideSoftKeyboard(getActivity());
                return false;
            }
        });

        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each setup looks views up in mFragmentView, so onCreateView must have run first; because
        // this runs on every resume, listeners are set again and the payment list is cleared and
        // rebuilt each time.
        setupSelecionarDataLayout();
        setupLancamentoLayout();
        setupBotoesLancamento();
        setupAdicionarPagamentoLayout();
    }

    public void setupBotoesLancamento() {
        RelativeLayout layoutEditarLancamento = (RelativeLayout) mFragmentView.findViewById(R.id.layout_editar_lancamento);
        RelativeLayout layoutNovoLancamento = (RelativeLayout) mFragmentView.findViewById(R.id.layout_novo_lancamento);

        // The new-entry button group is always shown and the edit group always hidden, whatever
        // state the screen had.
        layoutNovoLancamento.setVisibility(View.VISIBLE);
        layoutEditarLancamento.setVisibility(View.GONE);

        Button buttonAdicionarLacamento = (Button) mFragmentView.findViewById(R.id.button_adicionar_lancamento);
        buttonAdicionarLacamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public void setupLancamentoLayout() {
        mEditTextValor = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_valor);
        mEditTextValor.addTextChangedListener(new UtilDecimalFormater(mEditTextValor));
        ScrollView scrollParent = (ScrollView) mFragmentView.findViewById(R.id.parent_scroll_view);
        // Same keyboard-hiding rule as the root view; returning false lets the ScrollView still
        // scroll on the touch.
        scrollParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UtilViews.hideSoftKeyboard(getActivity());
                return false;
            }
        });
        Spinner spinnerEscolhaLancamentos = (Spinner) mFragmentView.findViewById(R.id.spinner_forma_lancamento);

        // Position 0 is the prompt entry, so a real choice is at position 1 or 2.
        ArrayList<String> escolhaLancamentoOpcoes = new ArrayList<>(Arrays.asList("Escolha", "Pagamento", "Recebível"));
        ArrayAdapter<String> escolhaLancamentossAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, escolhaLancamentoOpcoes);
        escolhaLancamentossAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEscolhaLancamentos.removeAllViews();
        spinnerEscolhaLancamentos.setAdapter(escolhaLancamentossAdapter);
    }

    // adicionar pagamento layout
    public void setupAdicionarPagamentoLayout() {
        mLayoutAdicionarPagamentoContainer = (LinearLayout) mFragmentView.findViewById(R.id.layout_adicionar_pagamento);
        mLayoutPagamentoValores = (LinearLayout) mFragmentView.findViewById(R.id.layout_codincao_pagamento_valores);

        mHeaderFormasPagamento = (RelativeLayout) mFragmentView.findViewById(R.id.header_formas_de_pagamento);
        mDropDownFormasPagamento = (ImageView) mFragmentView.findViewById(R.id.drop_down_formas_de_pagamento);
        mHeaderFormasPagamento.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The current visibility of the container decides the toggle, so a visible list
                // collapses and a hidden or gone one expands.
                if (mLayoutAdicionarPagamentoContainer.getVisibility() == View.VISIBLE) {
                    //minimize
                    setFormasPagamentoVisibleHeader(false);
                } else {
                    //shown
                    setFormasPagamentoVisibleHeader(true);
                }
            }
        });

        mTextViewValorPago = (TextView) mFragmentView.findViewById(R.id.edit_text_valor_pago);
        mTextViewValorRestante = (TextView) mFragmentView.findViewById(R.id.text_view_valor_restante);
        mTextViewValorRestanteTxt = (TextView) mFragmentView.findViewById(R.id.text_view_valor_restante_txt);
        mSeparatorAdicionarPagamento = mFragmentView.findViewById(R.id.separator_adicionar_pagamento);

        mButtonAdicionarPagamento = (RippleView) mFragmentView.findViewById(R.id.button_adicionar_pagamento_catalogo);
        mButtonAdicionarPagamento.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

            @Override
            public void onComplete(RippleView rippleView) {
            }
        });

        // Exactly two decimal places with the default locale's separators, e.g. 1234.5 prints as
        // "1,234.50" under a US locale and "1.234,50" under a Brazilian one.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        mTextViewValorPago.setText("R$ 0,00");

        long valorRestante = 0L;

        // A negative remainder means more was paid than owed: the sign is dropped and the label
        // switches to the overpaid text, so the amount is always shown non-negative.
        if (valorRestante < 0) {
            valorRestante = -valorRestante;
            mTextViewValorRestanteTxt.setText("Valor pago a mais: ");
        } else {
            mTextViewValorRestanteTxt.setText("Valor total restante: ");
        }

        // UtilCore.getDoubleFromLong turns the long amount into the double that the two-decimal
        // formatter prints after the "R$ " prefix.
        mTextViewValorRestante.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(valorRestante)));

        // clear all for refresh
        mLayoutAdicionarPagamentoContainer.removeAllViews();

        // create views for selection
        for (fakePagamentos = 0; fakePagamentos < 3; fakePagamentos++) {
            // The loop variable is the field itself, so each addOpcaoPagamento call sees the index
            // of the item it is building: 0, 1, then 2.
            addOpcaoPagamento();
        }
        // if payments count is > 0 we should have views
        if(fakePagamentos > 0) {
            // Any positive item count shows the separator and the values panel; a count of zero
            // hides both.
            mSeparatorAdicionarPagamento.setVisibility(View.VISIBLE);
            mLayoutPagamentoValores.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutPagamentoValores.setVisibility(View.GONE);
            mSeparatorAdicionarPagamento.setVisibility(View.GONE);
        }
    }

    /**
     * Shown makes the list visible with the down-arrow icon; hidden sets it GONE with the up-arrow
     * icon, so the icon always follows the list state.
     */
    public void setFormasPagamentoVisibleHeader(boolean shown) {
        if (shown){
            mLayoutAdicionarPagamentoContainer.setVisibility(View.VISIBLE);
            mDropDownFormasPagamento.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
        }else{
            mLayoutAdicionarPagamentoContainer.setVisibility(View.GONE);
            mDropDownFormasPagamento.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
        }
    }

    /**
     * Recomputes only the remaining-amount label and value with the same sign and two-decimal
     * rules as the setup method; the payment list is not touched.
     */
    public void updateValorRestante() {
        // update values
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        long valorRestante = 0L;
        if (valorRestante < 0) {
            valorRestante = -valorRestante;
            mTextViewValorRestanteTxt.setText("Valor pago a mais: ");
        } else {
            mTextViewValorRestanteTxt.setText("Valor total restante: ");
        }

        mTextViewValorRestante.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(valorRestante)));
    }

    public void addOpcaoPagamento() {
        // Inflated with a null parent, so the item root's layout attributes are not applied;
        // addView later gives it the container's default layout params.
        View layout_pagamento_item = getActivity().getLayoutInflater().inflate(R.layout.venda_catalogo_pagamento_item, null);

        // Text Views
        TextView textViewValor = (TextView) layout_pagamento_item.findViewById(R.id.text_view_valor);
        TextView textViewEscolhaPagamentos = (TextView) layout_pagamento_item.findViewById(R.id.text_view_escolha_pagamento);
        TextView textViewVezesPagamento = (TextView) layout_pagamento_item.findViewById(R.id.text_view_vezes_pagamento);

        // Buttons
        RippleView buttonPagamentoRipple = (RippleView) layout_pagamento_item.findViewById(R.id.ripple_venda_pagamento_item);

        // show values
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        textViewValor.setText("R$ 0");
        // set text text view
        textViewEscolhaPagamentos.setText("escolha x");

        // A tap on any item starts PagamentoActivity with no extras, so every item opens the same
        // screen.
        buttonPagamentoRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent intentPagamento = new Intent(getActivity(), PagamentoActivity.class);
                getActivity().startActivity(intentPagamento);
            }
        });

        // vezes
        // if index for vezes is > 1 -> Em x vezes
        if (fakePagamentos > 1) {
            // Only items built at index 2 or above show the instalment text; with three items,
            // indices 0 and 1 hide it and index 2 shows it.
            textViewVezesPagamento.setText("Em x");
            textViewVezesPagamento.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the text's space, so rows with and without the
            // label keep the same layout.
            textViewVezesPagamento.setVisibility(View.INVISIBLE);
        }

        // add view
        mLayoutAdicionarPagamentoContainer.addView(layout_pagamento_item);
        // make the payment fields visible
        checkLayoutCondicaoPagamentoFieldsVisibility();
        // Requests a redraw of the whole fragment view after the new item is added.
        mFragmentView.invalidate();
    }

    /**
     * Runs after each item is added and forces the list visible, so a list collapsed through the
     * header is expanded again; the arrow icon is not changed here.
     */
    public void checkLayoutCondicaoPagamentoFieldsVisibility() {
        mSeparatorAdicionarPagamento.setVisibility(View.VISIBLE);
        mLayoutAdicionarPagamentoContainer.setVisibility(View.VISIBLE);
    }

    // layout selecionar data
    public void setupSelecionarDataLayout() {
        mEditTextSelecionarData = (EditText) mFragmentView.findViewById(R.id.edit_text_selecionar_data);
        // Today's date, or the date already picked, is written in the same pattern the picker uses
        // when a date is confirmed, so the field always has one format.
        mEditTextSelecionarData.setText(mCalSeceleted == null ? UtilsDates.getTodayStringDate(mSimpleDateFormat)
                : mSimpleDateFormat.format(mCalSeceleted.getTime()));
        // The ripple button, not the text field, opens the picker, and only once the ripple
        // animation completes.
        mButtonSelecionarData = (RippleView) mFragmentView.findViewById(R.id.button_selecionar_data);
        mButtonSelecionarData.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                showSelecaoDeData();
            }
        });
    }

    public void showSelecaoDeData() {
        // The first opening seeds the calendar from UtilsDates.getTodayDate under the shared
        // pattern; later openings reuse the last confirmed date.
        if (mCalSeceleted == null) {
            // cal to selected date
            mCalSeceleted = Calendar.getInstance();
            mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        }
        // The builder takes three day, month, year triples: minimum, maximum, then initial date,
        // all built from the selected date and not from today. Calendar.MONTH is zero-based and
        // passed as it is, so a selection of day 10, month index 2, year Y allows day 10, month
        // index 2 of Y-1 through day 10, month index 2 of Y+1.
        Dialog.Builder builder;

        // Setting date Interval
        // min - cal today year - 1
        // max - cal plus 1 year
        builder = new DatePickerDialog.Builder(mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR) - 1,
                mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR) + 1,
                mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR)

        ) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                // A fresh Calendar has only year, month and day replaced, so its time of day stays
                // the moment of confirmation; the field text is then written through the same
                // pattern used at setup.
                mCalSeceleted = Calendar.getInstance();
                mCalSeceleted.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
                mEditTextSelecionarData.setText(dialog.getFormattedDate(mSimpleDateFormat));

                // The base handler runs after the date is stored and the field updated.
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Cancelling leaves both the stored date and the field text unchanged.
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button))
                .negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));
        // The dialog is wrapped in the library's DialogFragment built from the builder and shown
        // with no tag.
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

}
