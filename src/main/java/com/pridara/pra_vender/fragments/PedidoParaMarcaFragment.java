/*
 * Drives the screen for one order placed with a brand. It covers picking the brand, the forecast
 * and box-receipt dates with their confirmation checkboxes, the invoice value, the payment rows
 * and the item-check rows, and removing, saving and sharing the order. State lives in a static
 * Orders instance, which onResume rebuilds on each return, and in the order it loads by orderId;
 * completeLoadView fills the cards from that order. Child screens for payments and items are
 * opened only after salvaControleDoPedido has saved pending edits, and their changes show up
 * through the reload on return. A new screen shows only the brand picker until a brand result
 * creates the order, and the remaining cards appear once the order has products.
 */
package com.pridara.pra_vender.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.CustomEditText;
import com.pridara.pra_vender.Utils.Orders;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilDecimalFormater;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.MarcasActivity;
import com.pridara.pra_vender.activity.PedidoParaMarcaActivity;
import com.pridara.pra_vender.activity.PedidoParaMarcaDetalheActivity;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.pridara.pra_vender.database.models.Brand;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.interfaces.OnMaskInterface;
import com.helpshift.Helpshift;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Hosted only by PedidoParaMarcaActivity: setupColor and onCreateView cast getActivity() to it for
 * its theme and toolbar, so any other host fails with a ClassCastException.
 */
public class PedidoParaMarcaFragment extends DefaultFragment
{
    /**
     * Request code for the product list opened from the item-check card; onActivityResult handles
     * no reply for it, so new items appear through the reload in onResume instead.
     */
    public static final int REQUEST_PEDIDO_PRODUTO = 12345;
    /**
     * Request code for the brand picker; its RESULT_OK reply carries the chosen Brand and creates
     * the order in onActivityResult.
     */
    public static final int REQUEST_MARCA_PEDIDO = 3241;

    private View mFragmentView;

    private ScrollView mScrollView;

    private RippleView mButtonSelecionarMarca;

    private Button mButtonRemover;
    private Button mButtonSalvar;

    private ImageView mImageViewSelecionarMarca;
    private TextView mTextViewSelecionarMarca;

    private EditText mEditTextPrevisaoData;
    private EditText mEditTextRecebimentoData;

    private CheckBox mCheckBoxPrevisao;
    private CheckBox mCheckBoxRecebimento;

    private CustomEditText mCustomEditTextValorDaNota;

    private TextView mTextViewValorDaNota;
    private TextView mTextViewValorRestante;

    /**
     * Pattern shared by both date pickers, used to format the chosen date into the field and to
     * obtain today's date through UtilsDates.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Last date confirmed in the forecast picker while this screen is open, or null until the
     * picker first opens; the forecast checkbox accepts a check when this or the stored forecast
     * date is set.
     */
    private Calendar mCalSeceletedPrevisaoData;
    /**
     * Receipt counterpart of the forecast calendar: null until the receipt picker first opens,
     * then the last confirmed day, which also seeds the picker's next opening.
     */
    private Calendar mCalSeceletedRecebimentoData;

    private LinearLayout mLayoutAdicionarPrevisaoPagamentoContainer;
    private View mSeparatorPrevisaoPagamento;
    private RippleView mButtonAdicionarPrevisaoPagamento;
    private TextView mHeaderPagamentoTextView;
    private ImageView mDropDownPagamentoLayout;
    private RelativeLayout mHeaderPagamentoLayout;

    private LinearLayout mLayoutPrevisaoPagamentoValores;

    private LinearLayout mLayoutAdicionaConferenciaDeItensContainer;
    private View mSeparatorConferenciaDeItens;
    private RippleView mButtonAdicionarConferenciaItens;
    private TextView mHeaderConferenciaDeItensTextView;
    private ImageView mDropDownConferenciaDeItensLayout;
    private RelativeLayout mHeaderConferenciaDeItensLayout;

    /**
     * Static, so it is shared by every instance of this fragment; onResume replaces it on each
     * return so data saved by child screens is read again.
     */
    private static Orders mOrders;

    /**
     * -1 while no order exists; set from the intent in onCreate or from the created order in
     * onActivityResult, and passed to every child screen as the orderId extra.
     */
    private long orderId = -1;
    /**
     * The order being edited, looked up again from mOrders on each resume; null only on a new
     * screen before a brand is picked.
     */
    private Orders.order order = null;

    /**
     * Forecast date as last put into the field, kept so confirmaJaPediu can pull a future date
     * back to the current moment.
     */
    private Date previsaoPedido = null;
    /**
     * Receipt date as last put into the field, kept so confirmaJaRecebi can pull a future date
     * back to the current moment.
     */
    private Date recebimentoCaixa = null;

    /**
     * Cards and button row that showAllView reveals together once the order has at least one
     * product.
     */
    private CardView cardPrevisao, cardRecebimento, cardValorNota, cardPagamento, cardConferencia;
    private RelativeLayout layoutBotoes;

    /**
     * Share items found in the inflated menu; all three lead to the same plain-text share branch
     * in onOptionsItemSelected.
     */
    private MenuItem shareMenuItem;
    private MenuItem facebookShareMenuItem;
    private MenuItem whatsAppShareMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same call is repeated in onResume, so it runs both when the fragment is created and
        // on each return to the screen.
        AppCore.bncProtect(getActivity().getApplicationContext());
        // Without this the fragment's onCreateOptionsMenu is not called and the help and share
        // items never appear in the toolbar.
        setHasOptionsMenu(true);
        // A caller opening an existing order passes its id; the default -1 means a new order whose
        // brand still has to be picked.
        orderId = getActivity().getIntent().getLongExtra("orderId", -1);
        setupColor();
    }

    private void setupColor()
    {
        // The cast assumes the PedidoParaMarcaActivity host; its toolbar is colored by UtilColor
        // after the order theme is applied to the activity.
        PedidoParaMarcaActivity activity = (PedidoParaMarcaActivity) getActivity();
        activity.setTheme(R.style.PedidoTheme);
        UtilColor.setupActivityColor(activity, activity.getToolbar());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // menu_ajuda_default supplies the help item and the three share items looked up below.
        inflater.inflate(R.menu.menu_ajuda_default, menu);
        shareMenuItem = menu.findItem(R.id.menu_item_share);
        facebookShareMenuItem = menu.findItem(R.id.menu_item_share_facebook);
        whatsAppShareMenuItem = menu.findItem(R.id.menu_item_share_whatsapp);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retorno;
        Intent sendIntent;

        switch (item.getItemId())
        {
            // Help opens the FAQ list, passing metadata whose tela entry names this screen.
            case R.id.ajuda:
                HashMap<String, Object> metas = new HashMap<String, Object>();
                metas.put("tela", "PedidoParaMarcaFragment");
                Helpshift.showFAQs(getActivity(), metas);
                retorno = true;
                break;
            // All three share items fall through to one branch, so each sends the same summary
            // text through an ACTION_SEND intent.
            case R.id.menu_item_share_facebook:
            case R.id.menu_item_share_whatsapp:
            case R.id.menu_item_share:
                // A new screen has no order to share until a brand is chosen.
                if (order == null)
                {
                    retorno = true;
                    break;
                }
                // Writes the typed invoice value into the order and saves before the summary is
                // built, so the value line matches the screen; false keeps the screen open
                // afterwards.
                salvaControleDoPedido(false);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                // Every money line uses exactly two decimals; stored amounts are longs turned into
                // doubles by UtilCore.getDoubleFromLong before formatting.
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                // A missing forecast or receipt date prints as a blank date mask instead of being
                // passed to format.
                String content = "RESUMO DO PEDIDO "+order.brand.getName()+"\n\n" +
                        "PREVISÃO DO PEDIDO: \n" +
                            "Data: "+((order.forecast_date!=null)?simpleDateFormat.format(order.forecast_date):"__/__/__")+"\n\n" +
                        "RECEBIMENTO DA CAIXA: \n" +
                            "Data: "+((order.receive_date!=null)?simpleDateFormat.format(order.receive_date):"__/__/__")+"\n\n" +
                        "VALOR DA NOTA: R$ "+numberFormat.format(UtilCore.getDoubleFromLong(order.value))+"\n\n" +
                        "PAGO: R$ "+numberFormat.format(UtilCore.getDoubleFromLong(order.getOrderAmountPaid()))+"\n"+
                        "A PAGAR: R$ "+numberFormat.format(UtilCore.getDoubleFromLong(order.getOrderAmountNotPaid()))+"\n\n"+
                        "TOTAL DE PRODUTOS: "+order.getOrderProductsAmount()+"un\n\n" +
                        "DETALHE DOS PRODUTOS:\n\n";
                // One block per product line: code, name and category come from the Product looked
                // up by the line's product code id, followed by the intended amount in units.
                for (Orders.order_product orderProduct : order.products)
                {
                    Product product = Product.getProductFromProductCodeId(orderProduct.id_productCode);
                    content+="Cód: "+product.getCode()+"\n"+product.getName()+"\n"+product.getCategory()+"\n"+orderProduct.amount_intended+" unidades\n\n";
                }
                content+="Compartilhado via Lojinha\n" +
                        "BAIXE GRÁTIS: http://baixar.lojinha.example\n" +
                        "CURTA: http://facebook.com/LojinhaApp";

                // ACTION_SEND with type text/plain lets any installed app that accepts shared text
                // receive the summary.
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                sendIntent.setType("text/plain");
                try
                {
                    startActivity(sendIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Reached when no app can take the share intent; the error is logged, a short
                    // toast is shown, and the item is still reported as handled.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "WhatsApp não está instalado", Toast.LENGTH_SHORT).show();
                }
                retorno = true;
                break;
            default:
                // Items not listed above go to the superclass, which decides whether they are
                // consumed.
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }

    public void showConferenciaView()
    {
        // Only the item-check card; it is shown as soon as an order exists so products can be
        // added before the other cards appear.
        cardConferencia.setVisibility(View.VISIBLE);
    }

    public void showAllView()
    {
        // Called from checkLayoutConferenciaPedidoFieldsVisibility once the order has at least one
        // product; no method in this class hides these cards again.
        cardPrevisao.setVisibility(View.VISIBLE);
        cardRecebimento.setVisibility(View.VISIBLE);
        cardValorNota.setVisibility(View.VISIBLE);
        cardPagamento.setVisibility(View.VISIBLE);
        cardConferencia.setVisibility(View.VISIBLE);
        layoutBotoes.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only views are found here; the cards are filled later by the setup methods run from
        // onResume or onActivityResult, once mOrders exists.
        mFragmentView = inflater.inflate(R.layout.fragment_pedidos_para_marca, container, false);
        mScrollView = (ScrollView) mFragmentView.findViewById(R.id.parent_scroll_view);
        // Any touch on the scroll area hides the soft keyboard; returning false leaves the event
        // to the scroll view so scrolling still works.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event)
            {
                UtilViews.hideSoftKeyboard(getActivity());
                return false;
            }
        });

        cardPrevisao = (CardView) mFragmentView.findViewById(R.id.cardPrevisao);
        cardRecebimento = (CardView) mFragmentView.findViewById(R.id.cardRecebimento);
        cardValorNota = (CardView) mFragmentView.findViewById(R.id.cardValorNota);
        cardPagamento = (CardView) mFragmentView.findViewById(R.id.cardPagamento);
        cardConferencia = (CardView) mFragmentView.findViewById(R.id.cardConferencia);
        layoutBotoes = (RelativeLayout) mFragmentView.findViewById(R.id.buttonsLayout);

        PedidoParaMarcaActivity parentActivity = (PedidoParaMarcaActivity) getActivity();
        // The toolbar arrow closes the host without calling salvaControleDoPedido, so edits held
        // only in the in-memory order are not saved by this path.
        parentActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PedidoParaMarcaFragment.this.getActivity().finish();
            }
        });
        return mFragmentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());

        try
        {
            // A fresh Orders is built on every resume so payments and items saved by child screens
            // are read back; the order field is then looked up again from it.
            mOrders = new Orders();
        }
        catch (Exception e)
        {
            // On failure the stack trace is printed and mOrders keeps its earlier value.
            e.printStackTrace();
        }

        // An existing order is reloaded and all cards are filled; a new screen only wires the
        // brand picker until onActivityResult creates the order.
        if(orderId != -1)
        {
            // Re-read from the new Orders instance so the field points at the object that later
            // setters and save act on.
            order = mOrders.getOrder(orderId);
            // The item-check card is shown first; the remaining cards wait for the order to have
            // products.
            showConferenciaView();
            completeLoadView();
        }
        else
        {
            setupSelecionarMarcaLayout();
        }
    }

    /**
     * Order matters: setupValorDaNota must run before setupPrevisaoDePagamento, which reads the
     * invoice field's text to compute the remaining amount. Each setup finds its views again, so
     * the method can be rerun on every resume.
     */
    void completeLoadView()
    {
        setupSelecionarMarcaLayout();
        setupPrevisaoDoPedido();
        setupRecebimentoDaCaixa();
        setupValorDaNota();
        setupPrevisaoDePagamento();
        setupConferenciaDeItens();
        setupRemoverPedido();
        setupSalvarPedido();
    }

    public void setupSelecionarMarcaLayout()
    {
        mImageViewSelecionarMarca = (ImageView) mFragmentView.findViewById(R.id.selecionar_marca_image_view);
        mTextViewSelecionarMarca = (TextView) mFragmentView.findViewById(R.id.selecionar_marca_text_view);
        mButtonSelecionarMarca = (RippleView) mFragmentView.findViewById(R.id.button_selecionar_marca);

        // With an order, the brand's logo and name are shown and this call attaches no click
        // listener; without one, a tap opens the brand list.
        if(order!=null)
        {
            selectBrand(order.brand);
        }
        else
        {
            mButtonSelecionarMarca.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
            {
                @Override
                public void onComplete(RippleView rippleView)
                {
                    //Abre atividade com as marca
                    Intent intentMarca = new Intent(getActivity(), MarcasActivity.class);
                    // The extra carries this screen's name under the key held in the marcas string
                    // resource.
                    intentMarca.putExtra(getResources().getString(R.string.marcas), "PedidoParaMarcaFragment");
                    // Started for result so the chosen brand comes back to onActivityResult under
                    // REQUEST_MARCA_PEDIDO.
                    startActivityForResult(intentMarca, REQUEST_MARCA_PEDIDO);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the brand picker's reply is handled; the product list started with
        // REQUEST_PEDIDO_PRODUTO is reflected by the reload in onResume.
        if (requestCode == REQUEST_MARCA_PEDIDO)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The brand list returns the Brand as a Serializable extra named SelectedBrand.
                Brand selectedBrand = (Brand) data.getSerializableExtra("SelectedBrand");//Get Object passed in!!
                // Shown at once, even if creating the order below yields null.
                selectBrand(selectedBrand);

                // The brand code must parse as a long or Long.parseLong throws
                // NumberFormatException; a null order creates nothing, and the picker listener set
                // on the new screen stays attached for another try.
                order = mOrders.addNewOrder(Long.parseLong(selectedBrand.getCode()), true);
                if(order!=null)
                {
                    // The item-check card appears first so products can be added; the other cards
                    // follow once products exist.
                    showConferenciaView();
                    // Recording the id makes the onResume that follows this callback reload this
                    // order instead of showing the empty brand picker.
                    orderId = order.id_order;
                    // Saved before onResume replaces mOrders with a new Orders instance.
                    mOrders.save();
                    completeLoadView();
                }
            }
        }
    }

    private void selectBrand(Brand selectedBrand)
    {
        // Made visible here; Picasso loads the brand's drawable resource by id into the image.
        mImageViewSelecionarMarca.setVisibility(View.VISIBLE);
        Picasso.with(mImageViewSelecionarMarca.getContext()).load(selectedBrand.getImageResourceId()).into(mImageViewSelecionarMarca);
        mTextViewSelecionarMarca.setText(selectedBrand.getNameMKSpecial());
    }

    public void setupPrevisaoDoPedido()
    {
        mEditTextPrevisaoData = (EditText) mFragmentView.findViewById(R.id.edit_text_previsao_data);
        mCheckBoxPrevisao = (CheckBox) mFragmentView.findViewById(R.id.check_box_previsao);

        // The field and checkbox keep their layout defaults unless the order has a forecast date;
        // the sent flag is restored only when that date exists.
        if(order!=null)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            if (order.forecast_date != null)
            {
                mEditTextPrevisaoData.setText(simpleDateFormat.format(order.forecast_date));
                // Copied so confirmaJaPediu can compare it with the current moment.
                this.previsaoPedido = order.forecast_date;

                mCheckBoxPrevisao.setChecked(order.sended);
            }
        }

        mEditTextPrevisaoData.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                showSelecaoPrevisaoData();
            }
        });

        // onClick runs after the checkbox has toggled, so isChecked gives the new state; each
        // branch either confirms that state through a dialog or reverts it.
        mCheckBoxPrevisao.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mCheckBoxPrevisao.isChecked())
                {
                    // A date is required before marking the order sent: either one picked in this
                    // session or one already stored on the order.
                    if(mCalSeceletedPrevisaoData!=null || order.forecast_date!=null)
                    {
                        confirmaJaPediu().show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Selecionar data da previsão do pedido.", Toast.LENGTH_SHORT).show();
                        // Reverts the toggle so the box never stays checked without a date.
                        mCheckBoxPrevisao.setChecked(false);
                    }
                }
                else
                {
                    // Unchecking asks before undoing the sent state; the dialog's No puts the
                    // check back.
                    confirmaNaoPediu().show();
                }
            }
        });
    }

    /**
     * Confirms the order was sent. Yes stamps the send date with the current time, marks the order
     * sent and saves; No unchecks the box again.
     */
    private AlertDialog confirmaJaPediu()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pedido_para_marca_ja_pedi_titulo)
                .setMessage(R.string.pedido_para_marca_ja_pedi_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Date dateNow = new Date();
                        // A forecast later than now is pulled back to now, both on the order and
                        // in the field; e.g. a forecast ten days ahead becomes the current moment,
                        // while a past forecast is left as it is.
                        if(previsaoPedido!=null && previsaoPedido.compareTo(dateNow)>0)
                        {
                            previsaoPedido = dateNow;
                            mOrders.setForecastDate(order, previsaoPedido);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            mEditTextPrevisaoData.setText(simpleDateFormat.format(previsaoPedido));
                        }
                        // The send date is the moment Yes is pressed, whatever forecast date was
                        // chosen.
                        mOrders.setSendDate(order, dateNow);
                        mOrders.setSended(order);
                        // Saved at once, unlike a date picked alone, which stays in memory until
                        // the next save.
                        mOrders.save();

                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Reverts the toggle because the user declined.
                        mCheckBoxPrevisao.setChecked(false);
                    }
                })
                .create();
        return dialog;
    }

    /**
     * Confirms undoing the sent state; Yes calls unsendOrder and saves, No re-checks the box.
     */
    private AlertDialog confirmaNaoPediu()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pedido_para_marca_ja_pedi_titulo)
                .setMessage(R.string.pedido_para_marca_ja_despedi_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        mOrders.unsendOrder(order);
                        mOrders.save();
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        mCheckBoxPrevisao.setChecked(true);
                    }
                })
                .create();
        return dialog;
    }

    public void showSelecaoPrevisaoData()
    {
        // The first opening starts from today; later openings start from the last date confirmed
        // here.
        if (mCalSeceletedPrevisaoData == null)
        {
            mCalSeceletedPrevisaoData = Calendar.getInstance();
            mCalSeceletedPrevisaoData.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        }

        // The builder takes three day, month, year triplets: lowest date, highest date and initial
        // date. The range spans the same day and month ten years back to two years ahead; e.g.
        // from day 15 of month index 2 in year Y it runs from that day in Y-10 to that day in Y+2.
        Dialog.Builder builder = new DatePickerDialog.Builder(mCalSeceletedPrevisaoData.get(Calendar.DAY_OF_MONTH), mCalSeceletedPrevisaoData.get(Calendar.MONTH), mCalSeceletedPrevisaoData.get(Calendar.YEAR) - 10,
                mCalSeceletedPrevisaoData.get(Calendar.DAY_OF_MONTH), mCalSeceletedPrevisaoData.get(Calendar.MONTH), mCalSeceletedPrevisaoData.get(Calendar.YEAR) + 2,
                mCalSeceletedPrevisaoData.get(Calendar.DAY_OF_MONTH), mCalSeceletedPrevisaoData.get(Calendar.MONTH), mCalSeceletedPrevisaoData.get(Calendar.YEAR))
        {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment)
            {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                // Rebuilt from the picker's year, month and day so the next opening starts on the
                // chosen day.
                mCalSeceletedPrevisaoData = Calendar.getInstance();
                mCalSeceletedPrevisaoData.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());

                mEditTextPrevisaoData.setText(dialog.getFormattedDate(mSimpleDateFormat));
                // The order gets the picked date in memory only; it is persisted by a later save,
                // such as the checkbox dialog, the save button or opening a child screen.
                previsaoPedido = new Date(dialog.getDate());
                mOrders.setForecastDate(order, previsaoPedido);
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment)
            {
                super.onNegativeActionClicked(fragment);
            }
        }.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button)).negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));

        // Shown through the picker library's DialogFragment, with no tag.
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    public void setupRecebimentoDaCaixa()
    {
        mEditTextRecebimentoData = (EditText) mFragmentView.findViewById(R.id.edit_text_recebimento_data);
        mCheckBoxRecebimento = (CheckBox) mFragmentView.findViewById(R.id.check_box_recebimento);

        // As with the forecast, the received flag is restored only when a receipt date is stored.
        if(order!=null)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            if (order.receive_date != null)
            {
                mEditTextRecebimentoData.setText(simpleDateFormat.format(order.receive_date));
                this.recebimentoCaixa = order.receive_date;
                mCheckBoxRecebimento.setChecked(order.received);
            }
        }

        mEditTextRecebimentoData.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                showSelecaoRecebimentoData();
            }
        });

        mCheckBoxRecebimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCheckBoxRecebimento.isChecked())
                {
                    // Receipt needs the order to be sent both on screen and in the order object;
                    // otherwise a toast says the order was not sent yet and the box is unchecked.
                    if(mCheckBoxPrevisao.isChecked() && order.sended)
                    {
                        // Then a receipt date is required, either picked in this session or
                        // already stored on the order.
                        if(mCalSeceletedRecebimentoData!=null || order.receive_date!=null)
                        {
                            confirmaJaRecebi().show();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Selecionar data do recebimento.", Toast.LENGTH_SHORT).show();
                            // Reverts the toggle so the box never stays checked without a receipt
                            // date.
                            mCheckBoxRecebimento.setChecked(false);
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Pedido não enviado ainda.", Toast.LENGTH_SHORT).show();
                        mCheckBoxRecebimento.setChecked(false);
                    }
                }
                else
                {
                    // Unchecking asks before undoing receipt; whether it may be undone is decided
                    // in that dialog.
                    confirmaNaoRecebi().show();
                }
            }
        });
    }

    /**
     * Confirms receipt. Yes clamps a future receipt date to now, marks the order received and
     * saves; unlike confirmaJaPediu it records no separate date for the moment of confirming.
     */
    private AlertDialog confirmaJaRecebi()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pedido_para_marca_ja_recebi_titulo)
                .setMessage(R.string.pedido_para_marca_ja_recebi_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Date dateNow = new Date();
                        if(recebimentoCaixa!=null && recebimentoCaixa.compareTo(dateNow)>0)
                        {
                            recebimentoCaixa = dateNow;
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            mEditTextRecebimentoData.setText(simpleDateFormat.format(recebimentoCaixa));
                            // Written to the order only when clamped; otherwise the date from the
                            // picker or the stored one is kept.
                            mOrders.setReceiveDate(order, recebimentoCaixa);
                        }
                        mOrders.setReceived(order);
                        mOrders.save();
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        mCheckBoxRecebimento.setChecked(false);
                    }
                })
                .create();
        return dialog;
    }

    /**
     * Confirms undoing receipt. Yes first asks verifyCanUnreceiveOrder; when that refuses, the box
     * is checked again, nothing is saved and no message is shown.
     */
    private AlertDialog confirmaNaoRecebi()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pedido_para_marca_ja_recebi_titulo)
                .setMessage(R.string.pedido_para_marca_ja_desrecebi_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(mOrders.verifyCanUnreceiveOrder(order))
                        {
                            mOrders.unreceiveOrder(order);
                            mOrders.save();
                        }
                        else
                        {
                            mCheckBoxRecebimento.setChecked(true);
                        }
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Reverts the toggle because the user declined.
                        mCheckBoxRecebimento.setChecked(true);
                    }
                })
                .create();
        return dialog;
    }

    public void showSelecaoRecebimentoData()
    {
        if (mCalSeceletedRecebimentoData == null)
        {
            mCalSeceletedRecebimentoData = Calendar.getInstance();
            mCalSeceletedRecebimentoData.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        }

        Calendar minDate = Calendar.getInstance();
        minDate.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));

        // Same ten-years-back to two-years-ahead range as the forecast picker, centred on the last
        // receipt date picked or on today.
        Dialog.Builder builder = new DatePickerDialog.Builder(mCalSeceletedRecebimentoData.get(Calendar.DAY_OF_MONTH), mCalSeceletedRecebimentoData.get(Calendar.MONTH), mCalSeceletedRecebimentoData.get(Calendar.YEAR) - 10,
                mCalSeceletedRecebimentoData.get(Calendar.DAY_OF_MONTH), mCalSeceletedRecebimentoData.get(Calendar.MONTH), mCalSeceletedRecebimentoData.get(Calendar.YEAR) + 2,
                mCalSeceletedRecebimentoData.get(Calendar.DAY_OF_MONTH), mCalSeceletedRecebimentoData.get(Calendar.MONTH), mCalSeceletedRecebimentoData.get(Calendar.YEAR))
        {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment)
            {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                mCalSeceletedRecebimentoData = Calendar.getInstance();
                // Rebuilt from the picker's fields so the next opening starts on this day.
                mCalSeceletedRecebimentoData.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());

                mEditTextRecebimentoData.setText(dialog.getFormattedDate(mSimpleDateFormat));

                // Held in memory until a later save, as with the forecast date.
                recebimentoCaixa = new Date(dialog.getDate());
                mOrders.setReceiveDate(order, recebimentoCaixa);

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment)
            {
                super.onNegativeActionClicked(fragment);
            }
        }.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button)).negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    public void setupValorDaNota()
    {
        mCustomEditTextValorDaNota = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_valor_da_nota);
        // 0,00 is the default for a new order; an existing order's value overwrites it below,
        // before the formatter is attached.
        mCustomEditTextValorDaNota.setText("0,00");
        if(order!=null)
        {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            // The stored value is shown with two decimals through UtilCore.getDoubleFromLong.
            mCustomEditTextValorDaNota.setText(""+formatter.format(UtilCore.getDoubleFromLong(mOrders.getOrderValue(order))));
        }

        UtilDecimalFormater utilDecimalFormater = new UtilDecimalFormater(mCustomEditTextValorDaNota);
        // The formatter masks typing and, through OnMaskInterface, reports each masked result.
        mCustomEditTextValorDaNota.addTextChangedListener(utilDecimalFormater);
        utilDecimalFormater.setMaskInterface(new OnMaskInterface()
        {
            @Override
            public void onMaskListener(String maskResult)
            {
                // mTextViewValorDaNota and mTextViewValorRestante are found in
                // setupPrevisaoDePagamento, which completeLoadView runs right after this method
                // and before any typing can fire this callback.
                mTextViewValorDaNota.setText(maskResult);
                long valorNota = UtilCore.getLongFromString(mCustomEditTextValorDaNota.getText().toString());
                long valorPago = 0;
                if(order!=null)
                {
                    for (Orders.order_payment orderPayment: order.payments)
                    {
                        valorPago += orderPayment.paid_value;
                    }
                }
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                mTextViewValorRestante.setText(""+formatter.format((valorNota - valorPago) / 100.0));
            }
        });
    }

    public void setupPrevisaoDePagamento()
    {
        mLayoutAdicionarPrevisaoPagamentoContainer = (LinearLayout) mFragmentView.findViewById(R.id.layout_adicionar_previsao_pagamento);
        mLayoutPrevisaoPagamentoValores = (LinearLayout) mFragmentView.findViewById(R.id.layout_previsao_pagamento_valores);

        mTextViewValorDaNota = (TextView) mFragmentView.findViewById(R.id.text_view_valor_da_nota);
        mTextViewValorRestante = (TextView) mFragmentView.findViewById(R.id.text_view_valor_restante);

        mHeaderPagamentoTextView = (TextView) mFragmentView.findViewById(R.id.header_text_view_pagamento);
        mDropDownPagamentoLayout = (ImageView) mFragmentView.findViewById(R.id.drop_down_pagamento);
        mHeaderPagamentoLayout = (RelativeLayout) mFragmentView.findViewById(R.id.header_pagamento);
        // Tapping the header collapses or expands the payment list depending on its current
        // visibility.
        mHeaderPagamentoLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mLayoutAdicionarPrevisaoPagamentoContainer.getVisibility() == View.VISIBLE)
                {
                    setPagamentoVisibleHeader(false);
                }
                else
                {
                    setPagamentoVisibleHeader(true);
                }
            }
        });


        mSeparatorPrevisaoPagamento = mFragmentView.findViewById(R.id.separator_adicionar_previsao_pagamento);
        mButtonAdicionarPrevisaoPagamento = (RippleView) mFragmentView.findViewById(R.id.button_adicionar_previsao_pagamento);
        // Adding a payment saves pending edits first, then opens the detail screen with orderId
        // but no paymentId, unlike the row edit button.
        mButtonAdicionarPrevisaoPagamento.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
        {
            @Override
            public void onComplete(RippleView rippleView)
            {
                salvaControleDoPedido(false);

                Intent intentPedidoParaMarcaDetalhe = new Intent(getActivity(), PedidoParaMarcaDetalheActivity.class);
                intentPedidoParaMarcaDetalhe.putExtra("orderId", orderId);
                // Started without a result; the new payment appears through the reload in
                // onResume.
                getActivity().startActivity(intentPedidoParaMarcaDetalhe);
            }
        });

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        if(mCustomEditTextValorDaNota!=null)
        {
            // Mirrors the invoice field into the payment card before any mask callback has run.
            mTextViewValorDaNota.setText(mCustomEditTextValorDaNota.getText());
        }

        // Same remaining-amount computation as the mask callback, done here so the figure is right
        // before anything is typed.
        long valorNota = UtilCore.getLongFromString(mCustomEditTextValorDaNota.getText().toString());
        long valorPago = 0;
        if(order!=null)
        {
            for (Orders.order_payment orderPayment : order.payments)
            {
                valorPago += orderPayment.paid_value;
            }
        }
        mTextViewValorRestante.setText("" + formatter.format((valorNota - valorPago) / 100.0));

        // Rows are cleared first because this runs on every resume and would otherwise append
        // duplicates.
        mLayoutAdicionarPrevisaoPagamentoContainer.removeAllViews();
        if(order!=null)
        {
            for (Orders.order_payment orderPayment : order.payments)
            {
                adicionarPrevisaoPagamentoLayout(orderPayment);
            }
        }

        // The totals row and separator are shown only when the order has payments.
        if(order!=null && order.payments.size()>0)
        {
            mSeparatorPrevisaoPagamento.setVisibility(View.VISIBLE);
            mLayoutPrevisaoPagamentoValores.setVisibility(View.VISIBLE);
        }
        else
        {
            mLayoutPrevisaoPagamentoValores.setVisibility(View.GONE);
            mSeparatorPrevisaoPagamento.setVisibility(View.GONE);
        }
    }
    /**
     * true shows the collapse_fechar label and the down arrow with the list expanded; false shows
     * collapse_abrir and the up arrow with the list hidden.
     */
    public void setPagamentoVisibleHeader(boolean visible)
    {
        if(visible)
        {
            mHeaderPagamentoTextView.setText(getActivity().getResources().getString(R.string.collapse_fechar));
            mLayoutAdicionarPrevisaoPagamentoContainer.setVisibility(View.VISIBLE);
            mDropDownPagamentoLayout.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
        }
        else
        {
            mHeaderPagamentoTextView.setText(getActivity().getResources().getString(R.string.collapse_abrir));
            mLayoutAdicionarPrevisaoPagamentoContainer.setVisibility(View.GONE);
            mDropDownPagamentoLayout.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
        }
    }
    public void adicionarPrevisaoPagamentoLayout(final Orders.order_payment orderPayment)
    {
        // Inflated without a parent; the row is added to the payment container at the end of this
        // method.
        View layout_pagamento_item = getActivity().getLayoutInflater().inflate(R.layout.list_previsao_pagamento_row, null);
        RippleView buttonEditarPrevisaoPagamento = (RippleView) layout_pagamento_item.findViewById(R.id.button_editar_previsao_pagamento);
        TextView textViewTipoPrevisaoPagamento = (TextView) layout_pagamento_item.findViewById(R.id.text_view_tipo_previsao_pagamento);
        TextView textViewValorPrevisaoPagamento = (TextView) layout_pagamento_item.findViewById(R.id.text_view_valor);
        TextView textViewVencimentoData = (TextView) layout_pagamento_item.findViewById(R.id.text_view_vencimento_data);
        TextView textViewPagoEmData = (TextView) layout_pagamento_item.findViewById(R.id.text_view_pago_em_data);
        TextView textViewValorPago = (TextView) layout_pagamento_item.findViewById(R.id.text_view_valor_pago);

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyy");
        // Linear scan of the payment forms for the matching id; the loop does not stop early, so a
        // later duplicate id wins, and with no match or a null description the label keeps its
        // layout text.
        for (Orders.pay_form payForm: mOrders.pay_forms)
        {
            if(payForm.id == orderPayment.id_payment_form)
            {
                if(payForm.descrit!=null)
                {
                    textViewTipoPrevisaoPagamento.setText(payForm.descrit);
                }
            }
        }

        // Planned and paid amounts are longs, shown with two decimals after
        // UtilCore.getDoubleFromLong.
        textViewValorPrevisaoPagamento.setText("R$ "+formatter.format(UtilCore.getDoubleFromLong(orderPayment.value)));

        // Due and paid dates stay blank when unset.
        if(orderPayment.due_date!=null)
        {
            textViewVencimentoData.setText(simpleDateFormat.format(orderPayment.due_date));
        }
        if(orderPayment.paid_date!=null)
        {
            textViewPagoEmData.setText(simpleDateFormat.format(orderPayment.paid_date));
        }
        textViewValorPago.setText("R$ "+formatter.format(UtilCore.getDoubleFromLong(orderPayment.paid_value)));

        // Editing a row saves pending edits and opens the detail screen with both orderId and this
        // payment's id.
        buttonEditarPrevisaoPagamento.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
        {
            @Override
            public void onComplete(RippleView rippleView)
            {
                salvaControleDoPedido(false);

                Intent intentPedidoParaMarcaDetalhe = new Intent(getActivity(), PedidoParaMarcaDetalheActivity.class);
                intentPedidoParaMarcaDetalhe.putExtra("orderId", orderId);
                intentPedidoParaMarcaDetalhe.putExtra("paymentId", orderPayment.id_orderPayment);
                getActivity().startActivity(intentPedidoParaMarcaDetalhe);
            }
        });
        mLayoutAdicionarPrevisaoPagamentoContainer.addView(layout_pagamento_item);
        // Rechecked for each row, so the list container is made visible as soon as a payment
        // exists, whatever its collapsed state.
        checkLayoutCondicaoPagamentoFieldsVisibility();
        mFragmentView.invalidate();
    }

    public void checkLayoutCondicaoPagamentoFieldsVisibility()
    {
        if(order!=null && order.payments.size()>0)
        {
            mSeparatorPrevisaoPagamento.setVisibility(View.VISIBLE);
            mLayoutAdicionarPrevisaoPagamentoContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mLayoutAdicionarPrevisaoPagamentoContainer.setVisibility(View.GONE);
            mSeparatorPrevisaoPagamento.setVisibility(View.GONE);
        }
    }


    public void setupConferenciaDeItens()
    {
        // Like the payment card, this card finds its views again on each call so it can be rebuilt
        // on every resume.
        mLayoutAdicionaConferenciaDeItensContainer = (LinearLayout) mFragmentView.findViewById(R.id.layout_conferencia_de_itens);

        mHeaderConferenciaDeItensTextView = (TextView) mFragmentView.findViewById(R.id.header_text_view_conferencia_de_itens);
        mDropDownConferenciaDeItensLayout = (ImageView) mFragmentView.findViewById(R.id.drop_down_conferencia_de_itens);
        mHeaderConferenciaDeItensLayout = (RelativeLayout) mFragmentView.findViewById(R.id.header_conferencia_de_itens);
        mHeaderConferenciaDeItensLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mLayoutAdicionaConferenciaDeItensContainer.getVisibility() == View.VISIBLE)
                {
                    setConferenciaDeItensVisibleHeader(false);
                }
                else
                {
                    setConferenciaDeItensVisibleHeader(true);
                }
            }
        });

        mSeparatorConferenciaDeItens = mFragmentView.findViewById(R.id.separator_adicionar_conferencia_de_itens);
        mButtonAdicionarConferenciaItens = (RippleView) mFragmentView.findViewById(R.id.button_adicionar_conferencia_itens);
        // Adding items saves first and opens the product list for result in item-check mode,
        // flagged by a boolean extra keyed by the selecao_conferencia_itens string.
        mButtonAdicionarConferenciaItens.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
        {
            @Override
            public void onComplete(RippleView rippleView)
            {
                salvaControleDoPedido(false);

                Intent intentAdicionarConferenciaItem = new Intent(getActivity(), ProductListActivity.class);
                intentAdicionarConferenciaItem.putExtra(getActivity().getResources().getString(R.string.selecao_conferencia_itens), true);

                intentAdicionarConferenciaItem.putExtra("orderId", orderId);
                // The supplier comes from a fresh lookup of the order; any exception, such as a
                // null order, falls back to -1.
                try
                {
                    intentAdicionarConferenciaItem.putExtra("orderIdSupplier", mOrders.getOrder(orderId).id_supplier);
                }
                catch (Exception e)
                {
                    intentAdicionarConferenciaItem.putExtra("orderIdSupplier", -1);
                }

                startActivityForResult(intentAdicionarConferenciaItem, REQUEST_PEDIDO_PRODUTO);
            }
        });

        //Removendo visualizações existentes para carregar novamente.
        mLayoutAdicionaConferenciaDeItensContainer.removeAllViews();
        if(order!=null)
        {
            for (Orders.order_product orderProduct : order.products)
            {
                adicionarConferenciaItensLayout(orderProduct);
            }
        }

        // The separator depends only on whether the order has products.
        if(order!=null && order.products.size()>0)
        {
            mSeparatorConferenciaDeItens.setVisibility(View.VISIBLE);
        }
        else
        {
            mSeparatorConferenciaDeItens.setVisibility(View.GONE);
        }
    }

    public void setConferenciaDeItensVisibleHeader(boolean visible)
    {
        if (visible)
        {
            mHeaderConferenciaDeItensTextView.setText(getActivity().getResources().getString(R.string.collapse_fechar));
            mLayoutAdicionaConferenciaDeItensContainer.setVisibility(View.VISIBLE);
            mDropDownConferenciaDeItensLayout.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
        }
        else
        {
            mHeaderConferenciaDeItensTextView.setText(getActivity().getResources().getString(R.string.collapse_abrir));
            mLayoutAdicionaConferenciaDeItensContainer.setVisibility(View.GONE);
            mDropDownConferenciaDeItensLayout.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
        }
    }

    //lista de conferencia layout
    public void adicionarConferenciaItensLayout(final Orders.order_product orderProduct)
    {
        // Builds one item-check row for an order product and appends it to the item container.
        View layout_conferencia_item = getActivity().getLayoutInflater().inflate(R.layout.list_conferencia_pedido_row, null);

        final Product product = Product.getProductFromProductCodeId(orderProduct.id_productCode);
        RippleView buttonEditarConferenciaItem = (RippleView) layout_conferencia_item.findViewById(R.id.button_editar_list_conferencia_pedido);

        ImageView imageViewProdutoConferenciaItem = (ImageView) layout_conferencia_item.findViewById(R.id.image_view_produto_conferencia);
        // The brand logo serves as placeholder and error image, and as the only image when the
        // product has none.
        int drawableId = product.getBrand().getImageResourceId();
        if(product.getImage()!=null && !product.getImage().isEmpty())
        {
            // The product image string gets a _tn suffix before loading; both branches resize into
            // a 170 dp square converted to pixels, e.g. 340 by 340 at density 2, and keep the
            // aspect ratio inside it.
            Picasso.with(getActivity()).load(product.getImage()+"_tn").error(drawableId).placeholder(drawableId).resize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics())).centerInside().into(imageViewProdutoConferenciaItem);
        }
        else
        {
            Picasso.with(getActivity()).load(drawableId).placeholder(drawableId).resize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics())).centerInside().into(imageViewProdutoConferenciaItem);

        }

        TextView textViewProdutoNome = (TextView) layout_conferencia_item.findViewById(R.id.text_view_produto_conferencia);
        TextView textViewProdutoCodigo = (TextView) layout_conferencia_item.findViewById(R.id.text_view_codigo);
        TextView textViewPedidoQuantidade = (TextView) layout_conferencia_item.findViewById(R.id.text_view_pedido_quantidade);
        TextView textViewPedidoQuantidadetxt = (TextView) layout_conferencia_item.findViewById(R.id.text_view_pedido_quantidade_txt);
        TextView textViewRecebidoQuantidade = (TextView) layout_conferencia_item.findViewById(R.id.text_view_recebido_quantidade);

        textViewProdutoNome.setText(product.getName());
        textViewProdutoCodigo.setText(product.getCode());

        // An amount of zero or less is raised to the code's minimum amount, keyed by the product
        // id parsed as a long; the change stays in memory until a save.
        if(mOrders.getCodeAmount(orderProduct)<=0)
        {
            mOrders.setAmountIntended(order, Long.parseLong(product.getProductID()), mOrders.getCodeMinimumAmount(orderProduct));
        }

        // Read again after that update. Below the minimum the quantity label turns red; e.g. with
        // minimum 6, an amount of 4 is red, while 0 was raised to 6 above and is not.
        int pedido = mOrders.getCodeAmount(orderProduct);
        if(pedido<mOrders.getCodeMinimumAmount(orderProduct))
        {
            textViewPedidoQuantidadetxt.setTextColor(Color.RED);
        }
        textViewPedidoQuantidade.setText(String.valueOf(pedido));
        // Received quantity comes from Orders rather than from the row object.
        textViewRecebidoQuantidade.setText(String.valueOf(mOrders.getCodeReceived(orderProduct)));

        // Editing opens the product screen in item-check mode with the product, orderId and this
        // line's product code id, after saving pending edits.
        buttonEditarConferenciaItem.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
        {
            @Override
            public void onComplete(RippleView rippleView)
            {
                salvaControleDoPedido(false);

                Intent intentEditarConferenciaItem = new Intent(getActivity(), ProductActivity.class);
                intentEditarConferenciaItem.putExtra(getActivity().getResources().getString(R.string.selecao_conferencia_itens), true);
                intentEditarConferenciaItem.putExtra("product", product);
                intentEditarConferenciaItem.putExtra("orderId", orderId);
                intentEditarConferenciaItem.putExtra("orderProductCodeId", orderProduct.id_order_productCode);
                startActivity(intentEditarConferenciaItem);
            }
        });

        mLayoutAdicionaConferenciaDeItensContainer.addView(layout_conferencia_item);
        // Rechecked for each row, so the first product reveals all cards and the item list.
        checkLayoutConferenciaPedidoFieldsVisibility();
        mFragmentView.invalidate();
    }

    public void checkLayoutConferenciaPedidoFieldsVisibility()
    {
        // Having products is what reveals the date, value and payment cards and the buttons
        // through showAllView; with none, only the item list is hidden.
        if(order!=null && order.products.size()>0)
        {
            showAllView();
            mSeparatorConferenciaDeItens.setVisibility(View.VISIBLE);
            mLayoutAdicionaConferenciaDeItensContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mLayoutAdicionaConferenciaDeItensContainer.setVisibility(View.GONE);
            mLayoutAdicionaConferenciaDeItensContainer.setVisibility(View.GONE);
        }
    }


    public void setupRemoverPedido()
    {
        mButtonRemover = (Button) mFragmentView.findViewById(R.id.button_remover_pedido);
        mButtonRemover.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog dialog = quitDialog();
                dialog.show();
            }
        });
    }

    /**
     * Asks before deleting. Yes deletes, saves and closes the screen when verifyCanRemOrder allows
     * it; otherwise a toast says orders with received products or made payments can't be deleted,
     * and the screen stays open.
     */
    private AlertDialog quitDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pedido_para_marca_confirmacao_titulo)
                .setMessage(R.string.pedido_para_marca_confirmacao_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(mOrders.verifyCanRemOrder(order))
                        {
                            // remOrder then save persists the removal before the host closes.
                            mOrders.remOrder(order);
                            mOrders.save();
                            getActivity().finish();
                        }
                        else
                        {
                            String msg = "Não é possivel excluir pedido com produtos recebidos ou pagamentos realizados. ";
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create();
        return dialog;
    }

    public void setupSalvarPedido()
    {
        mButtonSalvar = (Button) mFragmentView.findViewById(R.id.button_salvar_pedido);
        mButtonSalvar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // true makes a successful save show a toast and close the screen.
                salvaControleDoPedido(true);
            }
        });
    }

    /**
     * Writes the typed invoice value into the order and saves everything held in mOrders,
     * including dates the pickers set in memory. With isTrueSave false, used before sharing and
     * before opening child screens, the screen stays open whatever the save result.
     */
    private boolean salvaControleDoPedido(boolean isTrueSave)
    {
        long valorNota = UtilCore.getLongFromString(mCustomEditTextValorDaNota.getText().toString());
        // Only a positive value is written, so a field of 0,00 leaves the stored value as it was.
        if (valorNota > 0)
        {
            mOrders.setOrderValue(order, valorNota);
        }

        // save runs on every call; its result only decides, when isTrueSave is set, whether the
        // toast appears and the host finishes.
        if(mOrders.save() && isTrueSave)
        {
            Toast.makeText(getActivity(), "Salvo", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        return true;
    }
}
