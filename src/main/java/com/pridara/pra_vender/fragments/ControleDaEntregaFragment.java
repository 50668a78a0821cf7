/*
 * Lets the user create, edit or delete one delivery of a sold product within a sale. The sale id,
 * the sold-product key and the delivery key come from the launching Intent, and a delivery key of
 * -1 means a new delivery. Each onResume rebuilds the screen through five setup methods whose
 * order matters: the origin setup calls the quantity setup, and later steps read selectedOrigin
 * and the date field. The selected* fields hold the user's choices, which the listeners share. The
 * add, update and delete buttons pass those choices to Venda, save it and close the activity, and
 * a no-stock dialog offers to open the product screen.
 */
package com.pridara.pra_vender.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.database.models.Product;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ControleDaEntregaFragment extends DefaultFragment {

	/**
	 * Root view inflated in onCreateView; every setup method finds its widgets through it, so they
	 * can only run after onCreateView.
	 */
	private View mFragmentView;

	private Venda venda;
	private Spinner mSpinnerQualQuantidade;
	private TextView mTextViewDisponivelEmEstoque;
	private RippleView mButtonSelecionarData;
	private EditText mEditTextSelecionarData;
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Calendar behind the date picker. It stays null until the picker first opens, and the
	 * delivered toggle only updates it once it exists.
	 */
	private Calendar mCalSeceleted;
	private CardView mCardviewJaEntregou;
	private CheckBox mCheckBoxJaEntregou;
	private Button mButtonMeuEstoque;
	private Button mButtonPedirParaMarca;
	private RippleView mButtonJaEntregou;

	/**
	 * Key of the sold product inside venda, read from the Intent extras, or -1 when the extra is
	 * absent.
	 */
	private long sellProductPriceID;
	/**
	 * -1 marks a new delivery; any other value selects a saved delivery whose values seed the
	 * date, origin and delivered state.
	 */
	private long sellProductDeliveryID;

	private boolean selectedDelivered = false;
	private int selectedQuantity = 0;
	private Date selectedDate = new Date();
	/**
	 * Null until an origin button is chosen or a saved delivery supplies one; the add button
	 * refuses to save while it is null.
	 */
	private Venda.origem selectedOrigin = null;
	/**
	 * Quantity limits per origin, recomputed by setupQualQuantidadeLayout. The spinner lists 0 up
	 * to the order limit, and the stock limit caps the selection when stock is the origin.
	 */
	private int maxAmountForDeliveryPedido;
	private int maxAmountForDeliveryEstoque;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppCore.bncProtect(getActivity().getApplicationContext());
		setHasOptionsMenu(false);

		// The sale id extra is looked up under a string-resource key; when it is missing, -1 is
		// passed to Venda as is.
		final Long vendaId = getActivity().getIntent().getLongExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda), -1);
		venda = new Venda(vendaId);

		sellProductPriceID = getActivity().getIntent().getLongExtra("sellProductPriceId", -1);
		sellProductDeliveryID = getActivity().getIntent().getLongExtra("sellProductDeliveryID", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_controle_da_entrega, container, false);

		ScrollView scrollParent = (ScrollView) mFragmentView.findViewById(R.id.parent_scroll_view_controle_da_entrega);
		scrollParent.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		    	UtilViews.hideSoftKeyboard(getActivity());

		        // Returning false leaves the touch unconsumed, so the scroll view still scrolls
		        // after the keyboard is hidden.
		        return false;
		    }
		});

		return mFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		AppCore.bncProtect(getActivity().getApplicationContext());
		// The date field must exist before setupJaEntregouLayout's toggle writes to it. The origin
		// step runs before the delivered step, which then reads selectedOrigin to hide or show its
		// card.
		setupSelecionarDataLayout();
		setupBotoesCrudControleDeEntregaLayout();
		setupRetirarDoEstoqueOuPedirParaMarcaLayout();
		setupQualQuantidadeLayout();
		setupJaEntregouLayout();
	}

	public void setupJaEntregouLayout() {
		mCheckBoxJaEntregou = (CheckBox) mFragmentView.findViewById(R.id.check_box_ja_entregou);
		mCardviewJaEntregou = (CardView) mFragmentView.findViewById(R.id.cardview_ja_entregou);

		// For a saved delivery, delivered means deliveredAt is set; a new delivery keeps the
		// field's current value, which starts as false.
		if(sellProductDeliveryID != -1) {
            selectedDelivered = venda.getDelivery(venda.getSellProduct(sellProductPriceID), sellProductDeliveryID).deliveredAt != null;
        }
        if(!selectedDelivered) {
            mCheckBoxJaEntregou.setChecked(false);
        } else {
            mCheckBoxJaEntregou.setChecked(true);
        }
		mButtonJaEntregou = (RippleView) mFragmentView.findViewById(R.id.button_ja_entregou);
		// Tapping toggles the checkbox and the flag. When marking delivered, a date after now is
		// pulled back to the current moment in selectedDate, the picker calendar and the text
		// field. For example, a date picked a week ahead becomes today.
		mButtonJaEntregou.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				if(mCheckBoxJaEntregou.isChecked()) {
					mCheckBoxJaEntregou.setChecked(false);
					selectedDelivered = false;
				} else {
					mCheckBoxJaEntregou.setChecked(true);
					selectedDelivered = true;

					if(selectedDate.after(new Date())) {
						selectedDate = new Date();
						if(mCalSeceleted != null) {
							mCalSeceleted.setTime(selectedDate);
						}
						mEditTextSelecionarData.setText(mSimpleDateFormat.format(selectedDate));
					}
				}
			}
		});

		// Orders from the brand cannot be marked delivered here, so the card is hidden and the
		// flag cleared.
		if(selectedOrigin == Venda.origem.pedido){
			mCheckBoxJaEntregou.setChecked(false);
			selectedDelivered = false;
			mCardviewJaEntregou.setVisibility(View.GONE);
		} else {
			mCardviewJaEntregou.setVisibility(View.VISIBLE);
		}
	}

	public void setupQualQuantidadeLayout(){
		mSpinnerQualQuantidade = (Spinner) mFragmentView.findViewById(R.id.spinner_qual_a_quantidade);

		List<String> qualQuantidade = new ArrayList<String>();

		Venda.sell_product sellProduct = venda.getSellProduct(sellProductPriceID);
		Venda.sell_delivery sellDelivery = venda.getDelivery(sellProduct, sellProductDeliveryID);
		maxAmountForDeliveryPedido = venda.maxAmountForDelivery(sellProduct, sellDelivery, Venda.origem.pedido);
		maxAmountForDeliveryEstoque = venda.maxAmountForDelivery(sellProduct, sellDelivery, Venda.origem.estoque);
		// The item at position i is the text of i, so the spinner position equals the quantity.
		// For example, an order limit of 3 gives four items, 0 to 3.
		for(int i = 0; i <= maxAmountForDeliveryPedido; i++){
			qualQuantidade.add("" + String.valueOf(i));
		}

		ArrayAdapter<String> produtosEntreguesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, qualQuantidade);
		produtosEntreguesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerQualQuantidade.removeAllViews();
		mSpinnerQualQuantidade.setAdapter(produtosEntreguesAdapter);
		mSpinnerQualQuantidade.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(Spinner spinner, View view, int position, long l) {
				// With stock as the origin, picking above the stock limit shows the no-stock
				// dialog and snaps back. For example, with limits 5 and 2, choosing 4 resets the
				// selection to 2.
				if(selectedOrigin == Venda.origem.estoque && maxAmountForDeliveryEstoque < position) {
					showEstoque();
					mSpinnerQualQuantidade.setSelection(maxAmountForDeliveryEstoque);
				}
			}

		});
		// The default selection is the limit of the current origin, so the screen proposes the
		// largest amount allowed.
		if(selectedOrigin == Venda.origem.estoque){
			mSpinnerQualQuantidade.setSelection(maxAmountForDeliveryEstoque);
		} else {
			mSpinnerQualQuantidade.setSelection(maxAmountForDeliveryPedido);
		}
	}

	private int getAmount(){
		// Parses the spinner label back into an int, which works because the labels are the plain
		// numbers built above; the value is also kept in selectedQuantity.
		selectedQuantity = Integer.parseInt(mSpinnerQualQuantidade.getSelectedItem().toString());
		
		return selectedQuantity;
	}

	public void setupRetirarDoEstoqueOuPedirParaMarcaLayout() {
		mTextViewDisponivelEmEstoque = (TextView) mFragmentView.findViewById(R.id.text_view_disponivel_em_estoque);

		Venda.sell_product sellProduct = venda.getSellProduct(sellProductPriceID);
		// Stays 0 if Inventory throws; the error is printed and the screen shows 0 unidades.
		long estoqueDisponivel = 0;
		try {
			Inventory inventory = new Inventory(sellProduct.id_product);
			estoqueDisponivel = inventory.getAvailable();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mTextViewDisponivelEmEstoque.setText(estoqueDisponivel +  " unidades");

		mButtonMeuEstoque = (Button) mFragmentView.findViewById(R.id.button_meu_estoque);
		mButtonPedirParaMarca = (Button) mFragmentView.findViewById(R.id.button_pedir_para_marca);
		// The tags track highlighting: 1 is highlighted, 0 is not. They are reset here so
		// setButtonOrigem starts from both buttons off on every resume.
		mButtonMeuEstoque.setTag(0);
		mButtonPedirParaMarca.setTag(0);

		// A new delivery (-1) has no saved origin: the user picks one.
		if(sellProductDeliveryID != -1) {
			setButtonOrigem(venda.getDelivery(sellProduct, sellProductDeliveryID).source);
		}

		mButtonMeuEstoque.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when the origin changes, so tapping the button already chosen does
				// nothing.
				if(selectedOrigin != Venda.origem.estoque) {
					setButtonOrigem(Venda.origem.estoque);
				}
			}
		});


		mButtonPedirParaMarca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedOrigin != Venda.origem.pedido) {
					setButtonOrigem(Venda.origem.pedido);
				}
			}
		});
	}

	/**
	 * Highlights the button for origem, records it in selectedOrigin and rebuilds the quantity
	 * list. An order takes effect at once, but stock is taken only when its limit is above 0;
	 * otherwise the no-stock dialog shows and the selection stays as it was.
	 */
	public void setButtonOrigem(Venda.origem origem){
		if(origem == Venda.origem.pedido){
			// A tag of 1 means already highlighted, and the call then switches it off instead;
			// selectedOrigin still becomes pedido.
			if((Integer) mButtonPedirParaMarca.getTag() == 0) {
				mButtonPedirParaMarca.setTag(1);
				mButtonPedirParaMarca.setBackgroundColor(getActivity().getResources().getColor(R.color.purpleActivated));
				mButtonPedirParaMarca.setTextColor(getActivity().getResources().getColor(R.color.branco));
				mButtonMeuEstoque.setTag(0);
				mButtonMeuEstoque.setBackgroundColor(getActivity().getResources().getColor(R.color.white_50_opacity));
				mButtonMeuEstoque.setTextColor(getActivity().getResources().getColor(R.color.secondary_text));
			} else {
				mButtonPedirParaMarca.setTag(0);
				mButtonPedirParaMarca.setBackgroundColor(getActivity().getResources().getColor(R.color.white_50_opacity));
				mButtonPedirParaMarca.setTextColor(getActivity().getResources().getColor(R.color.secondary_text));
			}
			selectedOrigin = Venda.origem.pedido;
			// The checkbox is null on the first onResume because setupJaEntregouLayout runs later;
			// that method then hides the card itself from selectedOrigin.
			if(mCheckBoxJaEntregou != null) {
				mCheckBoxJaEntregou.setChecked(false);
				selectedDelivered = false;
				mCardviewJaEntregou.setVisibility(View.GONE);
			}
			setupQualQuantidadeLayout();
		}

		// The limit is checked for the requested origin after the pedido branch. A limit of 0 or
		// less shows the no-stock dialog, even when pedido was already applied.
		if(venda.maxAmountForDelivery(venda.getSellProduct(sellProductPriceID),
				venda.getDelivery(venda.getSellProduct(sellProductPriceID), sellProductDeliveryID), origem) <= 0) {
			showEstoque();
		} else if(origem == Venda.origem.estoque) {
			if((Integer) mButtonMeuEstoque.getTag() == 0) {
				mButtonMeuEstoque.setTag(1);
				mButtonMeuEstoque.setBackgroundColor(getActivity().getResources().getColor(R.color.purpleActivated));
				mButtonMeuEstoque.setTextColor(getActivity().getResources().getColor(R.color.branco));
				mButtonPedirParaMarca.setTag(0);
				mButtonPedirParaMarca.setBackgroundColor(getActivity().getResources().getColor(R.color.white_50_opacity));
				mButtonPedirParaMarca.setTextColor(getActivity().getResources().getColor(R.color.secondary_text));
			} else {
				mButtonMeuEstoque.setTag(0);
				mButtonMeuEstoque.setBackgroundColor(getActivity().getResources().getColor(R.color.white_50_opacity));
				mButtonMeuEstoque.setTextColor(getActivity().getResources().getColor(R.color.secondary_text));
			}
			selectedOrigin = Venda.origem.estoque;
			// Undoes the hiding done for pedido so the delivered toggle can be used again; it is
			// null on the first onResume, as above.
			if(mCardviewJaEntregou != null) {
				mCardviewJaEntregou.setVisibility(View.VISIBLE);
			}
			setupQualQuantidadeLayout();
		}
	}

	public void showEstoque(){
		// Non-cancellable dialog. No only dismisses it; Yes opens ProductActivity with the Product
		// found by the sold product's code and the stock-selection extra set to true.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = getActivity().getResources().getString(R.string.sem_estoque_title);
		String message = getActivity().getResources().getString(R.string.sem_estoque_description);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message)
		.setNegativeButton(
				getActivity().getResources().getString(R.string.exit_dialog_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
		.setPositiveButton(
				getActivity().getResources().getString(R.string.exit_dialog_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						Product product = Product.getProductFromProductCodeId(venda.getSellProduct(sellProductPriceID).id_productCode);
						Intent catalogIntent = new Intent(getActivity(), ProductActivity.class);
						catalogIntent.putExtra("product", product);
						catalogIntent.putExtra(getActivity().getResources().getString(R.string.selecao_de_produto_estoque), true);

						getActivity().startActivity(catalogIntent);
					}
				});

		builder.create().show();
	}

	public void setupBotoesCrudControleDeEntregaLayout() {
		RelativeLayout layoutEditarEntrega = (RelativeLayout) mFragmentView.findViewById(R.id.layout_editar_entrega);
		RelativeLayout layoutNovaEntrega = (RelativeLayout) mFragmentView.findViewById(R.id.layout_nova_entrega);

		if(sellProductDeliveryID == -1){ // Entao é nova entrega
			layoutNovaEntrega.setVisibility(View.VISIBLE);
			layoutEditarEntrega.setVisibility(View.GONE);

			Button buttonAdicionarEntrega = (Button) mFragmentView.findViewById(R.id.button_adicionar_entrega);
			buttonAdicionarEntrega.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getAmount reparses the spinner on each call. Each failed condition gets its
					// own toast, so both can appear together.
					if(getAmount() > 0 && selectedOrigin != null) {
						// The activity closes only after the delivery is added and venda.save()
						// has run.
						venda.addDelivery(venda.getSellProduct(sellProductPriceID), selectedOrigin, getAmount(), selectedDate, selectedDelivered);
						venda.save();
						getActivity().finish();
					} else {
						if(getAmount() <= 0) {
							Toast.makeText(getActivity(), "Quantidade deve ser maior que zero", Toast.LENGTH_SHORT).show();
						}
						if(selectedOrigin == null) {
							Toast.makeText(getActivity(), "Selecione \"RESERVAR\" ou \"NAO RESERVAR\"", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else { // Entrega já registrada
			layoutNovaEntrega.setVisibility(View.GONE);
			layoutEditarEntrega.setVisibility(View.VISIBLE);

			Button buttonExcluirEntrega = (Button) mFragmentView.findViewById(R.id.button_excluir_entrega);
			buttonExcluirEntrega.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Venda.sell_product sellProduct = venda.getSellProduct(sellProductPriceID);
					Venda.sell_delivery sellDelivery = venda.getDelivery(sellProduct, sellProductDeliveryID);
					// Deletion is sent to changeDelivery as quantity 0, no date and not delivered,
					// with the current origin.
					venda.changeDelivery(sellProduct, sellDelivery, selectedOrigin, 0, null, false);
					venda.save();
					getActivity().finish();
				}
			});

			Button buttonAtualizarEntrega = (Button) mFragmentView.findViewById(R.id.button_atualizar_entrega);
			buttonAtualizarEntrega.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Venda.sell_product sellProduct = venda.getSellProduct(sellProductPriceID);
					Venda.sell_delivery sellDelivery = venda.getDelivery(sellProduct, sellProductDeliveryID);
					// Sends the current quantity, origin, date and delivered flag as they stand,
					// then saves and closes.
					venda.changeDelivery(sellProduct, sellDelivery, selectedOrigin, getAmount(), selectedDate, selectedDelivered);
					venda.save();
					getActivity().finish();
				}
			});
		}
	}

	public void setupSelecionarDataLayout(){
		mEditTextSelecionarData = (EditText) mFragmentView.findViewById(R.id.edit_text_selecionar_data_de_entrega);
		if(sellProductDeliveryID != -1) {
			// For a saved delivery, both the text and selectedDate use scheduledFor, falling back
			// to now when none is stored.
			Venda.sell_delivery sellDelivery = venda.getDelivery(venda.getSellProduct(sellProductPriceID), sellProductDeliveryID);
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			mEditTextSelecionarData.setText(sdf.format(sellDelivery.scheduledFor == null ? new Date() : sellDelivery.scheduledFor));
			selectedDate = sellDelivery.scheduledFor == null ? new Date() : sellDelivery.scheduledFor;
		} else {
			// A new delivery shows its selected date: today until a date is picked.
			mEditTextSelecionarData.setText(mSimpleDateFormat.format(selectedDate));
		}

		mButtonSelecionarData = (RippleView) mFragmentView.findViewById(R.id.button_selecionar_data_de_entrega);
		mButtonSelecionarData.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				showSelecaoDeData();
			}
		});
	}

	public void showSelecaoDeData() {

		// Created on the first opening and set from UtilsDates.getTodayDate with the field's
		// format; later openings reuse the last picked day.
		if(mCalSeceleted == null) {
			mCalSeceleted = Calendar.getInstance();
			mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
		}

		// The builder takes the minimum day, month and year, then the maximum, then the initial
		// date, with Calendar month indexes. The range runs from one year before the current
		// selection to one year after, or to today when delivered. For example, a selection on day
		// 15 of month index 2 in year Y allows that day in Y-1 through that day in Y+1.
		final Calendar today = Calendar.getInstance();
		// A delivery already made cannot be dated after today
		Dialog.Builder builder = new DatePickerDialog.Builder(
				mCalSeceleted.get(Calendar.DAY_OF_MONTH), mCalSeceleted.get(Calendar.MONTH),
				mCalSeceleted.get(Calendar.YEAR) - 1,
				selectedDelivered ? today.get(Calendar.DAY_OF_MONTH) : mCalSeceleted.get(Calendar.DAY_OF_MONTH),
				selectedDelivered ? today.get(Calendar.MONTH) : mCalSeceleted.get(Calendar.MONTH),
				selectedDelivered ? today.get(Calendar.YEAR) : mCalSeceleted.get(Calendar.YEAR) + 1,
				mCalSeceleted.get(Calendar.DAY_OF_MONTH), mCalSeceleted.get(Calendar.MONTH),
				mCalSeceleted.get(Calendar.YEAR)) {

			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

				// The picked day goes to mCalSeceleted so the next opening starts there, to the
				// text field in the dd/MM/yyyy format, and to selectedDate from the dialog's
				// millisecond value.
				mCalSeceleted = Calendar.getInstance();
				mCalSeceleted.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
				mEditTextSelecionarData.setText(dialog.getFormattedDate(mSimpleDateFormat));
				selectedDate = new Date(dialog.getDate());

				super.onPositiveActionClicked(fragment);
			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);
			}
		}.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button))
		.negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));

		// Wraps the builder in a DialogFragment and shows it with no tag.
		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getFragmentManager(), null);
	}
}
