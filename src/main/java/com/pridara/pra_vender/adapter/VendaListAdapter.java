/*
 * Shows a list of sales in a RecyclerView laid out by the SuperSLiM grid, with the rows split into
 * sections by sale date, each section opened by a header row. The flat list of Sell objects is
 * expanded into ViewItem rows by convertToItems, and binding, view types and item count all read
 * that expanded list. The Filter narrows the shown sales by customer name, tells the hosting
 * fragment whether anything matched, and then rebuilds the rows through updateList. The header
 * mode, fixed margins and linear or grid choice are kept in fields and applied to each row when it
 * is bound.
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
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.Utils.Vendas.Sell;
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

public class VendaListAdapter extends RecyclerView.Adapter<VendaListAdapter.ViewHolder> implements Filterable {
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;
    /**
     * Source sales for the current rows; filtering replaces it with the matched subset.
     */
    private List<Sell> mValues;
    /**
     * Set once, on the first filter pass, to the list held at that moment, and searched on every
     * later pass.
     */
    private List<Sell> mValuesSearch;
    private ArrayList<ViewItem> mItems;
    /**
     * SuperSLiM header display flags, copied into each header's layout params.
     */
    private int mHeaderDisplay;
    private boolean mMarginsFixed;
    private final Context mContext;
    private boolean mIsLinearLayout;
    private String mTodayStringDate;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private OnFragmentListner mOnResultListner;
    /**
     * Last filter query; while it is non-empty, matching text in contact names is highlighted.
     */
    private String mFilterCharSequence;

    public VendaListAdapter(Fragment fragment, int headerMode,
                            List<Sell> sells) {
        // The fragment must be hosted by an activity and must implement OnFragmentListner, or the
        // cast below fails.
        this.mContext = fragment.getActivity();
        this.mHeaderDisplay = headerMode;
        this.mValues = sells;
        this.mOnResultListner = (OnFragmentListner) fragment;
        convertToItems();
        // Computed once, so "today" is the day the adapter was created.
        mTodayStringDate = UtilsDates.getTodayStringDate(mSimpleDateFormat);
    }

    /**
     * Convert Simple dataset to one which can be used by the grid.
     */
    public void convertToItems() {
        // Builds a header row before each run of sales that share a date, then one content row per
        // sale. Example with dates A, A, B: i=0 gives H(A,0), C(A,0); i=1 gives C(A,0); at i=2,
        // sectionFirstPosition = 2 + 1 header = 3, giving H(B,3) at index 3 and C(B,3). Sales must
        // be grouped by date, because a date that comes back later opens a new section. An empty
        // list gives no rows.
        mItems = new ArrayList<>();

        String lastHeader = "";
        int headerCount = 0;
        int sectionFirstPosition = 0;

        for (int i = 0; i < mValues.size(); i++) {
            String header = UtilsDates.convertDateToString(mValues.get(i).sell_date, mSimpleDateFormat);

            if (!TextUtils.equals(lastHeader, header)) {
                // A new header has been found. Create a header item as well as
                // the new content
                sectionFirstPosition = i + headerCount;
                lastHeader = header;
                headerCount += 1;

                // The header reuses the section's first sale, so binding can read the section date
                // from it.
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
        View v;

        if (viewType == VIEW_TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_default_header_row,
                    parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_venda_row, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ViewItem item = mItems.get(position);

        final View itemView = holder.itemView;
        final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

        // Header and content rows share the same params object, so each branch must set every
        // value it needs, because the view may have been used for the other kind before.
        if (item.isHeader) {
            // Update header view
            Date date = item.value.sell_date;

            String leftHeaderText;
            if (TextUtils.equals(UtilsDates.convertDateToString(date, mSimpleDateFormat),
                    mTodayStringDate))
                leftHeaderText = "Hoje";
            else
                leftHeaderText = UtilsDates.getDayOfTheWeek(date);
            holder.mTextHeaderLeftTitle.setText(UtilCore.captitalizeFirstLetter(leftHeaderText));
            String rightHeaderText = UtilsDates.convertDateToString(date, mSimpleDateFormat);
            holder.mTextHeaderRightTitle.setText(rightHeaderText);

            lp.headerDisplay = mHeaderDisplay;

            // Inline headers, and fixed-margin headers that are not overlays, span the full width;
            // other headers wrap their content.
            if (lp.isHeaderInline() || (mMarginsFixed && !lp.isHeaderOverlay())) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            lp.headerStartMarginIsAuto = !mMarginsFixed;
        } else {
            // Fill holder views

            final Contacts contact = Contacts.getContact(item.value.id_customer);

            // The "Entregue" field shows balance_quantity.
            holder.mTextViewEntregue.setText(item.value.balance_quantity + " itens");

            holder.mTextViewQuantidade.setText(item.value.total_quantity + " itens");

            // Always two fraction digits, for example 12.5 becomes "12.50" in the locale's number
            // format.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);

            // Stored amounts are longs and are turned into doubles by UtilCore.getDoubleFromLong
            // before formatting.
            holder.mTextViewTotalValor.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(item.value.total_value_whith_discount)));
            holder.mTextViewValorPago.setText("R$ " + formatter.format(UtilCore.getDoubleFromLong(item.value.balance_value)));

            holder.mTextViewContactName.setText(contact.getName());
            // Reads the position when the click finishes instead of using the bound position,
            // because rows may have moved since binding.
            holder.mButtonEditar.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent it = new Intent(mContext, VendasCatalogoActivity.class);
                    it.putExtra(mContext.getResources().getString(R.string.retorno_adicionar_id_venda), mItems.get(holder.getAdapterPosition()).value.id_sell);

                    mContext.startActivity(it);
                }
            });

            // The contact photo loads from the contact's lookup URI; the purple vector placeholder
            // shows until it loads, or stays if nothing loads.
            Uri contactUri = ContactsContract.Contacts.getLookupUri(contact.getIdContact(), contact.getLookupKey());
            Picasso.with(mContext)
                    .load(contactUri)
                    .placeholder(VectorDrawableCompat.create(mContext.getResources(),
                            R.drawable.ic_user_placeholder_purple_54dp, mContext.getTheme()))
                    .into(holder.mImageViewContact);
        }

        // Set the layout params. Many of these are temporary values. This is because
        // the views are recycled.
        lp.setSlm(GridSLM.ID);

        setColumWidth(lp);

        // Every row, header or content, points to its section's header index; SuperSLiM uses this
        // to group rows.
        lp.setFirstPosition(item.sectionFirstPosition);
        itemView.setLayoutParams(lp);

        // Applied after the name text is set, because the highlight is built from that text.
        if (!TextUtils.isEmpty(mFilterCharSequence) && !item.isHeader)
            UtilViews.doColorSpanForFilteredString(mContext, holder.mTextViewContactName.getText().toString(),
                    mFilterCharSequence, holder.mTextViewContactName, R.color.purpleActivated);
    }

    /**
     * Width per column is the x value from UtilViews.getScreenHeightAndWidth minus the header
     * start margin, divided by 1 in linear mode or 3 in grid mode. Example: 1080 with margin 0
     * gives 360 in grid mode.
     */
    public void setColumWidth(GridSLM.LayoutParams lp) {
        int columSize;

        if (mIsLinearLayout)
            columSize = 1;
        else
            columSize = 3;

        lp.setColumnWidth((UtilViews.getScreenHeightAndWidth(mContext).x - lp.headerMarginStart) / columSize);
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
     * Rebinds only the header rows, because content rows do not use the header mode.
     */
    public void setHeaderDisplay(int mode) {
        mHeaderDisplay = mode;
        notifyHeaderChanges();
    }

    /**
     * Does not notify; the new column count applies the next time a row is bound.
     */
    public void setIsLinearLayout(boolean linearLayout) {
        mIsLinearLayout = linearLayout;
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
     * Rebuilds all rows, so section start positions are recomputed for the new list.
     */
    public void updateList(List<Sell> values) {
        this.mValues = values;
        convertToItems();
        notifyDataSetChanged();
    }

    /**
     * Clears the caller's list in place before rebuilding, so it empties to zero rows.
     */
    public void clear() {
        mValues.clear();
        convertToItems();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering off the main thread and publishResults on it;
        // mFilterCharSequence is written from the worker thread and read during binding.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                mFilterCharSequence = charSequence.toString();
                Filter.FilterResults oReturn = new Filter.FilterResults();

                final List<Sell> results = new ArrayList<>();

                if (mValuesSearch == null)
                    mValuesSearch = mValues;

                if (mFilterCharSequence != null) {
                    if ((mValuesSearch != null) && (mValuesSearch.size() > 0)) {
                        for (final Sell sell : mValuesSearch) {
                            Contacts contact = Contacts.getContact(sell.id_customer);
                            // A sale is kept when the matcher built from the customer's name and
                            // the query finds a match.
                            Matcher matcher = UtilCore.wordsStartWithString(contact.getName(), mFilterCharSequence);
                            if (matcher.find())
                                results.add(sell);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The listener gets true when nothing matched and false otherwise, for example to
                // switch an empty-results view.
                if (filterResults.count > 0)
                    mOnResultListner.onResultListner(false);
                else
                    mOnResultListner.onResultListner(true);

                updateList((ArrayList<Sell>) filterResults.values);
            }
        };
    }

    /**
     * One holder type for both layouts; lookups for views missing from the inflated layout return
     * null, so header holders only have usable header fields and content holders only content
     * fields.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextHeaderLeftTitle;
        private TextView mTextHeaderRightTitle;
        private TextView mTextViewTotalValor;
        private TextView mTextViewValorPago;
        private TextView mTextViewEntregue;
        private TextView mTextViewQuantidade;
        private ImageView mImageViewContact;
        private RippleView mButtonEditar;
        private TextView mTextViewContactName;

        ViewHolder(View itemView) {
            super(itemView);

            mTextHeaderLeftTitle = (TextView) itemView.findViewById(R.id.text_header_left_title);
            mTextHeaderRightTitle = (TextView) itemView.findViewById(R.id.text_header_data_right_title);

            mTextViewTotalValor = (TextView) itemView.findViewById(R.id.total_valor_list_vendas);

            mTextViewValorPago = (TextView) itemView.findViewById(R.id.total_valor_pago_list_vendas);

            mTextViewEntregue = (TextView) itemView.findViewById(R.id.entregue_itens_list_venda);

            mTextViewQuantidade = (TextView) itemView.findViewById(R.id.quantidade_list_vendas);

            mImageViewContact = (ImageView) itemView.findViewById(R.id.image_contact_list_vendas);
            mButtonEditar = (RippleView) itemView.findViewById(R.id.button_editar_list_vendas);

            mTextViewContactName = (TextView) itemView.findViewById(R.id.text_view_contact_name);
        }
    }

    /**
     * A row of the expanded list: a header or a content row, both tied to a sale and to the index
     * of their section's header.
     */
    private static class ViewItem {

        public Sell value;
        public boolean isHeader;
        public int sectionFirstPosition;

        public ViewItem(Sell value, boolean isHeader, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.value = value;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }
}
