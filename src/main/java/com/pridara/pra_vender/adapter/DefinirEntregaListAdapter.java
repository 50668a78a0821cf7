/*
 * Shows one sale's deliveries as a RecyclerView list grouped under date headers, laid out with the
 * superslim GridSLM section manager. The constructor loads deliveries for the chosen list type,
 * and convertToItems flattens them into header and content rows in mItems. Selection flags live on
 * each Delivery; every selection change goes through checkLayout, which drives the toolbar text,
 * the sliding panel and the flag that allows single-row delivery toggling. Batch changes apply to
 * the selected deliveries through VendaDelivery.mudarEntregaList and then reload from storage. The
 * Filter narrows mValues by product name while keeping the unfiltered list in mValuesSearch.
 */
package com.pridara.pra_vender.adapter;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.Utils.VendaDelivery;
import com.pridara.pra_vender.activity.DefinirEntregaActivity;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.fragments.DefinirEntregaListFragment;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.tonicartos.superslim.GridSLM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class DefinirEntregaListAdapter extends RecyclerView.Adapter<DefinirEntregaListAdapter.ViewHolder> implements Filterable {

    /**
     * getItemViewType maps header rows to 1 and delivery rows to 0, and onCreateViewHolder picks
     * the layout from that value.
     */
    private static final int VIEW_TYPE_HEADER = 1;

    private static final int VIEW_TYPE_CONTENT = 0;
    private final Fragment mFragment;
    /**
     * Current list, possibly a filter result; its elements carry the selection flags read by
     * checkLayout and the batch methods.
     */
    private List<VendaDelivery.Delivery> mValues;
    /**
     * Search base for filtering: null until the first filter copies the mValues reference into it,
     * and set back to null by updateList().
     */
    private List<VendaDelivery.Delivery> mValuesSearch;
    private boolean mMarginsFixed;
    private int mHeaderDisplay;
    private boolean mIsLinearLayout;
    /**
     * Flattened rows, with one header before each run of equal date strings; rebuilt by
     * convertToItems whenever mValues changes.
     */
    private ArrayList<ViewItem> mItems;
    private CheckBox mCheckBoxEntregue;
    /**
     * Last filter text, kept so onBindViewHolder can highlight matches in product names.
     */
    private String mFilterCharSequence;
    private OnFragmentListner mOnResultListner;
    /**
     * True only while no delivery is selected (set by checkLayout); createCheckBoxDialog does
     * nothing while it is false.
     */
    private boolean flagAtividadeJaEntregueiIndividual;
    private long mVendaId;
    private long mSellProductPriceId;
    private SimpleDateFormat mSimpleDateFormat;
    private VendaDelivery.Delivery mDelivery;
    private List<VendaDelivery.Delivery> mDeliveriesLote;
    private String mTipoLista;
    private TextView mTextViewToolbar;
    private SlidingUpPanelLayout mSlidingPaneLayout;
    private String mTodayStringDate;
    /**
     * Parameters of the last batch call, stored so the no-argument executaLote can repeat it.
     */
    private String mJaEntregueiLote;
    private String mReservadoLote;
    private Date mDataLote;

    /**
     * Order matters: the type and ids must be set before populaValues, and mValues must exist
     * before convertToItems. The fragment must be a DefinirEntregaListFragment implementing
     * OnFragmentListner, inside a DefinirEntregaActivity, or the casts throw ClassCastException.
     */
    public DefinirEntregaListAdapter(Fragment fragment, int headerDisplay, String tipoLista, SlidingUpPanelLayout slidingUpPanelLayout) {
        this.flagAtividadeJaEntregueiIndividual = true;
        mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        mFragment = fragment;
        mTextViewToolbar = (TextView) ((DefinirEntregaActivity) mFragment.getActivity()).findViewById(R.id.toolbar_text);
        mTextViewToolbar.setText(mFragment.getActivity().getResources().getString(R.string.title_toolbar_activity_definir_entregas));
        mTextViewToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbarPopup(v);
            }
        });
        mSlidingPaneLayout = slidingUpPanelLayout;
        mHeaderDisplay = headerDisplay;
        mTipoLista = tipoLista;
        mVendaId = ((DefinirEntregaListFragment)mFragment).getVendaId();
        mSellProductPriceId = ((DefinirEntregaListFragment)mFragment).getSellProductPriceId();
        populaValues();
        mOnResultListner = (OnFragmentListner) fragment;
        convertToItems();
        mTodayStringDate = UtilsDates.getTodayStringDate(mSimpleDateFormat);
    }

    /**
     * The toolbar text doubles as selection state: checkLayout writes the default title only when
     * nothing is selected, so that title offers "select all" and any count text offers "deselect
     * all".
     */
    private void showToolbarPopup(View v) {
        PopupMenu popup = new PopupMenu(mFragment.getActivity(), v);
        if (mTextViewToolbar.getText().equals(mFragment.getActivity().getResources().getString(R.string.title_toolbar_activity_definir_entregas))) {
            popup.getMenuInflater().inflate(R.menu.menu_selecionar_tudo, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.menu_desmarcar_tudo, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Re-read when the item is clicked, so the action matches the toolbar text at that
                // moment.
                if (mTextViewToolbar.getText().equals(mFragment.getActivity().getResources().getString(R.string.title_toolbar_activity_definir_entregas))) {
                    for (VendaDelivery.Delivery value : mValues) {
                        value.setIsSelected(true);
                    }
                } else {
                    for (VendaDelivery.Delivery value : mValues) {
                        value.setIsSelected(false);
                    }
                }
                // Rebind first so row backgrounds show the new flags, then checkLayout updates the
                // panel and toolbar from the same flags.
                updateViewList();
                checkLayout();
                return true;
            }
        });

        popup.show();
    }

    /**
     * Reloads mValues from storage by list type; a type matching neither case leaves mValues as it
     * was.
     */
    private void populaValues() {
        VendaDelivery vendaDelivery = new VendaDelivery();
        switch (mTipoLista) {
            case "deliveryIndividual":
                mValues = vendaDelivery.getIndividualDeliveries(mVendaId);
                break;
            case "deliveryFromIdSPPIndividual":
                mValues = vendaDelivery.getDeliveriesFromIdSPIndividual(mSellProductPriceId);
                break;
        }
    }

    /**
     * Relies on mValues being ordered by date, since a new section starts whenever the date string
     * differs from the previous one. Example: dates A, A, B give rows H(A), A, A, H(B), B with
     * section starts 0, 0, 0, 3, 3. B's start is i=2 plus headerCount=1, which is the header's own
     * index in mItems.
     */
    public void convertToItems() {
        if (mItems == null) {
            mItems = new ArrayList<ViewItem>();
        }
        mItems.clear();

        int sectionFirstPosition = 0;
        // Sentinel that differs from real date strings, so the first delivery opens a section; an
        // empty date string also forms its own section.
        String lastHeader = "-1";
        int headerCount = 0;
        for (int i = 0; i < mValues.size(); ++i) {
            String header = mValues.get(i).getStringDate();
            if (!TextUtils.equals(lastHeader, header)) {
                // Insert new header view and update section data.
                sectionFirstPosition = i + headerCount;
                lastHeader = header;
                ++headerCount;
                mItems.add(new ViewItem(mValues.get(i), true, sectionFirstPosition));
            }
            mItems.add(new ViewItem(mValues.get(i), false, sectionFirstPosition));
        }
    }

    public List<VendaDelivery.Delivery> getValues() {
        return mValues;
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
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_definir_entrega_row, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ViewItem item = mItems.get(position);
        View itemView = holder.itemView;
        // GridSLM.LayoutParams.from converts the view's current params so the section settings
        // below can be applied.
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

        if (item.isHeader) {
            String leftHeaderText;
            String rightHeaderText;
            // An empty date string gets the placeholder text "__/__/____", which the header click
            // handler checks for to select undated deliveries.
            if (item.value.getStringDate().isEmpty()) {
                leftHeaderText = "Indefinido";
                rightHeaderText = "__/__/____";
            } else {
                Date date = UtilsDates.convertStringToDate(item.value.getStringDate(), mSimpleDateFormat);
                // Compares the reformatted date with today's string from the same format, so
                // "Hoje" appears only for today's date.
                if (TextUtils.equals(UtilsDates.convertDateToString(date, mSimpleDateFormat), mTodayStringDate)) {
                    leftHeaderText = "Hoje";
                } else {
                    leftHeaderText = UtilsDates.getDayOfTheWeek(date);
                }
                rightHeaderText = UtilsDates.convertDateToString(date, mSimpleDateFormat);
            }
            holder.mTextHeaderLeftTitle.setText(UtilCore.captitalizeFirstLetter(leftHeaderText));
            holder.mTextHeaderDataTitle.setText(rightHeaderText);
            // Tapping a header date selects every delivery with that date string, or every undated
            // one for the placeholder; it never deselects.
            holder.mTextHeaderDataTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (VendaDelivery.Delivery value : mValues) {
                        if (holder.mTextHeaderDataTitle.getText().equals("__/__/____") && TextUtils.isEmpty(value.getStringDate())) {
                            value.setIsSelected(true);
                        } else if (TextUtils.equals(value.getStringDate(), holder.mTextHeaderDataTitle.getText())) {
                            value.setIsSelected(true);
                        }
                    }
                    // Collapsed here, then checkLayout sets the final panel state from the
                    // selection count.
                    mSlidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    updateViewList();
                    checkLayout();
                }
            });
            lp.headerDisplay = mHeaderDisplay;
            // Inline headers, and non-overlay headers with fixed margins, span the full width;
            // other headers wrap their content so rows can sit beside them.
            if (lp.isHeaderInline() || (mMarginsFixed && !lp.isHeaderOverlay())) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (mMarginsFixed) {
                lp.headerStartMarginIsAuto = false;
            } else {
                lp.headerStartMarginIsAuto = true;
            }
        } else {
            holder.mTextViewProductName.setText(item.value.mProduto.getName());
            holder.mTextViewCodigoProduto.setText(item.value.mProduto.getCode());
            holder.mTextViewDisponivel.setText(item.value.estoqueDisponivel + "");
            // Status label precedence: "entregue" over "reservado" over "não reservado".
            if (item.value.getJaEntreguei()) {
                holder.mTextViewReservado.setTextColor(mFragment.getResources().getColor(R.color.txt_ja_entreguei));
                holder.mTextViewReservado.setText("entregue");
            } else {
                if (item.value.reservado) {
                    holder.mTextViewReservado.setTextColor(mFragment.getResources().getColor(R.color.txt_retirar_estoque));
                    holder.mTextViewReservado.setText("reservado");
                } else {
                    holder.mTextViewReservado.setTextColor(mFragment.getResources().getColor(R.color.txt_entrega_futura));
                    holder.mTextViewReservado.setText("não reservado");
                }
            }
            // The tag carries this row's check image to the ripple listener, which reads it back
            // with getTag().
            holder.mRippleSelect.setTag(holder.mImageViewCheck);
            // Views are recycled, so the background is reset from the delivery's flag on every
            // bind.
            if (item.value.isSelected()) {
                holder.mRippleSelect.setBackgroundColor(mFragment.getResources().getColor(R.color.purpleHighlight));
            } else {
                holder.mRippleSelect.setBackgroundColor(Color.WHITE);
            }
            holder.mRippleSelect.setTag(holder.mImageViewCheck);
            // A completed ripple toggles this delivery's selection through checkSelectedRow.
            holder.mRippleSelect.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    ImageView imageViewCheck = (ImageView) rippleView.getTag();
                    checkSelectedRow(item.value, rippleView, imageViewCheck);
                }
            });
            // Passes the inverse of the checkbox's current state as the requested value; the box
            // itself follows the stored delivery state after the reload.
            holder.mLayoutCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createCheckBoxDialog(!holder.mJaEntreguei.isChecked(), holder.mJaEntreguei, item.value);
                }
            });
            holder.mJaEntreguei.setChecked(item.value.getJaEntreguei());
            holder.mTextViewBrand.setText(item.value.mProduto.getBrand().getNameMKSpecial());
            holder.mImageProduct.setImageResource(item.value.mProduto.getBrand().getImageResourceId());
            // The brand drawable is used as the placeholder and error image, and as the only image
            // when the product has none.
            int drawableId = item.value.mProduto.getBrand().getImageResourceId();
            if (item.value.mProduto.getImage() != null && !item.value.mProduto.getImage().isEmpty()) {
                // Loads the product image with "_tn" added to its path, resized to 170dp square
                // and fitted inside the view.
                Picasso.with(mFragment.getActivity())
                        .load(item.value.mProduto.getImage() + "_tn")
                        .error(drawableId)
                        .placeholder(drawableId)
                        .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mFragment.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mFragment.getResources().getDisplayMetrics()))
                        .centerInside()
                        .into(holder.mImageProduct);
            } else {
                Picasso.with(mFragment.getActivity())
                        .load(drawableId)
                        .placeholder(drawableId)
                        .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mFragment.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mFragment.getResources().getDisplayMetrics()))
                        .centerInside()
                        .into(holder.mImageProduct);
            }
        }

        // Apply the slm layout
        lp.setSlm(GridSLM.ID);

        // Set tile width
        setColumWidth(lp);

        // Set section header
        lp.setFirstPosition(item.sectionFirstPosition);

        // Apply the layout
        itemView.setLayoutParams(lp);

        // Runs after the name is set, so the highlight covers the text just bound; header rows
        // have no name view.
        if (!TextUtils.isEmpty(mFilterCharSequence) && !item.isHeader) {
            UtilViews.doColorSpanForFilteredString(mFragment.getActivity(), holder.mTextViewProductName.getText().toString(), mFilterCharSequence, holder.mTextViewProductName, R.color.purple);
        }
    }

    /**
     * Works only while nothing is selected; otherwise the tap has no effect. Stores the delivery
     * and checkbox in fields for executaJaEntreguei, which reads mDelivery.
     */
    private void createCheckBoxDialog(boolean entregue, CheckBox v, VendaDelivery.Delivery delivery) {
        if (flagAtividadeJaEntregueiIndividual) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
            mDelivery = delivery;
            mCheckBoxEntregue = v;

            DAL dal = AppCore.dal();
            dal.SetDBInfo("PopUpAdicionaEstoque", "DefinirEntregaListIndividual");

            executaJaEntreguei(entregue);
        }
    }

    /**
     * Repeats the last batch with its stored list and parameters, so the three-argument overload
     * must have run first. On success it reloads and hides the sliding layout.
     */
    public void executaLote() {
        VendaDelivery vendaDelivery = new VendaDelivery();
        if (vendaDelivery.mudarEntregaList(mFragment, mDeliveriesLote, true, true, mJaEntregueiLote, mReservadoLote, mDataLote)) {
            updateList();
            ((DefinirEntregaListFragment) mFragment).escondeSlidingLayout();
        }
    }

    /**
     * Collects the selected deliveries, stores the parameters so the no-argument overload can
     * repeat them, applies the change, and reloads on success. It returns the result to the
     * caller.
     */
    public boolean executaLote(String jaEntregue, String reservado, Date data) {
        DAL dal = AppCore.dal();
        dal.SetDBInfo("PopUpAdicionaEstoque", "DefinirEntregaListLote");
        if (mDeliveriesLote == null) {
            mDeliveriesLote = new ArrayList<VendaDelivery.Delivery>();
        }
        // Cleared each call so deliveries from an earlier batch are not applied again.
        mDeliveriesLote.clear();
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).isSelected()) {
                mDeliveriesLote.add(mValues.get(i));
            }
        }
        mJaEntregueiLote = jaEntregue;
        mReservadoLote = reservado;
        mDataLote = data;
        VendaDelivery vendaDelivery = new VendaDelivery();
        boolean ret = vendaDelivery.mudarEntregaList(mFragment, mDeliveriesLote, true, true, jaEntregue, reservado, data);
        if (ret) {
            updateList();
        }
        return ret;
    }

    /**
     * Acts on mDelivery, so createCheckBoxDialog must set it first. Marking as delivered passes
     * the fragment; unmarking passes null. A successful change reloads the whole list.
     */
    public void executaJaEntreguei(boolean jaEntreguei) {

        DAL dal = AppCore.dal();
        dal.SetDBInfo("PopUpAdicionaEstoque", "DefinirEntregaListIndividual");

        boolean ret;
        if (jaEntreguei) {
            ret = mDelivery.mudarEntrega(mFragment, true, "true", null, null);
        } else {
            ret = mDelivery.mudarEntrega(null, true, "false", null, null);
        }
        if (ret) {
            updateList();
        }
    }

    /**
     * Toggles the flag and repaints this row directly without notifying the adapter, then syncs
     * the panel and toolbar.
     */
    public void checkSelectedRow(VendaDelivery.Delivery value, RippleView rippleView, ImageView checkBox) {
        if (value.isSelected()) {
            value.setIsSelected(false);
            rippleView.setBackgroundColor(Color.WHITE);
            checkLayout();
        } else {
            value.setIsSelected(true);
            rippleView.setBackgroundColor(mFragment.getResources().getColor(R.color.purpleHighlight));
            checkLayout();
        }
    }

    /**
     * Counts selected deliveries. Example: 0 hides the panel, restores the default title and
     * re-enables single-row toggling; 1 shows "(1) produto"; 3 shows "(3) produtos". Any count
     * above zero collapses the panel and disables single-row toggling.
     */
    public void checkLayout() {
        int selectedCount = 0;
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).isSelected()) {
                selectedCount++;
            }
        }

        if (selectedCount > 0) {
            mSlidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            ((DefinirEntregaListFragment) mFragment).setupSlidingLayout();
        } else {
            mSlidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }

        String produtosSelecionados;
        if (selectedCount == 0) {
            produtosSelecionados = mFragment.getActivity().getResources().getString(R.string.title_toolbar_activity_definir_entregas);
            flagAtividadeJaEntregueiIndividual = true;
        } else if (selectedCount == 1) {
            produtosSelecionados = "(" + selectedCount + ") produto";
            flagAtividadeJaEntregueiIndividual = false;
        } else {
            produtosSelecionados = "(" + selectedCount + ") produtos";
            flagAtividadeJaEntregueiIndividual = false;
        }
        mTextViewToolbar.setText(produtosSelecionados);
    }

    /**
     * Screen width minus the header start margin, divided by the column count. Example: 1080 px
     * with a 0 margin gives 360 px columns in grid mode, or 1080 px in linear mode.
     */
    public void setColumWidth(GridSLM.LayoutParams lp) {
        int columSize;
        if (mIsLinearLayout) {

            columSize = 1;
        } else {
            columSize = 3;
        }
        lp.setColumnWidth((UtilViews.getScreenHeightAndWidth(mFragment.getActivity()).x - lp.headerMarginStart) / columSize);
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
     * Rebinds only the header rows, because headerDisplay is applied only in the header branch.
     */
    public void setHeaderDisplay(int headerDisplay) {
        mHeaderDisplay = headerDisplay;
        notifyHeaderChanges();
    }

    /**
     * Sends no notification; the new column count takes effect when rows are next bound.
     */
    public void setIsLinearLayout(boolean isLinearLayout) {
        mIsLinearLayout = isLinearLayout;
    }

    public void setMarginsFixed(boolean marginsFixed) {
        mMarginsFixed = marginsFixed;
        notifyHeaderChanges();
    }

    /**
     * Rebinds each header row so a new display mode or margin setting takes effect without
     * rebuilding the list.
     */
    private void notifyHeaderChanges() {
        for (int i = 0; i < mItems.size(); ++i) {
            final ViewItem item = mItems.get(i);
            if (item.isHeader) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Rebinds from the current flags without reloading, so selections are kept.
     */
    public void updateViewList() {
        notifyDataSetChanged();
    }

    /**
     * Reloads from storage, which replaces the delivery objects and so drops any selection and
     * filter result.
     */
    public void updateList() {
        clear();
        populaValues();
        // The next filter takes the reloaded list as its search base.
        mValuesSearch = null;
        convertToItems();
        notifyDataSetChanged();
    }

    /**
     * Leaves mValuesSearch alone, so later filters still search the unfiltered base rather than
     * this subset.
     */
    public void updateList(List<VendaDelivery.Delivery> values) {
        mValues = values;
        convertToItems();
        notifyDataSetChanged();
    }

    /**
     * Empties the current list in place and rebuilds mItems, leaving no rows.
     */
    public void clear() {
        mValues.clear();
        convertToItems();
    }

    @Override
    public Filter getFilter() {
        // Returns a new Filter on each call; all of them share the adapter's fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                mFilterCharSequence = charSequence.toString();
                FilterResults oReturn = new FilterResults();
                final List<VendaDelivery.Delivery> results = new ArrayList<>();
                // The first filter takes the current list as its base, and later filters search
                // that same base, so a shorter query can bring rows back.
                if (mValuesSearch == null) {
                    mValuesSearch = mValues;
                }
                if (mFilterCharSequence != null) {
                    if (mValuesSearch != null && mValuesSearch.size() > 0) {
                        for (final VendaDelivery.Delivery value : mValuesSearch) {
                            Matcher m;
                            // Keeps a delivery when UtilCore.wordsStartWithString returns a
                            // matcher that finds a match in its product name.
                            m = UtilCore.wordsStartWithString(value.mProduto.getName(), mFilterCharSequence);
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
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // Tells the listener whether the result is empty: true for zero matches, false
                // otherwise.
                if (filterResults.count > 0) {
                    mOnResultListner.onResultListner(false);
                } else {
                    mOnResultListner.onResultListner(true);
                }

                // The matches become mValues; the search base stays in mValuesSearch.
                updateList((ArrayList<VendaDelivery.Delivery>) filterResults.values);
            }
        };
    }

    /**
     * Holds views for both row layouts; the ones missing from the inflated layout stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextHeaderLeftTitle;
        private TextView mTextHeaderDataTitle;
        private RippleView mRippleSelect;
        private TextView mTextViewProductName;
        private TextView mTextViewBrand;
        private TextView mTextViewCodigoProduto;
        private TextView mTextViewDisponivel;
        private ImageView mImageProduct;
        private LinearLayout mLayoutCheckBox;
        private CheckBox mJaEntreguei;
        private TextView mTextViewReservado;
        private ImageView mImageViewCheck;

        ViewHolder(View view) {
            super(view);
            mTextHeaderLeftTitle = (TextView) view.findViewById(R.id.text_header_left_title);
            mTextHeaderDataTitle = (TextView) view.findViewById(R.id.text_header_data_right_title);
            mImageProduct = (ImageView) view.findViewById(R.id.image_view_product);
            mRippleSelect = (RippleView) view.findViewById(R.id.ripple_view);
            mJaEntreguei = (CheckBox) view.findViewById(R.id.check_box_entregue);
            mTextViewProductName = (TextView) view.findViewById(R.id.text_view_nome_produto);
            mTextViewBrand = (TextView) view.findViewById(R.id.text_view_brand);
            mTextViewDisponivel = (TextView) view.findViewById(R.id.text_view_estoque_disponivel);
            mTextViewCodigoProduto = (TextView) view.findViewById(R.id.text_view_codigo_produto);
            mTextViewReservado = (TextView) view.findViewById(R.id.text_view_reservado);
            mLayoutCheckBox = (LinearLayout) view.findViewById(R.id.layout_check_box_entregue);
            mImageViewCheck = (ImageView) view.findViewById(R.id.image_view_check);
        }
    }

    /**
     * A header row points to the first delivery of its section to get the date. For every row,
     * sectionFirstPosition is the index of its section header in mItems.
     */
    private static class ViewItem {

        public boolean isHeader;
        public VendaDelivery.Delivery value;
        public int sectionFirstPosition;

        public ViewItem(VendaDelivery.Delivery value, boolean isHeader, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.value = value;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }
}
