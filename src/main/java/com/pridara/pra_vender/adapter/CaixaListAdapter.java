/*
 * Shows cash-register entries in a RecyclerView laid out by SuperSLim's GridSLM, with a date
 * header row before each run of entries from the same day. convertToItems flattens mValues into
 * mItems, where header and content rows sit side by side. Every row carries the adapter position
 * of its section header, and onBindViewHolder passes that position to GridSLM. Search runs through
 * getFilter: the chosen entries are passed to updateList, which rebuilds mItems with new headers,
 * and the fragment listener is told whether the result is empty. The setters for header mode and
 * margins rebind only the header rows, while the layout flag is read at the next bind.
 */
package com.pridara.pra_vender.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Caixa;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.tonicartos.superslim.GridSLM;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Classe de apoio para os lançamentos do caixa, agrupados por data.
 */

public class CaixaListAdapter extends RecyclerView.Adapter<CaixaListAdapter.ViewHolder> implements Filterable {

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;
    private final Context mContext;
    /**
     * Flattened rows (headers plus entries) that back every position, view type and count; it is
     * replaced wholesale by convertToItems.
     */
    private ArrayList<ViewItem> mItems;
    private int mHeaderDisplay;
    private boolean mMarginsFixed;
    private boolean mIsLinearLayout;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Today's date formatted once in the constructor, so that header dates can be compared to it
     * as strings.
     */
    private String mTodayStringDate;
    private OnFragmentListner mOnResultListner;
    private List<Caixa.Lancamentos> mValues;
    /**
     * Search base, taken from mValues on the first filter call; later filters search this list
     * rather than the already narrowed mValues.
     */
    private List<Caixa.Lancamentos> mValuesSearch;
    /**
     * Last filter text, kept so that bound rows can highlight it.
     */
    private String mFilterCharSequence;

    public CaixaListAdapter(Fragment fragment, int headerMode, List<Caixa.Lancamentos> lancamentos) {
        mContext = fragment.getActivity();
        mHeaderDisplay = headerMode;
        mValues = lancamentos;
        // The fragment must implement OnFragmentListner, or this cast throws ClassCastException.
        mOnResultListner = (OnFragmentListner) fragment;
        // mItems must exist before any adapter callback, so it is built here from the given list.
        convertToItems();
        mTodayStringDate = UtilsDates.getTodayStringDate(mSimpleDateFormat);
    }

    /**
     * Rebuilds mItems from mValues and inserts a header item before each day's entries. Every item
     * stores the adapter position of its section's header, which GridSLM uses to group the section.
     */
    public void convertToItems() {
        mItems = new ArrayList<>();
        String dataSecao = "";
        // Example with entries dated A, A, B: the header for A goes to 0 with entries at 1 and 2,
        // then the header for B goes to 2+1=3 and its entry to 4, all pointing to their header.
        int sectionFirstPosition = 0, headerCount = 0;
        String dataAtual;
        for (int i = 0; i < mValues.size(); i++) {
            dataAtual = UtilsDates.convertDateToString(mValues.get(i).getDateTime(), mSimpleDateFormat);
            // A new section starts whenever the formatted day differs from the previous entry, so
            // a day that appears again after another day gets a second header.
            if (!TextUtils.equals(dataSecao, dataAtual)) {
                sectionFirstPosition = i + headerCount;
                dataSecao = dataAtual;
                ++headerCount;
                mItems.add(new ViewItem(mValues.get(i), true, sectionFirstPosition));
            }
            mItems.add(new ViewItem(mValues.get(i), false, sectionFirstPosition));
        }
    }

    public boolean isItemHeader(int position) {
        return mItems.get(position).isHeader;
    }

    @Override
    public CaixaListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_default_header_row, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_caixa_row, parent, false);
        }
        return new CaixaListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CaixaListAdapter.ViewHolder holder, int position) {
        ViewItem item = mItems.get(position);
        View itemView = holder.itemView;
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        if (item.isHeader) {
            Date formatDate = item.value.getDateTime();
            String dateStringLocale;
            String dateStringAtual = UtilsDates.convertDateToString(formatDate, mSimpleDateFormat);
            // Only a header whose date matches today's formatted string shows "Hoje"; any other
            // shows the weekday from UtilsDates.
            if (TextUtils.equals(dateStringAtual, mTodayStringDate)) {
                dateStringLocale = "Hoje";
            } else {
                dateStringLocale = UtilsDates.getDayOfTheWeek(formatDate);
            }
            holder.mTextHeaderLeftTitle.setText(UtilCore.captitalizeFirstLetter(dateStringLocale));
            dateStringAtual = UtilsDates.convertDateToString(formatDate, mSimpleDateFormat);
            holder.mTextHeaderRightTitle.setText(dateStringAtual);
            lp.headerDisplay = mHeaderDisplay;
            // Inline headers, and non-overlay headers with fixed margins, span the full width;
            // otherwise the header wraps its content.
            if (lp.isHeaderInline() || (mMarginsFixed && !lp.isHeaderOverlay())) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            lp.headerStartMarginIsAuto = !mMarginsFixed;
        } else {
            // Exactly two fraction digits in the default locale, so 12.5 becomes 12.50 where the
            // decimal separator is a dot.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);

            holder.mTextViewDescricaoCaixa.setText(item.value.getDescricao());
            holder.mTextViewValorCaixa.setText(nf.format(item.value.getValor()));
            // Positive amounts get an explicit plus sign and blue text; negative ones keep the
            // formatter's minus sign and turn red.
            if (item.value.getValor() > 0) {
                holder.mTextViewValorCaixa.setText("+" + holder.mTextViewValorCaixa.getText());
                holder.mTextViewValorCaixa.setTextColor(Color.BLUE);
            } else if (item.value.getValor() < 0) {
                holder.mTextViewValorCaixa.setText("" + holder.mTextViewValorCaixa.getText());
                holder.mTextViewValorCaixa.setTextColor(Color.RED);
            } else {
                // Zero keeps the layout's black, also on a row recycled from another amount.
                holder.mTextViewValorCaixa.setTextColor(Color.BLACK);
            }
        }
        // Every row, header or content, gets the GridSLM manager, the column width and its header
        // position, so the layout can group the section.
        lp.setSlm(GridSLM.ID);
        setColumWidth(lp);
        lp.setFirstPosition(item.sectionFirstPosition);
        itemView.setLayoutParams(lp);
        // Aplica highlight sobre o valor filtrado
        if (!TextUtils.isEmpty(mFilterCharSequence)) {
            if (!item.isHeader) {
                UtilViews.doColorSpanForFilteredString(mContext, holder.mTextViewDescricaoCaixa.getText().toString(),
                        mFilterCharSequence,
                        holder.mTextViewDescricaoCaixa, R.color.purpleActivated);
            }
        }

    }

    /**
     * Divides the screen width minus the header start margin among 1 or 3 columns; for example,
     * 1080 px with a margin of 0 in grid mode gives 360.
     */
    public void setColumWidth(GridSLM.LayoutParams lp) {
        int columSize = (mIsLinearLayout)? 1 : 3;
        lp.setColumnWidth((UtilViews.getScreenHeightAndWidth(mContext).x - lp.headerMarginStart) / columSize);
    }

    @Override
    public int getItemViewType(int position) {
        return (mItems.get(position).isHeader) ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setHeaderDisplay(int headerDisplay) {
        mHeaderDisplay = headerDisplay;
        notifyHeaderChanges();
    }

    public void setIsLinearLayout(boolean isLinear) {
        // No notify is sent here, so the new column count applies as rows are bound again.
        mIsLinearLayout = isLinear;
    }

    public void setMarginsFixed(boolean marginsFixed) {
        mMarginsFixed = marginsFixed;
        notifyHeaderChanges();
    }

    /**
     * Rebinds only header positions, since header mode and margins affect only header layout
     * params.
     */
    private void notifyHeaderChanges() {
        for (int i = 0; i < mItems.size(); i++) {
            ViewItem item = mItems.get(i);
            if (item.isHeader) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Atualiza a lista de lançamentos e notifica.
     *
     * @param itens - Lista de itens a ser atualizada.
     */
    public void updateList(List<Caixa.Lancamentos> itens) {
        mValues = itens;
        convertToItems();
        notifyDataSetChanged();
    }

    /**
     * Limpa a lista de itens após chamada.
     */
    public void clear() {
        // Empties the list object held in mValues, which is the same list the caller passed in,
        // then rebuilds the rows with no headers.
        mValues.clear();
        convertToItems();
        notifyDataSetChanged();
    }

    private static class ViewItem {

        public boolean isHeader;
        public Caixa.Lancamentos value;
        /**
         * Adapter position of the header that opens this row's section; a header row holds its own
         * position.
         */
        public int sectionFirstPosition;

        public ViewItem(Caixa.Lancamentos value, boolean isHeader, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.value = value;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextHeaderLeftTitle;
        private TextView mTextHeaderRightTitle;
        private TextView mTextViewDescricaoCaixa;
        private TextView mTextViewValorCaixa;

        ViewHolder(View view) {
            super(view);
            mTextHeaderLeftTitle = (TextView) view.findViewById(R.id.text_header_left_title);
            mTextHeaderRightTitle = (TextView) view.findViewById(R.id.text_header_data_right_title);
            mTextViewDescricaoCaixa = (TextView) view.findViewById(R.id.text_view_descricao_caixa);
            mTextViewValorCaixa = (TextView) view.findViewById(R.id.text_view_valor_caixa);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Filter runs this on a worker thread; the text is saved first so that later binds
                // can highlight it.
                mFilterCharSequence = charSequence.toString();
                Filter.FilterResults filterResults = new Filter.FilterResults();
                List<Caixa.Lancamentos> FilteredArrayNames = new ArrayList<>();
                if (mValuesSearch == null) {
                    mValuesSearch = mValues;
                }
                if (mFilterCharSequence != null) {
                    if ((mValuesSearch != null) && (mValuesSearch.size() > 0)) {
                        for (Caixa.Lancamentos value : mValuesSearch) {
                            // An entry is kept when the matcher from UtilCore finds a match in its
                            // description.
                            Matcher matcher = UtilCore.wordsStartWithString(value.getDescricao(), mFilterCharSequence);
                            if (matcher.find()) {
                                FilteredArrayNames.add(value);
                            }
                        }
                    }
                    filterResults.values = FilteredArrayNames;
                    filterResults.count = FilteredArrayNames.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Notifica quando os filtros terminam de serem aplicados.
                if (filterResults.count > 0) {
                    mOnResultListner.onResultListner(false);
                } else {
                    mOnResultListner.onResultListner(true);
                }
                // Goes through updateList so that the filtered entries get their own date headers
                // and positions.
                updateList((ArrayList<Caixa.Lancamentos>) filterResults.values);
            }
        };
    }

}
