/*
 * Lists contacts in a RecyclerView, each row showing the name, a photo from the device contacts
 * and a ripple that reports taps. onBindViewHolder reads mValues, which holds either the full list
 * or the current search result. getFilter matches names against cleaned search text, taking the
 * search base from mValuesSearch. It puts the matches into mValues directly and updates the
 * results message through the static ClienteListFragment.setResultsMessage. updateList replaces
 * the list and, once a search base exists, the base too.
 */
package com.pridara.pra_vender.adapter;

import android.app.Activity;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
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
import com.pridara.pra_vender.database.models.Contacts;
import com.pridara.pra_vender.fragments.ClienteListFragment;
import com.pridara.pra_vender.interfaces.ClienteAdapterOnTapListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Esta classe é responsável por exibir os clientes em lista.
 */
public class ClienteListViewAdapter extends RecyclerView.Adapter<ClienteListViewAdapter.ViewHolder> implements Filterable {

    /**
     * Built once in the constructor and reused as the loading image for every row.
     */
    private VectorDrawableCompat mPlaceholderImage;
    private Activity mContext;
    private List<Contacts> mValues;
    /**
     * Unfiltered contacts that searches run against, captured from mValues on the first filter
     * call.
     */
    private List<Contacts> mValuesSearch;
    private ClienteAdapterOnTapListener onTapListener;
    /**
     * Cleaned filter text, used both for matching and for highlighting bound names.
     */
    private String filterCharSequence;

    public ClienteListViewAdapter(Activity context, List<Contacts> items) {
        mContext = context;
        mValues = items;

        //Avatar default de cliente para utilização no lugar da foto.
        mPlaceholderImage = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_user_placeholder_purple_54dp,
                mContext.getTheme());
    }

    /**
     * Indexes the current mValues, so while a search is active positions refer to the filtered
     * list.
     */
    public Contacts getValueAt(int position) {
        return mValues.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_client_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Contacts contact = mValues.get(position);
        holder.mTextView.setText(contact.getName());
        // Set again on every bind because holders are recycled; the closure keeps this position's
        // contact, and the listener is looked up at tap time.
        holder.mRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (onTapListener != null) {
                    onTapListener.onTapView(contact);
                }
            }
        });

        /**
         * Carrega a foto de perfil do contato ou o placeholder.
         */
        Uri contactUri = ContactsContract.Contacts.getLookupUri(contact.getIdContact(), contact.getLookupKey());

        // The placeholder avatar is shown while Picasso loads the photo into the row's image view.
        Picasso.with(mContext)
                .load(contactUri)
                .placeholder(mPlaceholderImage)
                .into(holder.mImageView);

        // Aplica highlight sobre o valor filtrado
        if (filterCharSequence != null && !filterCharSequence.isEmpty()) {
            UtilViews.doColorSpanForFilteredString(mContext, holder.mTextView.getText().toString(), filterCharSequence,
                    holder.mTextView, R.color.purpleActivated);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setOnTapListener(ClienteAdapterOnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                filterCharSequence = charSequence.toString();
                // Non-alphanumeric characters are removed from the search text before matching,
                // through UtilCore.
                filterCharSequence = UtilCore.replaceAllNonAlphanumericCharacters(filterCharSequence);
                Filter.FilterResults filterResults = new Filter.FilterResults();
                List<Contacts> FilteredArrayNames = new ArrayList<>();
                // The first search stores the current full list as the base, so later searches do
                // not narrow an already filtered list.
                if (mValuesSearch == null) {
                    mValuesSearch = mValues;
                }
                if (filterCharSequence != null) {
                    if ((mValuesSearch != null) && (mValuesSearch.size() > 0)) {
                        for (Contacts value : mValuesSearch) {
                            // A contact is kept when the matcher from UtilCore finds the search
                            // text in its name.
                            Matcher matcher = UtilCore.wordsStartWithString(value.getName(), filterCharSequence);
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
                // The fragment's message is shown only when the search returns no contacts.
                if (filterResults.count > 0) {
                    ClienteListFragment.setResultsMessage(false);
                } else {
                    // Aparecer mensagem afirmando que não existem resultados para a busca!
                    ClienteListFragment.setResultsMessage(true);
                }
                // The results are shown without updateList, so the search base stays the full list.
                mValues = (ArrayList<Contacts>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Atualiza a lista de clientes.
     */
    public void updateList(ArrayList<Contacts> itens) {
        mValues = itens;
        // A reloaded list replaces the search base, so added, removed and renamed contacts are
        // searched as they are now. Filter results do not come through here.
        if (mValuesSearch != null) {
            mValuesSearch = mValues;
        }
        notifyDataSetChanged();
    }

    /**
     * Cria a holder para adicionar informações à lista.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTextView;
        public final RippleView mRipple;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(R.id.text_title);
            mRipple = (RippleView) view.findViewById(R.id.ripple);
        }

        @Override
        public String toString() {
            // Adds the displayed name to the default holder description.
            return super.toString() + " '" + mTextView.getText();
        }
    }
}
