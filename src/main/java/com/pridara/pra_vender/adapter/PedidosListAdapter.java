/*
 * Lists orders grouped into date sections for the SuperSLIM GridSLM layout, with search by brand
 * name. convertToItems flattens mValues into header and content ViewItems; a header is inserted
 * wherever an order's formatted date differs from the previous order's. Binding turns headers into
 * "Hoje" or a weekday label plus the date. Content rows show brand, item count and status, and an
 * edit button that opens PedidoParaMarcaActivity with the order id. getFilter narrows the list to
 * brands whose name words match the query, keeping the unfiltered list in mValuesSearch across
 * searches. It also tells the host fragment, which must implement OnFragmentListner, whether the
 * result is empty.
 */
package com.pridara.pra_vender.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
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
import com.pridara.pra_vender.Utils.Orders;
import com.pridara.pra_vender.Utils.Orders.order;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.PedidoParaMarcaActivity;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.squareup.picasso.Picasso;
import com.tonicartos.superslim.GridSLM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class PedidosListAdapter extends RecyclerView.Adapter<PedidosListAdapter.ViewHolder> implements Filterable {
    /**
     * Static, so one Orders instance is shared by every adapter. If its construction throws, the
     * error is printed and the field stays null, and the next adapter constructed tries again.
     */
    private static Orders mOrders = null;
    private final Context mContext;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Computed once in the constructor, so "Hoje" refers to the day the adapter was created.
     */
    private String mTodayStringDate;
    /**
     * Flattened rows: for each section, one header item followed by its orders. Adapter positions
     * index this list, not mValues.
     */
    private ArrayList<ViewItem> mItems;
    private int mHeaderDisplay;
    private boolean mMarginsFixed;
    private boolean mIsLinearLayout;
    /**
     * Last search text, also used to highlight matches in brand names during binding.
     */
    private String mFilterCharSequence;

    private List<order> mValues;
    /**
     * Unfiltered source for searches; null until the first search or after updateList.
     */
    private List<order> mValuesSearch;

    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private OnFragmentListner mOnResultListner;

    /**
     * The fragment is cast to OnFragmentListner, so passing a fragment that does not implement it
     * throws ClassCastException here.
     */
    public PedidosListAdapter(Fragment fragment,  int headerDisplay, List<order> values) {
        this.mContext = fragment.getActivity();
        this.mHeaderDisplay = headerDisplay;
        mValues = values;
        mOnResultListner = (OnFragmentListner) fragment;
        convertToItems();
        mTodayStringDate = UtilsDates.getTodayStringDate(mSimpleDateFormat);

        if (mOrders == null) {
            try{
                mOrders = new Orders();
            }catch (Exception e ){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only consecutive orders with the same date share a section, so the input is expected to be
     * ordered by date. For example, dates A, A, B give [header A(0), A(0), A(0), header B(3),
     * B(3)]. At i=2, sectionFirstPosition = 2 + headerCount 1 = 3, which is the header's own
     * adapter index.
     */
    public void convertToItems() {
        mItems = new ArrayList<>();
        String lastHeader = "";
        int headerCount = 0;
        int sectionFirstPosition = 0;
        for (int i = 0; i < mValues.size(); i++) {
            Date mydate = mValues.get(i).forecast_date;
            // An order without a forecast date is grouped as if it were due today.
            if (mydate == null) mydate = new Date();
            String header = UtilsDates.convertDateToString(mydate, mSimpleDateFormat);
            if (!TextUtils.equals(lastHeader, header)) {
                // Insert new header view and update section data.
                sectionFirstPosition = i + headerCount;
                lastHeader = header;
                headerCount += 1;
                // The header reuses the section's first order so binding can read its date.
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
        View view;
        if (viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_default_header_row, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pedido_row, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ViewItem item = mItems.get(position);
        View itemView = holder.itemView;
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        if (item.isHeader) {
            Date mydate = item.value.forecast_date;
            if (mydate == null) mydate = new Date();
            String sHeader = UtilsDates.convertDateToString(mydate, mSimpleDateFormat);
            String strToDisplay;
            // Compares formatted strings, so any time on today's date shows "Hoje". A null date
            // was also mapped to now in convertToItems, so it gets the same label.
            if (TextUtils.equals(sHeader, mTodayStringDate)) {
                strToDisplay = "Hoje";
            } else {
                strToDisplay = UtilsDates.getDayOfTheWeek(mydate);
            }
            holder.mTextHeaderLeftTitle.setText(UtilCore.captitalizeFirstLetter(strToDisplay));
            strToDisplay = UtilsDates.convertDateToString(mydate, mSimpleDateFormat);
            holder.mTextHeaderRightTitle.setText(strToDisplay);


            lp.headerDisplay = mHeaderDisplay;
            // Inline headers, and non-overlay headers when margins are fixed, span the full width.
            // Other headers wrap their content.
            if (lp.isHeaderInline() || (mMarginsFixed && !lp.isHeaderOverlay())) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            lp.headerStartMarginIsAuto = !mMarginsFixed;
        } else {
            // Content rows only; header rows never use these views.
            holder.mTextViewNomeMarca.setText(item.value.brand.getNameMKSpecial());

            // Appends " itens" to the count from the shared Orders instance. An order of type
            // emAberto is labelled "A pedir: " and any other type "Pedido: ".
            holder.mTextViewEntregar.setText(mOrders.getOrderAmount(item.value)+ " itens");
            if ( item.value.tipo == Orders.Type.emAberto){
                holder.mTextViewEntregar_txt.setText("A pedir: ");
            }else{
                holder.mTextViewEntregar_txt.setText("Pedido: ");
            }
            Picasso.with(holder.mImageViewMarca.getContext())
                    .load(item.value.brand.getImageResourceId())
                    .into(holder.mImageViewMarca);

            // Rebinding replaces the listener, so the Intent always carries this item's order id.
            holder.mButtonEditar.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(mContext, PedidoParaMarcaActivity.class);
                    intent.putExtra("orderId", item.value.id_order);
                    mContext.startActivity(intent);
                }
            });
        }
        // Every row, header or content, is placed in the grid section whose first position is its
        // header's index.
        lp.setSlm(GridSLM.ID);
        setColumWidth(lp);
        lp.setFirstPosition(item.sectionFirstPosition);
        itemView.setLayoutParams(lp);

        // Highlighting runs after the brand text is set and only on content rows while a search
        // text is present.
        if (!TextUtils.isEmpty(mFilterCharSequence) && item.isHeader == false){
            UtilViews.doColorSpanForFilteredString(mContext,
                    holder.mTextViewNomeMarca.getText().toString(),
                    mFilterCharSequence, holder.mTextViewNomeMarca,
                    R.color.purpleActivated);
        }
    }

    /**
     * Width per column is (screen width − header start margin) / columns. For example, a 1080 px
     * screen with a 72 px margin in grid mode gives (1080 − 72) / 3 = 336 px; in linear mode it
     * gives 1008.
     */
    public void setColumWidth(GridSLM.LayoutParams lp) {
        int colum = 3;
        if (mIsLinearLayout) {
            colum = 1;
        }
        Point screenSize = UtilViews.getScreenHeightAndWidth(mContext);
        lp.setColumnWidth((screenSize.x - lp.headerMarginStart) / colum);
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setHeaderDisplay(int headerDisplay) {
        mHeaderDisplay = headerDisplay;
        notifyHeaderChanges();
    }

    /**
     * Sends no change notification; the new column count applies as rows are bound again.
     */
    public void setIsLinearLayout(boolean isLinearLayout) {
        mIsLinearLayout = isLinearLayout;
    }

    public void setMarginsFixed(boolean marginsFixed) {
        mMarginsFixed = marginsFixed;
        notifyHeaderChanges();
    }

    /**
     * Rebinds only header rows, since only they depend on headerDisplay and the margin setting.
     */
    private void notifyHeaderChanges() {
        for (int i = 0; i < mItems.size(); i++) {
            ViewItem item = mItems.get(i);
            if (item.isHeader) {
                notifyItemChanged(i);
            }
        }
    }

    public void updateList(List<order> data) {
        mValues = data;
        // The next search takes the new list as its source.
        mValuesSearch = null;
        convertToItems();
        notifyDataSetChanged();
    }


    /**
     * Empties the current list object in place, so anyone else holding the same list sees it
     * emptied too. Before any search that includes mValuesSearch, which still refers to mValues.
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
                mFilterCharSequence = charSequence.toString();

                FilterResults oReturn = new FilterResults();
                final List<order> results = new ArrayList<>();
                // The first search snapshots the current list. Later searches filter that full
                // list again rather than the previous results.
                if (mValuesSearch == null)
                    mValuesSearch = mValues;
                if (mFilterCharSequence != null) {
                    if (mValuesSearch != null && mValuesSearch.size() > 0) {
                        for (order value : mValuesSearch) {
                            // An order is kept when the Matcher built from its brand name and the
                            // query finds a match.
                            Matcher m = UtilCore.wordsStartWithString(value.brand.getName(), mFilterCharSequence);
                            if (m.find()) {
                                results.add(value);
                            }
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

                // Reports true to the fragment when nothing matched and false otherwise.
                if ( filterResults.count > 0 ){
                    mOnResultListner.onResultListner(false);
                }else{
                    mOnResultListner.onResultListner(true);
                }
                // updateList replaces mValues with the results; the unfiltered list survives only
                // in mValuesSearch, which is kept across the call.
                List<order> source = mValuesSearch;
                updateList((ArrayList<order>) filterResults.values);
                mValuesSearch = source;

            }
        };
    }

    /**
     * One holder class serves both layouts. findViewById returns null for views missing from the
     * inflated row, so header holders only have the two title fields set.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextHeaderLeftTitle;
        private TextView mTextHeaderRightTitle;
        private TextView mTextViewEntregar;
        private TextView mTextViewEntregar_txt;
        private TextView mTextViewNomeMarca;
        private ImageView mImageViewMarca;
        private RippleView mButtonEditar;

        ViewHolder(View itemView) {
            super(itemView);
            mTextHeaderLeftTitle = (TextView) itemView.findViewById(
                    R.id.text_header_left_title);
            mTextHeaderRightTitle = (TextView) itemView.findViewById(
                    R.id.text_header_data_right_title);
            mTextViewEntregar = (TextView) itemView.findViewById(
                    R.id.text_view_entregar);

            mTextViewEntregar_txt = (TextView) itemView.findViewById(
                    R.id.text_view_entregar_txt);

            mTextViewNomeMarca = (TextView) itemView.findViewById(
                    R.id.text_view_marca);
            mImageViewMarca = (ImageView) itemView.findViewById(
                    R.id.image_view_marca);
            mButtonEditar = (RippleView) itemView.findViewById(
                    R.id.button_editar_list_pedidos);
        }
    }

    /**
     * One flattened row: a header or an order, plus the adapter index of its section's header.
     */
    private static class ViewItem {
        public boolean isHeader;
        public order value;
        public int sectionFirstPosition;

        public ViewItem(order value, boolean isHeader, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.value = value;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }
}
