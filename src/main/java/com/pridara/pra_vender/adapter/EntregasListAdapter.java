/*
 * Shows deliveries in a RecyclerView laid out by SuperSLiM's GridSLM, with one header row for each
 * run of deliveries on the same date. convertToItems flattens mValues into mItems, adding a header
 * ViewItem before each new date and giving every row the adapter position of its section header;
 * binding, view types and the count all read mItems. The filter matches customer names against the
 * query and sends the matches back through updateList, which rebuilds mItems. The host fragment
 * must implement OnFragmentListner; it is told after each filter pass whether the results are
 * empty.
 */
package com.pridara.pra_vender.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Entregas;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.VendasCatalogoActivity;
import com.pridara.pra_vender.database.models.Contacts;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.squareup.picasso.Picasso;
import com.tonicartos.superslim.GridSLM;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The adapter to the items of the grid.
 */
public class EntregasListAdapter extends RecyclerView.Adapter<EntregasListAdapter.ViewHolder> implements Filterable {

  /**
   * Today's date, formatted with mSimpleDateFormat once at construction; header dates are compared
   * with it as strings.
   */
  private String mTodayStringDate;
  private static final int VIEW_TYPE_CONTENT = 0;
  private static final int VIEW_TYPE_HEADER = 1;

  private final Context mContext;
  /**
   * SuperSLiM header display flags copied into each header's layout params on bind.
   */
  private int mHeaderDisplay;
  private boolean mMarginsFixed;
  /**
   * Flattened rows in display order: a header item, then that date's deliveries, for each date in
   * turn.
   */
  private ArrayList<ViewItem> mItems;
  private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
  /**
   * Set from mValues on the first filter pass and searched on every later pass, so narrowing the
   * query does not search only the previous results.
   */
  private List<Entregas.Entrega> mValuesSearch;
  private List<Entregas.Entrega> mValues;
  private OnFragmentListner mOnResultListner;
  /**
   * Last query run through the filter; when non-empty, bound content rows highlight the matching
   * part of the customer name.
   */
  private String mFilterCharSequence;
  private VectorDrawableCompat mPlaceholderImage;
  private boolean mIsLinearLayout;

  /**
   * The fragment supplies the Context and must implement OnFragmentListner, or the cast throws
   * ClassCastException.
   */
  public EntregasListAdapter(Fragment fragment, int headerMode, List<Entregas.Entrega>values) {
    mContext = fragment.getActivity();
    mHeaderDisplay = headerMode;
    mValues = values;
    mOnResultListner = (OnFragmentListner) fragment;
    convertToItems();
    mTodayStringDate = UtilsDates.getTodayStringDate(mSimpleDateFormat);
    mPlaceholderImage = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_user_placeholder_purple_54dp, mContext.getTheme());
  }

  /**
   * Starts a new section whenever an entry's formatted date differs from the previous entry's, so
   * entries with the same date must be adjacent in mValues. sectionFirstPosition is the header's
   * position in mItems, equal to i plus the headers added so far. For dates A, A, B: header A at 0
   * (first 0), rows at 1 and 2, then i = 2 with one header gives header B at 3 (first 3) and its
   * row at 4.
   */
  public void convertToItems() {
    mItems = new ArrayList<>();
    int headerCount = 0;
    int sectionFirstPosition = 0;
    String lastHeader = "";
    for (int i = 0; i < mValues.size(); i++) {
      String header = UtilsDates.convertDateToString(mValues.get(i).getDate(), mSimpleDateFormat);
      if (!TextUtils.equals(lastHeader, header)) {
        sectionFirstPosition = i + headerCount;
        lastHeader = header;
        headerCount += 1;
        // The header item holds the same Entrega as the first row under it, so the header can read
        // the section's date.
        mItems.add(new ViewItem(mValues.get(i), true, sectionFirstPosition));
      }
      mItems.add(new ViewItem(mValues.get(i), false, sectionFirstPosition));
    }
  }

  public boolean isItemHeader(int position) {
    return mItems.get(position).isHeader;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view types correspond to ViewHolder layouts defined in the XML files.
    View view;
    switch (viewType) {
      case VIEW_TYPE_HEADER:
        view = LayoutInflater.from(parent.getContext())
                             .inflate(R.layout.list_default_header_row, parent, false);
        break;
      case VIEW_TYPE_CONTENT:
      default:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_controle_entrega_row, parent, false);
        break;
    }

    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    ViewItem item = mItems.get(position);
    final View itemView = holder.itemView;

    GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

    if (item.isHeader) {
      // Header view layout params
      Date date = item.value.getDate();
      String leftHeaderText;
      // Dates are compared as formatted day strings, so any time on today's date gives "Hoje";
      // other dates show the day of the week.
      if (TextUtils.equals(UtilsDates.convertDateToString(date, mSimpleDateFormat), mTodayStringDate)) {
        leftHeaderText = "Hoje" ;
      } else {
        leftHeaderText = UtilsDates.getDayOfTheWeek(date);
      }
      holder.mTextHeaderLeftTitle.setText(UtilCore.captitalizeFirstLetter(leftHeaderText));
      String rightHeaderText = UtilsDates.convertDateToString(date, mSimpleDateFormat);
      holder.mTextHeaderRightTitle.setText(rightHeaderText);
      lp.headerDisplay = mHeaderDisplay;
      // The header spans the full width when inline, or when margins are fixed and it is not an
      // overlay; otherwise it wraps its content.
      boolean full = lp.isHeaderInline()
          || (mMarginsFixed && !lp.isHeaderOverlay());
      lp.width = full ? GridSLM.LayoutParams.MATCH_PARENT
                      : GridSLM.LayoutParams.WRAP_CONTENT;
      lp.headerStartMarginIsAuto = !mMarginsFixed;
    } else {
      // Item view layout params
      Contacts contact = Contacts.getContact(item.value.id_customer);
      // Fechada deliveries are labelled delivered; every other state is labelled still to deliver,
      // next to the same balance_quantity count.
      holder.mTextViewEntregueValue.setText(item.value.balance_quantity + " itens");
      if (item.value.state == Entregas.State.fechada) {
        holder.mTextViewEntregue.setText("Entregue: ");
      } else {
        holder.mTextViewEntregue.setText("A Entregar: ");
      }
      holder.mTextViewQuantidade.setText(item.value.total_quantity + " itens");

      // Exactly two decimal places, grouped in the default locale's style, for the two money
      // values below.
      NumberFormat formatter = NumberFormat.getNumberInstance();
      formatter.setMinimumFractionDigits(2);
      formatter.setMaximumFractionDigits(2);
      holder.mTextViewTotalValor.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(item.value.total_value_whith_discount)));
      holder.mTextViewValorPago.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(item.value.balance_value)));
      holder.mTextViewContactName.setText(contact.getName());
      // position is captured at bind time and used to index mItems when the ripple finishes, so
      // the sale id comes from whatever row is at that position then.
      holder.mButtonEditar.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
        @Override
        public void onComplete(RippleView rippleView) {
          Intent intent = new Intent(mContext, VendasCatalogoActivity.class);
          intent.putExtra(mContext.getResources().getString(R.string.retorno_adicionar_id_venda), mItems.get(position).value.id_sell);
          intent.putExtra(mContext.getResources().getString(R.string.catalogo_venda_entrega), true);
          mContext.startActivity(intent);
        }
      });

      // Loads the contact photo from the contacts provider lookup URI; the purple placeholder
      // shows until it loads or if it cannot.
      Uri contactUri = ContactsContract.Contacts
        .getLookupUri(contact.getIdContact(), contact.getLookupKey());
      Picasso.with(mContext)
        .load(contactUri)
        .placeholder(mPlaceholderImage)
        .into(holder.mImageViewContact);

    }

    // Every row, header or not, uses the grid section manager, and setFirstPosition ties it to its
    // header.
    lp.setSlm(GridSLM.ID);

    setColumWidth(lp);
    lp.setFirstPosition(item.sectionFirstPosition);
    itemView.setLayoutParams(lp);
    // Headers are skipped because the name view is only in the content row layout.
    if (!TextUtils.isEmpty(mFilterCharSequence) && !item.isHeader) {
      UtilViews.doColorSpanForFilteredString(mContext, holder.mTextViewContactName.getText().toString(), mFilterCharSequence, holder.mTextViewContactName, R.color.purpleActivated);
    }
  }

  /**
   * One column in linear mode, three otherwise, dividing the screen x size minus the header start
   * margin. With 1080 px and a zero margin, three columns are 360 px wide.
   */
  public void setColumWidth(GridSLM.LayoutParams lp) {
    int columSize;
    if (mIsLinearLayout) {
      columSize = 1;
    } else {
      columSize = 3;
    }
    lp.setColumnWidth((UtilViews.getScreenHeightAndWidth(mContext).x - lp.headerMarginStart) /  columSize);
  }

  @Override
  public int getItemViewType(int position) {
    return mItems.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
  }

  @Override
  public int getItemCount() {
    return mItems.size();
  }

  /**
   * Header display flags are applied in onBindViewHolder, so only header rows are refreshed.
   */
  public void setHeaderDisplay(int headerDisplay) {
    mHeaderDisplay = headerDisplay;
    notifyHeaderChanges();
  }

  /**
   * Does not notify the adapter; the new column count applies only to rows bound afterwards.
   */
  public void setIsLinearLayout(boolean isLinearLayout) {
    mIsLinearLayout = isLinearLayout;
  }

  public void setMarginsFixed(boolean marginsFixed) {
    mMarginsFixed = marginsFixed;
    notifyHeaderChanges();
  }

  private void notifyHeaderChanges() {
    for (int i = 0; i < mItems.size(); i++) {
      ViewItem item = mItems.get(i);
      if (item.isHeader) {
        notifyItemChanged(i);
      }
    }
  }

  /**
   * Replaces the data source, rebuilds the header and section positions, then redraws everything.
   */
  public void updateList(List<Entregas.Entrega> values) {
    mValues = values;
    convertToItems();
    notifyDataSetChanged();
  }

  /**
   * Empties the list object itself, so any other holder of that reference, such as the caller or
   * mValuesSearch, sees it empty too.
   */
  public void clear() {
    mValues.clear();
    convertToItems();
    notifyDataSetChanged();
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence charSequence) {
        // performFiltering runs on the Filter's worker thread, and it stores the query here so
        // later binds can highlight it.
        mFilterCharSequence = charSequence.toString();
        FilterResults oReturn = new FilterResults();
        List<Entregas.Entrega> results = new ArrayList<>();
        if (mValuesSearch == null)
          mValuesSearch = mValues;
        if (mFilterCharSequence != null) {
          if (mValuesSearch != null && mValuesSearch.size() > 0) {
            for (Entregas.Entrega value : mValuesSearch) {
              // Keeps an entry when a word of its customer's name starts with the query, as
              // matched by UtilCore.wordsStartWithString.
              Matcher matcher = UtilCore.wordsStartWithString(Contacts.getContact(value.id_customer).getName(), mFilterCharSequence);
              if (matcher.find())
                results.add(value);
            }
          }
          oReturn.values = results;
          oReturn.count = results.size();
        }
        return oReturn;
      }

      @Override
      protected void publishResults(CharSequence charSequence,
                                    FilterResults filterResults) {
        // The listener gets true when nothing matched, so the host can show its empty state, and
        // false otherwise.
        if (filterResults.count > 0) {
          mOnResultListner.onResultListner(false);
        } else {
          mOnResultListner.onResultListner(true);
        }
        updateList((ArrayList<Entregas.Entrega>) filterResults.values);
      }
    };
  }

  /**
   * The list item view holder containing views for both content and headers.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    private TextView mTextViewEntregue;

    private TextView mTextHeaderLeftTitle;
    private TextView mTextHeaderRightTitle;
    private TextView mTextViewQuantidade;
    private TextView mTextViewTotalValor;
    private TextView mTextViewValorPago;
    private TextView mTextViewEntregueValue;
    private TextView mTextViewContactName;
    private ImageView mImageViewContact;
    private RippleView mButtonEditar;

    ViewHolder(View view) {
      super(view);

      mTextHeaderLeftTitle = (TextView) view.findViewById(R.id.text_header_left_title);
      mTextHeaderRightTitle = (TextView) view.findViewById(R.id.text_header_data_right_title);
      mTextViewTotalValor = (TextView) view.findViewById(R.id.total_valor_list_entrega);
      mTextViewValorPago = (TextView) view.findViewById(R.id.total_valor_pago_list_entrega);
      mTextViewEntregueValue = (TextView) view.findViewById(R.id.entregue_itens_list_entrega_value);
      mTextViewEntregue = (TextView) view.findViewById(R.id.entregue_itens_list_entrega);
      mTextViewQuantidade = (TextView) view.findViewById(R.id.quantidade_list_entrega);
      mImageViewContact = (ImageView) view.findViewById(R.id.image_contact_list_entrega);
      mButtonEditar = (RippleView) view.findViewById(R.id.button_editar_list_entrega);
      mTextViewContactName = (TextView) view.findViewById(R.id.text_view_contact_name_entrega);
    }
  }

  /**
   * Basic item wrapper to add meta data to list items
   */
  private static class ViewItem {
    public int sectionFirstPosition;
    public boolean isHeader;
    public Entregas.Entrega value;

    public ViewItem(Entregas.Entrega value, boolean isHeader, int sectionFirstPosition) {
      this.isHeader = isHeader;
      this.value = value;
      this.sectionFirstPosition = sectionFirstPosition;
    }
  }
}
