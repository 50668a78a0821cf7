/*
 * Shows a list of products and, on tap, opens ProductActivity for result with the product and the
 * screen's mode flags. Each bind fills text fields and a stock label from an Inventory looked up
 * by product id. It then loads a 170 dp thumbnail with Picasso, falling back to the brand's
 * bundled image. The mode flags and ids given to the constructor are copied into each holder when
 * it is created. The holder's click handler forwards them as intent extras and picks the request
 * code from the pedido and estoque modes.
 */
package com.pridara.pra_vender.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.fragments.EstoqueListFragment;
import com.pridara.pra_vender.fragments.PedidoParaMarcaFragment;
import com.pridara.pra_vender.fragments.ProductListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductListViewHolder> {

    /**
     * The mode flags and ids have no setters; they are fixed for the adapter's lifetime and copied
     * into every holder.
     */
    private boolean mModeVendasCatalogo;
    private boolean mModeEntregaCatalogo;
    private Long vendaId;
    private boolean mModeEstoqueCatalogo;
    /**
     * Starts empty so getItemCount works before setProducts is called.
     */
    List<Product> products = new ArrayList<>();
    Activity mActivity;
    private boolean mModePedidoCatalogo;
    private Long mOrderId;
    private long mOrderProductCodeId;

    String textSearch = "";
    String brandSearch;

    public ProductListAdapter(Activity context,boolean _modeEntregaCatalogo,
                              boolean _modeVendasCatalogo,
                              Long _vendaId,
                              boolean _modeEstoqueCatalogo,
                              boolean _modePedidoCatalogo,
                              Long _orderId,
                              long _orderProductCodeId) {
        mActivity = context;
        mModeVendasCatalogo = _modeVendasCatalogo;
        mModeEntregaCatalogo = _modeEntregaCatalogo;
        vendaId=_vendaId;
        mModeEstoqueCatalogo = _modeEstoqueCatalogo;
        mModePedidoCatalogo= _modePedidoCatalogo;
        mOrderId= _orderId;
        mOrderProductCodeId = _orderProductCodeId;
    }

    /**
     * Clears the current list object in place and sends no change notification. The list given to
     * setProducts is held by reference, so the caller's list is emptied too.
     */
    public void clearProducts() {
        if (products != null) {
            products.clear();
        }
    }

    /**
     * Keeps the caller's list by reference and redraws all rows.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(ProductListViewHolder productListViewHolder, int position) {

        Product product = products.get(position);
        // Text and the stock label are filled first. The brand resource then serves as Picasso's
        // placeholder and error image.
        productListViewHolder.setProduct(product);
        int backImageResource = product.getBrand().getImageResourceId();

        // The thumbnail URL is the product image with "_tn" appended. 170 dp is converted to
        // pixels, for example 340 px at density 2.0, and centerInside scales the image to fit that
        // square without cropping.
        if (product.getImage() != null && !product.getImage().isEmpty()) {
            Picasso.with(mActivity)
                    .load(product.getImage() + "_tn")
                    .error(backImageResource)
                    .placeholder(backImageResource)
                    .resize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    170.0F,
                                    mActivity.getResources().getDisplayMetrics()),
                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    170.0F,
                                    mActivity.getResources().getDisplayMetrics())
                    )
                    .centerInside()
                    .into(productListViewHolder.image);
        }else{
            // Without an image URL, the brand's bundled image is loaded at the same size.
            Picasso.with(mActivity)
                    .load(backImageResource)
                    .placeholder(backImageResource)
                    .resize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    170.0F,
                                    mActivity.getResources().getDisplayMetrics()),
                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    170.0F,
                                    mActivity.getResources().getDisplayMetrics())
                    )
                    .centerInside()
                    .into(productListViewHolder.image);
        }
    }

    @Override
    public ProductListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_product_row, viewGroup, false);

        // Every holder receives the adapter's current flags and ids, which its click handler
        // forwards.
        return new ProductListViewHolder(itemView,mActivity,
                mModeEntregaCatalogo, mModeVendasCatalogo, vendaId,
                mModeEstoqueCatalogo,
                mModePedidoCatalogo,mOrderId, mOrderProductCodeId);
    }


    public static class ProductListViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        protected Product product;
        protected Activity mActivity;
        protected boolean mModeEntregaCatalogo;
        protected boolean mModeVendasCatalogo;
        protected boolean mModeEstoqueCatalogo;
        protected boolean mModePedidoCatalogo;
        private Long vendaId;
        private Long mOrderId;
        private long mOrderProductCodeId;
        protected TextView code;
        protected TextView category;
        protected TextView page;
        protected TextView name;
        protected ImageView image;
        protected TextView price;
        protected TextView volume;
        protected TextView brand;
        protected TextView estoque;

        public ProductListViewHolder(View v, Activity context,
                                     boolean _modeEntregaCatalogo,
                                     boolean _modeVendasCatalogo, Long _vendaId,
                                     boolean _modeEstoqueCatalogo,
                                     boolean _modePedidoCatalogo,
                                     Long orderId,
                                     long orderProductCodeId) {

            super(v);
            mActivity = context;
            mModeEntregaCatalogo = _modeEntregaCatalogo;
            mModeVendasCatalogo = _modeVendasCatalogo;
            mModeEstoqueCatalogo = _modeEstoqueCatalogo;
            mModePedidoCatalogo = _modePedidoCatalogo;
            vendaId = _vendaId;
            mOrderId= orderId;
            mOrderProductCodeId = orderProductCodeId;

            // The whole row is the click target, handled by the holder's onClick.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            name = (TextView)v.findViewById(R.id.name);
            category = (TextView)v.findViewById(R.id.category);
            code = (TextView)v.findViewById(R.id.code);
            page = (TextView)v.findViewById(R.id.page);
            image = (ImageView)v.findViewById(R.id.image);
            price = (TextView)v.findViewById(R.id.price);
            volume = (TextView)v.findViewById(R.id.volume);
            brand = (TextView)v.findViewById(R.id.brandTextView);
            estoque= (TextView)v.findViewById(R.id.estoque);
        }

        /**
         * Sets the brand image immediately; onBindViewHolder then replaces it through Picasso.
         */
        private void setProduct(Product prod) {
            this.product = prod;
            code.setText(product.getCode());
            page.setText("pág."+product.getPage());
            name.setText(product.getName());
            category.setText(product.getCategory());
            price.setText("R$"+product.getPrice());
            volume.setText(product.getVolume());
            image.setImageResource(product.getBrand().getImageResourceId());
            brand.setText(product.getBrand().getNameMKSpecial());

            try{
                // The product id is held as a String and parsed to a long. A non-numeric id throws
                // here and is caught below, so the stock label is hidden.
                Inventory inventory = new Inventory(Long.parseLong(product.getProductID()));
                if ( inventory.getAmount() > 0){
                    estoque.setText("estoque "+ inventory.getAmount());
                    // Shown again here, since a recycled holder may have hidden it for a product
                    // without stock.
                    estoque.setVisibility(View.VISIBLE);
                }else{
                    // The stock label is hidden on zero and on failure.
                    estoque.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
                estoque.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Extra keys for the mode flags come from string resources; the receiving screen reads
            // them under the same names.
            Intent catalogIntent = new Intent(mActivity, ProductActivity.class);
            catalogIntent.putExtra("product", product);
            catalogIntent.putExtra("orderId", mOrderId);
            catalogIntent.putExtra("orderProductCodeId", mOrderProductCodeId);

            catalogIntent.putExtra(mActivity.getResources().getString(R.string.selecao_de_produto_estoque), mModeEstoqueCatalogo);
            catalogIntent.putExtra(mActivity.getResources().getString(R.string.catalogo_venda_entrega),mModeEntregaCatalogo);
            catalogIntent.putExtra(mActivity.getResources().getString(R.string.selecao_conferencia_itens),mModePedidoCatalogo);
            catalogIntent.putExtra(mActivity.getResources().getString(R.string.retorno_adicionar_itens),mModeVendasCatalogo);
            catalogIntent.putExtra(mActivity.getResources().getString(R.string.retorno_adicionar_id_venda),vendaId);

            // Pedido mode takes priority over estoque mode; any other case uses the sale request
            // code. The result returns to mActivity.
            if (mModePedidoCatalogo)
                mActivity.startActivityForResult(catalogIntent, PedidoParaMarcaFragment.REQUEST_PEDIDO_PRODUTO);
            else{
                if ( mModeEstoqueCatalogo ) {
                    mActivity.startActivityForResult(catalogIntent, EstoqueListFragment.REQUEST_PRODUCT_FOR_INVENTORY);
                }else{
                    mActivity.startActivityForResult(catalogIntent, ProductListFragment.REQUEST_PRODUCT_FOR_SALE);
                }
            }
        }
    }
}
