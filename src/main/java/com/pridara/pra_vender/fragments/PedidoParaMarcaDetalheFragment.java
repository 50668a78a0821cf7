/*
 * Creates a new payment for an order or edits an existing one. It reads orderId and paymentId from
 * the launching intent, loads the Orders store and looks up the order and, if one was given, its
 * payment. On every onResume the charge fields (payment form, due date, amount), the paid fields
 * (paid date, amount) and the buttons are bound to the views inflated in onCreateView. The date
 * pickers store their results in vencimento and pagoEm, which the button handlers pass to Orders
 * along with the amounts before saving and finishing the activity.
 */
package com.pridara.pra_vender.fragments;

import android.os.Bundle;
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
import android.widget.Toast;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.CustomEditText;
import com.pridara.pra_vender.Utils.Orders;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilDecimalFormater;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.PedidoParaMarcaDetalheActivity;
import com.helpshift.Helpshift;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PedidoParaMarcaDetalheFragment extends DefaultFragment {

  private View mFragmentView;
  /**
   * Remembers the last confirmed due date so the picker reopens on it, and it also anchors the
   * picker's range; it stays null until the picker is first opened.
   */
  private Calendar mCalSeceletedVencimentoData;
  /**
   * Same role as the due-date calendar, but for the paid-date picker.
   */
  private Calendar mCalSeceletedPagamentoData;
  /**
   * Used both to show dates in the fields and to obtain today's date for the pickers.
   */
  private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
  private EditText mEditTextDataVencimentoCobranca;
  private EditText mEditTextDataPagamento;
  private CustomEditText mCustomEditTextValorCobranca;
  private CustomEditText mCustomEditTextValorPagamento;
  private ScrollView mScrollView;
  private Spinner mSpinnerFormaPagamentoCobranca;

  /**
   * Stays null when creating a new payment, and the setup methods then leave the fields empty.
   */
  private Orders.order_payment orderPayment = null;
  private Orders orders = null;
  private Orders.order order = null;
  /**
   * -1 is the getLongExtra default, meaning the intent carried no id; paymentId == -1 selects add
   * mode in setupBotoesPagamento.
   */
  private long orderId;
  private long paymentId;
  /**
   * Filled from the existing payment's due date or from the picker; it may still be null when
   * passed to addPayment or changePayment.
   */
  private Date vencimento = null;
  /**
   * Set from the payment's stored paid date when editing, or when the user confirms the paid-date
   * picker; the paid-value check applies only once a paid date exists.
   */
  private Date pagoEm = null;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppCore.bncProtect(getActivity().getApplicationContext());
    setHasOptionsMenu(true);
    orderId = getActivity().getIntent().getLongExtra("orderId", -1);
    paymentId = getActivity().getIntent().getLongExtra("paymentId", -1);
    try {
      orders = new Orders();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The payment is looked up only inside a known order, because getOrderPayment is called on
    // that order.
    if (orderId != -1) {
      order = orders.getOrder(orderId);
      if (paymentId != -1) {
        orderPayment = order.getOrderPayment(paymentId);
      }
    }
    setupColor();
  }

  private void setupColor() {
    PedidoParaMarcaDetalheActivity pedidoParaMarcaDetalheActivity =
        (PedidoParaMarcaDetalheActivity) getActivity();
    pedidoParaMarcaDetalheActivity.setTheme(R.style.PedidoTheme);
    UtilColor.setupActivityColor(pedidoParaMarcaDetalheActivity,
        pedidoParaMarcaDetalheActivity.getToolbar());
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_ajuda_default, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.ajuda: {
        // The metadata tells the help screen which screen it was opened from.
        HashMap customMetadata = new HashMap<>();
        customMetadata.put("tela", "PedidoParaMarcaDetalheFragment");
        Helpshift.showFAQs(getActivity(), customMetadata);
        return true;
      }

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mFragmentView = inflater.inflate(R.layout.fragment_pedido_para_marca_detalhe, container, false);
    mScrollView = (ScrollView) mFragmentView.findViewById(R.id.parent_scroll_view);
    // Any touch on the scroll area hides the keyboard. Returning false lets the ScrollView still
    // handle the touch and scroll.
    mScrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        UtilViews.hideSoftKeyboard(getActivity());
        return false;
      }
    });
    return mFragmentView;
  }

  @Override public void onResume() {
    super.onResume();
    AppCore.bncProtect(getActivity().getApplicationContext());
    // These run on every resume, after onCreateView has set mFragmentView, and they re-read the
    // views and reapply the values from orderPayment each time.
    setupInformacoesDeCobranca();
    setupInformacoesDePagamento();
    setupBotoesPagamento();
  }

  /**
   * Fills the payment-form spinner from orders.pay_forms, after a placeholder entry, and shows the
   * existing payment's form, amount and due date.
   */
  public void setupInformacoesDeCobranca() {
    mSpinnerFormaPagamentoCobranca = (Spinner) mFragmentView.findViewById(R.id.spinner_forma_pagamento_cobranca);
    mEditTextDataVencimentoCobranca = (EditText) mFragmentView.findViewById(R.id.edit_text_data_vencimento_cobranca);
    mCustomEditTextValorCobranca = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_valor_cobranca);

    ArrayList<String> escolhaPagamentoOpcoes = new ArrayList<>();
    escolhaPagamentoOpcoes.add("Escolha");
    for (Orders.pay_form paymentForm: orders.pay_forms ) escolhaPagamentoOpcoes.add(paymentForm.descrit);

    ArrayAdapter<String> escolhaPagamentosAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, escolhaPagamentoOpcoes);
    escolhaPagamentosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerFormaPagamentoCobranca.removeAllViews();
    mSpinnerFormaPagamentoCobranca.setAdapter(escolhaPagamentosAdapter);
    mSpinnerFormaPagamentoCobranca.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(Spinner parent, View view, int position, long id) {
      }
    });
    if (orderPayment != null) {
      // Position 0 is the "Escolha" placeholder, so payment forms start at 1
      for (int pos = 0; pos < orders.pay_forms.size(); pos++) {
        // Matches by id and the first match wins. With pay_forms ids [5, 7] and id_payment_form 7,
        // pos is 1 and the spinner selects 2. If nothing matches, the spinner stays on the
        // placeholder and saving is blocked.
        if (orders.pay_forms.get(pos).id == orderPayment.id_payment_form) {
          mSpinnerFormaPagamentoCobranca.setSelection(pos + 1);
          break;
        }
      }
    }

    mEditTextDataVencimentoCobranca.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showDataDeVencimento();
      }
    });

    mCustomEditTextValorCobranca.addTextChangedListener(new UtilDecimalFormater(mCustomEditTextValorCobranca));
    if (orderPayment != null) {
      // Shows exactly two decimals using the default locale's separators, so a converted value of
      // 12.5 appears as 12.50 or 12,50.
      NumberFormat numberFormat = NumberFormat.getNumberInstance();
      numberFormat.setMinimumFractionDigits(2);
      numberFormat.setMaximumFractionDigits(2);
      mCustomEditTextValorCobranca.setText(numberFormat.format(UtilCore.getDoubleFromLong(orderPayment.value)) + "");
      if (orderPayment.due_date != null) {
        mEditTextDataVencimentoCobranca.setText(UtilsDates.convertDateToString(orderPayment.due_date, mSimpleDateFormat));
        // Seeding vencimento here means saving without reopening the picker keeps the existing due
        // date.
        vencimento = orderPayment.due_date;
      }
    }
  }

  /**
   * Opens a date picker for the due date. The selectable range runs from ten years before to two
   * years after the anchor date and opens on the anchor.
   */
  public void showDataDeVencimento() {
    // On first use the anchor is today, not the payment's stored due date.
    if (mCalSeceletedVencimentoData == null) {
      mCalSeceletedVencimentoData = Calendar.getInstance();
      mCalSeceletedVencimentoData.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
    }

    Calendar defaultDate = Calendar.getInstance();
    defaultDate.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));

    // The arguments are min day/month/year, max day/month/year, then the initially selected date.
    // With an anchor of 15/03/Y the range is 15/03/(Y-10) to 15/03/(Y+2).
    Dialog.Builder builder = new DatePickerDialog.Builder(
        mCalSeceletedVencimentoData.get(Calendar.DAY_OF_MONTH),
        mCalSeceletedVencimentoData.get(Calendar.MONTH),
        mCalSeceletedVencimentoData.get(Calendar.YEAR) - 10,
        mCalSeceletedVencimentoData.get(Calendar.DAY_OF_MONTH),
        mCalSeceletedVencimentoData.get(Calendar.MONTH),
        mCalSeceletedVencimentoData.get(Calendar.YEAR) + 2,
        mCalSeceletedVencimentoData.get(Calendar.DAY_OF_MONTH),
        mCalSeceletedVencimentoData.get(Calendar.MONTH),
        mCalSeceletedVencimentoData.get(Calendar.YEAR)) {
      @Override public void onPositiveActionClicked(DialogFragment fragment) {
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        mCalSeceletedVencimentoData = Calendar.getInstance();
        // A fresh instance keeps the current time of day, and set changes only the year, month and
        // day, so the time of day is not carried into the anchor.
        mCalSeceletedVencimentoData.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
        mEditTextDataVencimentoCobranca.setText(dialog.getFormattedDate(mSimpleDateFormat));
        // vencimento is built from the dialog's own millisecond date, not from the calendar above.
        vencimento = new Date(dialog.getDate());
        super.onPositiveActionClicked(fragment);
      }

      @Override public void onNegativeActionClicked(DialogFragment fragment) {
        super.onNegativeActionClicked(fragment);
      }
    }.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button))
        .negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));

    DialogFragment fragment = DialogFragment.newInstance(builder);
    fragment.show(getFragmentManager(), null);
  }

  /**
   * Binds the paid-amount and paid-date fields and, when editing, shows the stored paid value and
   * date. The stored date also seeds pagoEm, so an update keeps it unless the picker changes it.
   */
  public void setupInformacoesDePagamento() {
    mEditTextDataPagamento = (EditText) mFragmentView.findViewById(R.id.edit_text_data_pagamento);
    mCustomEditTextValorPagamento = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_valor_pagamento);

    mEditTextDataPagamento.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showDataPagamento();
      }
    });

    mCustomEditTextValorPagamento.addTextChangedListener(new UtilDecimalFormater(mCustomEditTextValorPagamento));

    if (orderPayment != null) {
      NumberFormat numberFormat = NumberFormat.getNumberInstance();
      numberFormat.setMinimumFractionDigits(2);
      numberFormat.setMaximumFractionDigits(2);
      mCustomEditTextValorPagamento.setText(numberFormat.format(UtilCore.getDoubleFromLong(orderPayment.paid_value)) + "");
      if (orderPayment.paid_date != null) {
        mEditTextDataPagamento.setText(UtilsDates.convertDateToString(orderPayment.paid_date, mSimpleDateFormat));
        pagoEm = orderPayment.paid_date;
      }
    }
  }

  /**
   * Opens a date picker for the paid date. Its earliest date is one year before the anchor and its
   * latest is today, so future paid dates cannot be chosen.
   */
  public void showDataPagamento() {
    if (mCalSeceletedPagamentoData == null) {
      mCalSeceletedPagamentoData = Calendar.getInstance();
      mCalSeceletedPagamentoData.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
    }

    Calendar todayDate = Calendar.getInstance();
    todayDate.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));

    // With an anchor of 10/06/Y and today 20/06/Y, the range is 10/06/(Y-1) to 20/06/Y and the
    // picker opens on 10/06/Y.
    Dialog.Builder builder = new DatePickerDialog.Builder(
        mCalSeceletedPagamentoData.get(Calendar.DAY_OF_MONTH),
        mCalSeceletedPagamentoData.get(Calendar.MONTH),
        mCalSeceletedPagamentoData.get(Calendar.YEAR) - 1,
        todayDate.get(Calendar.DAY_OF_MONTH),
        todayDate.get(Calendar.MONTH),
        todayDate.get(Calendar.YEAR),
        mCalSeceletedPagamentoData.get(Calendar.DAY_OF_MONTH),
        mCalSeceletedPagamentoData.get(Calendar.MONTH),
        mCalSeceletedPagamentoData.get(Calendar.YEAR)) {
      @Override public void onPositiveActionClicked(DialogFragment fragment) {
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        mCalSeceletedPagamentoData = Calendar.getInstance();
        mCalSeceletedPagamentoData.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
        mEditTextDataPagamento.setText(dialog.getFormattedDate(mSimpleDateFormat));
        pagoEm = new Date(dialog.getDate());
        super.onPositiveActionClicked(fragment);
      }

      @Override public void onNegativeActionClicked(DialogFragment fragment) {
        super.onNegativeActionClicked(fragment);
      }
    }.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button))
        .negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));
    DialogFragment fragment = DialogFragment.newInstance(builder);
    fragment.show(getFragmentManager(), null);
  }

  /**
   * Shows either the add layout (paymentId == -1) or the edit layout with delete and update
   * buttons, and wires each button to change Orders, save, and close the activity.
   */
  public void setupBotoesPagamento() {
    RelativeLayout layoutNovoPedidoMarca =
        (RelativeLayout) mFragmentView.findViewById(R.id.layout_novo_pedido_marca);
    RelativeLayout layoutEditarPedidoMarca =
        (RelativeLayout) mFragmentView.findViewById(R.id.layout_editar_pedido_marca);

    if (paymentId == -1) {
      layoutNovoPedidoMarca.setVisibility(View.VISIBLE);
      layoutEditarPedidoMarca.setVisibility(View.GONE);

      Button buttonAdicionarPedidoMarca =
          (Button) mFragmentView.findViewById(R.id.button_adicionar_pedido_marca);
      buttonAdicionarPedidoMarca.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Both amounts stay 0 if their fields were never bound.
          long cobranca = 0, pagamento = 0;

          if (mCustomEditTextValorCobranca != null) {
            cobranca = UtilCore.getLongFromString(mCustomEditTextValorCobranca.getText().toString());
          }

          if (mCustomEditTextValorPagamento != null) {
            // The paid amount is scaled to hundredths with rounding, so 12.5 becomes 1250. The
            // charged amount instead goes through getLongFromString.
            pagamento = Math.round(UtilCore.getDoubleFromString(mCustomEditTextValorPagamento.getText().toString()) * 100);
          }

          // The payment form is checked first. A paid amount is required only when a paid date was
          // picked, so a zero amount with no date passes.
          if (mSpinnerFormaPagamentoCobranca.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Selecione a forma de pagamento", Toast.LENGTH_LONG).show();
          } else if (pagamento <= 0 && pagoEm != null) {
            Toast.makeText(getActivity(), "Insira valor do pagamento", Toast.LENGTH_LONG).show();
          } else {

            // Spinner position p maps to pay_forms index p-1 because of the placeholder; position
            // 2 picks pay_forms.get(1).
            Orders.pay_form paymentForm = orders.pay_forms.get(mSpinnerFormaPagamentoCobranca.getSelectedItemPosition()-1);
            Orders.order_payment newOrderPayment = orders.addPayment(order, paymentForm.id, 1, vencimento, cobranca);
            // setPaid and save run only if addPayment returned a payment, but the activity
            // finishes either way, so the user gets no message when nothing was saved.
            if (newOrderPayment != null ) {
              orders.setPaid(newOrderPayment, pagoEm, pagamento);
              orders.save();
            }
            getActivity().finish();
          }
        }
      });
    } else {
      layoutNovoPedidoMarca.setVisibility(View.GONE);
      layoutEditarPedidoMarca.setVisibility(View.VISIBLE);

      Button buttonExcluirPedidoMarca =
          (Button) mFragmentView.findViewById(R.id.button_excluir_pedido_marca);
      buttonExcluirPedidoMarca.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The paid state is cleared before the payment is removed, and both changes are
          // persisted by one save.
          orders.setUnpaid(orderPayment);
          orders.remPayment(orderPayment);

          orders.save();
          getActivity().finish();
        }
      });

      Button buttonAtualizarPagamento =
          (Button) mFragmentView.findViewById(R.id.button_atualizar_pedido_marca);
      buttonAtualizarPagamento.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          long cobranca = 0, pagamento = 0;

          if (mCustomEditTextValorCobranca != null) {
            cobranca = UtilCore.getLongFromString(mCustomEditTextValorCobranca.getText().toString());
          }

          if (mCustomEditTextValorPagamento != null) {
            pagamento = Math.round(UtilCore.getDoubleFromString(mCustomEditTextValorPagamento.getText().toString()) * 100);
          }

          if (mSpinnerFormaPagamentoCobranca.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Selecione a forma de pagamento", Toast.LENGTH_LONG).show();
          } else if (pagamento <= 0 && pagoEm != null) {
            Toast.makeText(getActivity(), "Insira valor do pagamento", Toast.LENGTH_LONG).show();
          } else {

            Orders.pay_form paymentForm = orders.pay_forms.get(mSpinnerFormaPagamentoCobranca.getSelectedItemPosition()-1);
            // The existing payment is changed in place. vencimento and pagoEm are passed as they
            // are, and pagoEm is null only for a payment that has no paid date yet and none was
            // picked.
            orders.changePayment(orderPayment, paymentForm.id, 1, vencimento, cobranca);
            orders.setPaid(orderPayment, pagoEm, pagamento);
            orders.save();
            getActivity().finish();
          }
        }
      });
    }
  }
}
