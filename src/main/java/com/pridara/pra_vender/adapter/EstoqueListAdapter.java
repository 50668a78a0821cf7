/*
 * Lists stock entries as product cards with a search filter. Each bind and each filter pass looks
 * up the Inventory's Product by its product code, then shows its details, stock amount and
 * thumbnail. Filtering matches the query against words in the product's name, brand, code and
 * category, and swaps the matches in through updateList. Tapping a card starts ProductActivity for
 * a result from the hosting activity. The host fragment must implement OnFragmentListner; it is
 * told whether the filter found anything.
 */
package com.pridara.pra_vender.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.fragments.EstoqueListFragment;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Inventory}.
 */
public class EstoqueListAdapter extends RecyclerView.Adapter<EstoqueListAdapter.ViewHolder> implements Filterable {
  /**
   * Entries currently displayed; the filter replaces this with each new result list.
   */
  private List<Inventory> mValueList;
  /**
   * Set from mValueList on the first filter pass and searched on every later pass, so each query
   * is matched against the full list.
   */
  private List<Inventory> mValueSearchList;
  private OnFragmentListner mOnResultListner;
  private String mFilterCharSequence;
  private Activity mContext;

  public EstoqueListAdapter(Fragment fragmentInstance, List<Inventory> items) {
    mContext = fragmentInstance.getActivity();
    mValueList = items;
    // Throws ClassCastException unless the fragment implements OnFragmentListner.
    mOnResultListner = (OnFragmentListner)fragmentInstance;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
                              .inflate(R.layout.list_product_row, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    Inventory inventory = mValueList.get(position);
    Product product = null;
    try {
      // Any lookup exception is printed and binding goes on with the product as it stands.
      product = Product.getProductFromProductCodeId(inventory.getProductCode());
    } catch (Exception e) {
      e.printStackTrace();
    }
    holder.name.setText(""+product.getName());
    holder.category.setText(""+product.getCategory());
    holder.code.setText(""+product.getCode());
    holder.page.setText("pág."+product.getPage());
    holder.price.setText("R$"+product.getPrice());
    holder.volume.setText(""+product.getVolume());
    holder.brand.setText(""+product.getBrand().getNameMKSpecial());
    holder.estoque.setText("estoque " + inventory.getAmount());
    // Shows the brand image at once; the Picasso request below then replaces it.
    holder.image.setImageResource(product.getBrand().getImageResourceId());


    int drawableId = product.getBrand().getImageResourceId();
    // Loads the product's "_tn" thumbnail when an image URL is set, falling back to the brand
    // drawable on error. Otherwise the brand drawable itself is loaded. Both are fit inside a 170
    // dp square, converted to pixels, so density 2.0 gives 340 × 340 px.
    if(product.getImage() != null && !product.getImage().isEmpty()) {
      Picasso.with(mContext)
          .load(product.getImage() + "_tn")
          .error(drawableId)
          .placeholder(drawableId)
          .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mContext.getResources().getDisplayMetrics()),
              (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mContext.getResources().getDisplayMetrics()))
          .centerInside()
          .into(holder.image);
    } else {
      Picasso.with(mContext)
          .load(drawableId)
          .placeholder(drawableId)
          .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mContext.getResources().getDisplayMetrics()),
              (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, mContext.getResources().getDisplayMetrics()))
          .centerInside()
          .into(holder.image);
    }
    // Final copy so the click listener can capture the product looked up above.
    final Product finalProduct = product;
    holder.mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ProductActivity.class);
            // The product travels as an extra, so Product must be Parcelable or Serializable.
            intent.putExtra("product", finalProduct);
            intent.putExtra(mContext.getResources().getString(R.string.selecao_de_produto_estoque), true);
            // Started from the activity, so the result for REQUEST_PRODUCT_FOR_INVENTORY arrives
            // in the activity's onActivityResult.
            mContext.startActivityForResult(intent, EstoqueListFragment.REQUEST_PRODUCT_FOR_INVENTORY);
        }
    });
  }


  @Override
  public int getItemCount() {
    // Zero when no list is set, as when the adapter is built with a null list.
    return mValueList != null ? mValueList.size() : 0;
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence charSequence) {
        mFilterCharSequence = charSequence.toString();
        FilterResults oReturn = new FilterResults();
        List<Inventory>results = new ArrayList<>();
        if (mValueSearchList == null)
          mValueSearchList = mValueList;
        if (mFilterCharSequence != null) {
          if (mValueSearchList != null && mValueSearchList.size() > 0) {
            for (Inventory value : mValueSearchList) {
              Product product = null;
              try {
                product = Product.getProductFromProductCodeId(value.getProductCode());
              } catch (Exception e) {
                e.printStackTrace();
              }
              // All four product fields are joined with spaces, so a query matches the start of a
              // word in any of them.
              String findBlob = product.getName()+" "+product.getBrand().getName()+" "+product.getCode()+" "+product.getCategory();
              Matcher matcher = UtilCore.wordsStartWithString(findBlob, mFilterCharSequence);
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
        // true tells the host that no entry matched, false that at least one did.
        if (filterResults.count > 0) {
          mOnResultListner.onResultListner(false);
        } else {
          mOnResultListner.onResultListner(true);
        }
        updateList((ArrayList<Inventory>) filterResults.values);
      }
    };
  }

  /**
   * Swaps the displayed list without copying it and redraws every row.
   */
  public void updateList(ArrayList<Inventory>values){
    mValueList = values;
    notifyDataSetChanged();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    protected View mView;
    protected TextView name;
    protected TextView category;
    protected TextView code;
    protected TextView page;
    protected ImageView image;
    protected TextView price;
    protected TextView volume;
    protected TextView brand;
    protected TextView estoque;
    protected Product product;

    public ViewHolder(View view) {
      super(view);
      mView = view;
      name = (TextView) view.findViewById(R.id.name);
      category = (TextView) view.findViewById(R.id.category);
      code = (TextView) view.findViewById(R.id.code);
      page = (TextView) view.findViewById(R.id.page);
      image = (ImageView) view.findViewById(R.id.image);
      price = (TextView) view.findViewById(R.id.price);
      volume = (TextView) view.findViewById(R.id.volume);
      brand = (TextView)view.findViewById(R.id.brandTextView);
      estoque = (TextView)view.findViewById(R.id.estoque);

    }
  }
}
