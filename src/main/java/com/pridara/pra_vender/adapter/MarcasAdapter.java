/*
 * Shows a checkable list of brands (tbl_brands) and toggles each brand's selection flag when its
 * row is tapped. Each bind fills the row's name, checkbox and image from the brand at that
 * position. It also sets up a ripple listener that flips the checkbox, writes the new state back
 * into the brand, and passes the position to an optional tap listener. The launching Activity's
 * intent extras decide whether the checkbox is hidden and whether a brand's remote image URL is
 * tried before its bundled image resource.
 */
package com.pridara.pra_vender.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.interfaces.SelecaoDeMarcasAdapterOnTapListener;
import com.pridara.pra_vender.procedures.Brands.tbl_brands;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MarcasAdapter extends RecyclerView.Adapter<MarcasAdapter.ViewHolder> {

    /**
     * Kept as an Activity rather than a plain Context because onBindViewHolder reads the
     * Activity's launching Intent on every bind.
     */
    private Activity mContext;
    /**
     * The same list object the caller passed in, or the one given to updateList, is held by
     * reference. The selection flags written in the tap handler therefore land in the caller's
     * brand objects.
     */
    private List<tbl_brands> mValues;
    private SelecaoDeMarcasAdapterOnTapListener onTapListener;

    public MarcasAdapter(Activity context, List<tbl_brands> items) {
        mContext = context;
        mValues = items;
    }

    /**
     * Returns the fantasy name, not the special display name used in the row text. An out-of-range
     * position throws, as List.get does.
     */
    public String getValueAt(int position) {
        return mValues.get(position).getFantasy_name();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_selecao_de_marcas_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mTextView.setText(mValues.get(position).getFantasy_nameMKSpecial());
        holder.mChkSelected.setChecked(mValues.get(position).getSelected());
        // The brand is stored on the checkbox so the tap handler can reach it from the view alone.
        holder.mChkSelected.setTag(mValues.get(position));

        // A new listener replaces the previous one on each bind and captures this bind's position.
        // It runs only after the ripple animation completes.
        holder.mRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                CheckBox cb = holder.mChkSelected;
                if (cb.isChecked()){
                    cb.setChecked(false);
                }else{
                    cb.setChecked(true);
                }

                tbl_brands marcaMultiChoice =   (tbl_brands) cb.getTag();
                // Writes the state to the tagged brand and then to the brand at the captured
                // position. Both updates happen before the listener is called, so the listener
                // always sees the new flag.
                marcaMultiChoice.setSelected(cb.isChecked());
                mValues.get(position).setSelected(cb.isChecked());
                if (onTapListener != null) {
                    onTapListener.onTapView(position);
                }
            }
        });


        // Extras are looked up under the key from R.string.marcas. Senders "MenuActivity" and
        // "PedidoParaMarcaFragment" both hide the checkbox, but only "MenuActivity" enables the
        // remote image.
        Bundle bundle =  mContext.getIntent().getExtras();
        boolean comeFromMenu = false;
        if (bundle != null) {
            String marcasKey = mContext.getResources().getString(R.string.marcas);
            String sender = bundle.getString(marcasKey);
            if ( sender.equals("MenuActivity") ||  sender.equals("PedidoParaMarcaFragment")){
                holder.mChkSelected.setVisibility(View.INVISIBLE);
                if (sender.equals("MenuActivity")) comeFromMenu = true;
            }
        }
        // A non-empty URL is loaded with the brand's bundled resource as the error fallback. A
        // null or empty URL, or any other sender, loads the bundled resource directly.
        if (comeFromMenu && (mValues.get(position).getUrlImage() !=null && !mValues.get(position).getUrlImage().isEmpty())) {
            Picasso.with(holder.mImageView.getContext())
                    .load(mValues.get(position).getUrlImage())
                    .error(mValues.get(position).getImageResourceId())
                    .into(holder.mImageView);
        }else{
            Picasso.with(holder.mImageView.getContext())
                    .load(mValues.get(position).getImageResourceId())
                    .into(holder.mImageView);
        }


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Swaps the list reference and redraws every row.
     */
    public void updateList(List<tbl_brands> data) {
        mValues = data;
        notifyDataSetChanged();
    }

    /**
     * With no listener set, a tap still toggles and stores the selection.
     */
    public void setOnTapListener(SelecaoDeMarcasAdapterOnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTextView;
        public final RippleView mRipple;
        public final CheckBox mChkSelected;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(R.id.title);
            mRipple = (RippleView) view.findViewById(R.id.ripple);
            mChkSelected = (CheckBox) view.findViewById(R.id.chkSelected);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }
}
