/*
 * Product holds one catalog item as display-ready strings plus its Brand, and its static members
 * run the product search against the local database. getProducts builds a query on
 * tbl_productsearch from the shared search text, brand-id filter and page number, and appends each
 * matching Product to the shared rows list that listForView returns. setTextForSearch and
 * setBrandsForFilter change that state and reset rows and the page, so the next getProducts starts
 * a fresh result. getBrands fills the name and id lists the filter depends on, which is why Init
 * calls it before getProducts. Single lookups go from a price id to a product code id to one
 * Product.
 */
package com.pridara.pra_vender.database.models;

import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.dal.DAL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Serializable {

    /**
     * All values are kept as strings; the price setters format their input through
     * formatStringToMoney, and setImage and setDescription turn null into an empty string.
     */
    private String code, name, page, category, image, description, magazine, productID, productCodeId, cycle, oldPrice, price, volume;
    private Brand brand;

    /**
     * Column list read by getProductFromProductCodeId through getColumnIndex; each name here must
     * match a name the reader asks for, or getColumnIndex returns -1.
     */
    public static final String strFieldsResumido =
            "SELECT "
                    + "id_campaign, "
                    + "cycle, "
                    + "year, "
                    + "id_campaign_state, "
                    + "magazine, "
                    + "page_number, "
                    + "id_supplier, "
                    + "fantasy_name, "
                    + "id_product, "
                    + "name, "
                    + "unit, "
                    + "code, "
                    + "id_productCode, "
                    + "line, "
                    + "subline, "
                    + "description, "
                    + "image, "
                    + "purchase_price, "
                    + "selling_price ";
    /**
     * Used with a WHERE clause on id_productCode, so at most the first matching row of
     * tbl_productsearch is turned into a Product.
     */
    public static final String strSqlTemp = strFieldsResumido +
            "from tbl_productsearch ";

    /**
     * The image column joins server address, supplier id, a slash and the file name; with SQL || a
     * null part (no image row) makes the whole value null, which setImage stores as an empty
     * string.
     */
    public static final String strFields =
            "SELECT " +
            "camp.id_campaign, " +
            "camp.cycle, " +
            "camp.year, " +
            "cState.id_campaign_state, " +
            "mag.name AS magazine, " +
            "mPage.page_number, " +
            "s.id_supplier, " +
            "s.fantasy_name, " +
            "p.id_product, " +
            "p.name, " +
            "(p.amount || ' ' ||  p.unit) as unit, " +
            "pCode.code, " +
            "pCode.id_productCode, " +
            "pLine.line, " +
            "pLine.subline, " +
            "pDesc.description, " +
            "(sImg.address || s.id_supplier || '/' || pImg.name) as image, " +
            "pPrice.purchase_price, " +
            "pPrice.selling_price ";

    public static final String strTables =
            "FROM Tbl_campaign AS camp " +

                "INNER JOIN Tbl_campaign_state AS cState " +
                    "ON cState.id_campaign = camp.id_campaign " +
                "INNER JOIN tbl_magazine AS mag " +
                    "ON (mag.id_campaign_state = cState.id_campaign_state) " +
                "INNER JOIN tbl_magazinePage AS mPage " +
                    "ON (mPage.id_magazine = mag.id_magazine  AND mPage.id_product = p.id_product) " +
                "INNER JOIN Tbl_supplier AS s " +
                    "ON camp.id_supplier = s.id_supplier " +
                "INNER JOIN tbl_product AS p " +
                    "ON camp.id_supplier = p.id_supplier " +
                "INNER JOIN Tbl_productCode AS pCode " +
                    "ON pCode.id_product = p.id_product " +
                "LEFT JOIN tbl_pdtLine AS pLine " +
                    "ON p.id_pdtLine = pLine.id_pdtLine " +
                "LEFT JOIN Tbl_pdtDescription AS pDesc " +
                    "ON pDesc.id_product = p.id_product " +
                "LEFT JOIN Tbl_productImg AS pImg " +
                    "ON pImg.id_product = p.id_product " +
                "LEFT JOIN tbl_serverImg AS sImg " +
                    "ON sImg.id_serverImg = pImg.id_serverImg " +
                "INNER JOIN Tbl_productPrice AS pPrice " +
                    "ON (pPrice.id_campaign_state = cState.id_campaign_state AND pPrice.id_productCode = pCode.id_productCode) ";

    public static final String strConditions = "group by p.id_product order by camp.id_campaign desc ";

    /**
     * 0 means the query has no LIMIT and returns every match; a value n of 1 or more selects the
     * n-th block of 50 rows.
     */
    static int pageNumber = 0;

    // Pegue o produto de acordo com o seu id_productCode
    public static Product getProductFromProductCodeId(long productCodeId) {
        // Start time for the delay logged once a row is found.
        long timerNow = System.currentTimeMillis();
        Product prod = null;
        // productCodeId is a long, so the concatenation can only insert digits into the SQL.
        String sql = strSqlTemp +
                "WHERE id_productCode = " + productCodeId;

        // The return value is discarded; the connection is then read from the static DAL.dbConn.
        AppCore.dal();
        if (DAL.dbConn != null) {
            AppCore.dal();
            Cursor cursor = DAL.dbConn.rawQuery(sql, null);
            if (cursor != null) {
                try {
                    // Only the first row is read; with no row, or no connection, the method
                    // returns null.
                    if (cursor.moveToFirst()) {
                        Log.d(AppData.TAG_APP_NAME, "getProductFromProductCodeId - delay: " +  (System.currentTimeMillis() - timerNow));
                        prod = new Product();
                        Brand b = new Brand();

                        prod.setName(cursor.getString(cursor.getColumnIndex("name")));
                        // Java string concatenation turns a null line or subline into the text
                        // "null", e.g. line "Face" with no subline gives "Face null".
                        prod.setCategory(cursor.getString(cursor.getColumnIndex("line")) + " " + cursor.getString(cursor.getColumnIndex("subline")));
                        prod.setCode(cursor.getString(cursor.getColumnIndex("code")));
                        prod.setCycle(cursor.getString(cursor.getColumnIndex("cycle")));
                        prod.setMagazine(cursor.getString(cursor.getColumnIndex("magazine")));
                        // The old price shown comes from purchase_price and the current price from
                        // selling_price; both setters format them as money.
                        prod.setOldPrice(cursor.getString(cursor.getColumnIndex("purchase_price")));
                        prod.setPrice(cursor.getString(cursor.getColumnIndex("selling_price")));
                        prod.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                        prod.setImage(cursor.getString(cursor.getColumnIndex("image")));
                        prod.setPage(cursor.getString(cursor.getColumnIndex("page_number")));
                        prod.setVolume(cursor.getString(cursor.getColumnIndex("unit")));

                        b.setName(cursor.getString(cursor.getColumnIndex("fantasy_name")));
                        // The supplier id doubles as the brand code, matching the ids used by the
                        // brand filter.
                        b.setCode(cursor.getString(cursor.getColumnIndex("id_supplier")));

                        prod.setProductID(cursor.getString(cursor.getColumnIndex("id_product"))); // é o id_product apesar do nome estar "ID"
                        prod.setProductCodeId(cursor.getString(cursor.getColumnIndex("id_productCode")));

                        prod.setBrand(b);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return prod;
    }

    public static long getProductCodeIdProductPriceId(long productPriceId) {
        long timerNow = System.currentTimeMillis();
        // Stays 0 when no tbl_productPrice row has the given id.
        long productCodeId = 0;
        Cursor c = AppCore.tableCursor("select id_productCode from tbl_productPrice where id_productPrice=" + productPriceId);
        try {
            if (c.moveToFirst()) {
                Log.d(AppData.TAG_APP_NAME, "getProductCodeIdProductPriceId - delay: " +  (System.currentTimeMillis() - timerNow));
                // Column 0 is id_productCode, the only selected column.
                productCodeId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return productCodeId;
    }

    /**
     * Runs two queries; if the price id is unknown, code id 0 is looked up, which gives null
     * unless a product code row has id 0.
     */
    public static Product getProductFromProductPriceId(long productPriceId) {
        // primeiro descobre o id_productCode a partir do Tbl_ProductPrice
        long productCodeId = getProductCodeIdProductPriceId(productPriceId);
        return getProductFromProductCodeId(productCodeId);
    }

    /**
     * Appends to rows without clearing it, so loading pages 1, 2, 3 in turn grows the list to 150
     * items; callers clear it through clearSelection when the search changes.
     */
    public static void getProducts() {
        Log.i(AppData.TAG_APP_NAME, "getProducts - SQL Page: " + pageNumber);
        String sql = "select * from tbl_productsearch WHERE status = 'True' AND activity_flag = 'True' ";
        // Search text is used only from three characters up; accents are removed, single quotes
        // doubled for the SQL literal, and the trailing * makes the MATCH a prefix search.
        if (textForSearch.length() > 2) {
            sql = sql + "AND search match '"+ UtilCore.deAccent(textForSearch).replace("'", "''") +"*' ";
        }
            // The supplier filter is always applied, using the comma-joined ids from
            // brandsidForFilter.
            sql = sql + "AND id_supplier IN ("+ brandsidForFilterToString() + ") ORDER BY fantasy_name, [year] desc, [cycle] desc, page_number ";

        if(pageNumber == 0) {
            sql = sql + ";";
        } else {
            // Page 1 gives OFFSET 0, page 3 gives LIMIT 50 OFFSET 100.
            sql = sql + "LIMIT 50 OFFSET "+ (pageNumber - 1) * 50 + "; ";
        }

        AppCore.dal();
        if (DAL.dbConn != null) {
            // se a consulta falhar, a tabela de pesquisa é recriada
            Cursor cursor;
            try {
                AppCore.dal();
                cursor = DAL.dbConn.rawQuery(sql, null);
            } catch (Exception e) {
                AppCore.dal().createSearchProductTable();
                AppData.setNextUpdateAsk(0);
                UtilCore.crashlyticsLogException(e);
                return;
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Walks exactly getCount rows, moving the cursor forward once per built Product.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Product p = new Product();
                    Brand b = new Brand();
                    p.setName(cursor.getString(cursor.getColumnIndex("name")));
                    p.setCategory(cursor.getString(cursor.getColumnIndex("line")) + " " + cursor.getString(cursor.getColumnIndex("subline")));
                    p.setCode(cursor.getString(cursor.getColumnIndex("code")));
                    p.setCycle(cursor.getString(cursor.getColumnIndex("cycle")));
                    p.setMagazine(cursor.getString(cursor.getColumnIndex("magazine")));
                    p.setOldPrice(cursor.getString(cursor.getColumnIndex("purchase_price")));
                    p.setPrice(cursor.getString(cursor.getColumnIndex("selling_price")));
                    p.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    p.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    p.setPage(cursor.getString(cursor.getColumnIndex("page_number")));
                    p.setVolume(cursor.getString(cursor.getColumnIndex("unit")));
                    b.setName(cursor.getString(cursor.getColumnIndex("fantasy_name")));
                    b.setCode(cursor.getString(cursor.getColumnIndex("id_supplier")));
                    p.setProductID(cursor.getString(cursor.getColumnIndex("id_product")));  // é o id_product apesar do nome estar "ID"
                    p.setProductCodeId(cursor.getString(cursor.getColumnIndex("id_productCode")));
                    p.setBrand(b);
                    rows.add(p);
                    cursor.moveToNext();
                }
                Log.i(AppData.TAG_APP_NAME, "Rows " + rows.size() + " produtos");
            }
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Shared result list for the search screen; filled by getProducts and emptied only by
     * clearSelection.
     */
    static List<Product> rows = new ArrayList<Product>();

    public static List<Product> listForView() {
        return rows;
    }

    /**
     * Both are reset together so the next getProducts starts from an empty list and without
     * paging.
     */
    public static void clearSelection() {
        rows.clear();
        pageNumber = 0;
    }
    /**
     * Static page for the search query, distinct from the instance setPage(String) that stores a
     * product's magazine page.
     */
    public static void setPage(int parameter) {
        pageNumber = parameter;
    }

    // filtro de marcas
    static List<String> brandsForFilter = new ArrayList<String>();
    /**
     * Supplier ids parallel to brandsForFilter, index for index; these are what the SQL IN clause
     * uses.
     */
    static List<String> brandsidForFilter = new ArrayList<String>();
    /**
     * nobrands and idbrands are a parallel name-to-id lookup filled by getBrands; they are
     * appended on every getBrands call and not cleared, and indexOf finds the first matching name.
     */
    static List<String> nobrands = new ArrayList<String>();
    static List<String> idbrands = new ArrayList<String>();
    /**
     * Names passed in must be fantasy names loaded by getBrands; a name absent from nobrands gives
     * index -1 and idbrands.get throws. The id list is loaded first if it is empty so the lookup
     * lists exist.
     */
    public static void setBrandsForFilter(List<String> brands) {
        if(brandsidForFilter.size()<1){
            getBrands();
        }
        brandsForFilter.clear();
        // The filter becomes exactly the given names, e.g. ["A", "C"] maps to their ids in that
        // same order.
        brandsForFilter.addAll(0, brands);
        brandsidForFilter.clear();
        for (String id : brandsForFilter) {
            brandsidForFilter.add(idbrands.get(nobrands.indexOf(id)));
        }
        clearSelection();
    }

    public static String textForSearch = "";
    /**
     * Only the stored text changes here; the query reads it on the next getProducts.
     */
    public static void setTextForSearch(String words) {
        Product.textForSearch = words;
        clearSelection();
    }

    /**
     * Resets the filter to every supplier, joined with its brand row if any, ordered by fantasy
     * name, so after this call the product search covers all suppliers.
     */
    public static List<String> getBrands() {
        Log.i("PraVenderAPP", "Product getBrands()");
        AppCore.dal();

        // Only logged; the query below runs on DAL.dbConn whatever the result.
        if(DAL.isDALOpen()) {
            Log.i("PraVenderAPP", "Product getBrands() DAL esta aberto ");
        } else {
            Log.i("PraVenderAPP", "Product getBrands() DAL esta fechado ");
        }
        brandsForFilter.clear();
        brandsidForFilter.clear();
        String sql = "SELECT id_brands, s.id_supplier, fantasy_name, selected, b.created_at, b.updated_at FROM tbl_supplier AS s LEFT JOIN tbl_brands AS b ON s.id_supplier = b.id_supplier ORDER BY fantasy_name";
        AppCore.dal();
        Cursor c = DAL.dbConn.rawQuery(sql, null);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int n = 0; n < c.getCount(); n++) {
                    brandsForFilter.add(c.getString(c.getColumnIndex("fantasy_name")));

                    brandsidForFilter.add(c.getString(c.getColumnIndex("id_supplier")));
                    nobrands.add(c.getString(c.getColumnIndex("fantasy_name")));
                    idbrands.add(c.getString(c.getColumnIndex("id_supplier")));

                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return brandsForFilter;
    }

    /**
     * Joins the filter ids with commas, e.g. ["3", "7"] gives "3,7" and an empty list gives an
     * empty string.
     */
    private static String brandsidForFilterToString() {
        String strids = "";
        for (String id : brandsidForFilter) {
            if (strids.length() > 0)
                strids += "," + id;
            else
                strids += id;
        }
        return strids;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        if(image == null) {
            this.image = "";
        } else {
            this.image = image;
        }
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if(description == null) {
            this.description = "";
        } else {
            this.description = description;
        }
    }

    public String getCode() {
        return code;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getProductCodeId() {
        return productCodeId;
    }

    /**
     * Long.parseLong throws NumberFormatException when the stored id is null or not a whole
     * number.
     */
    public long getLongProductCodeId() {
        return Long.parseLong(productCodeId);
    }

    public void setProductCodeId(String productCodeId) {
        this.productCodeId = productCodeId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The raw column text is formatted on the way in, so getPrice returns display text, not a
     * number.
     */
    public void setPrice(String price) {
        this.price = UtilCore.formatStringToMoney(price);
    }

    public String getMagazine() {
        return magazine;
    }

    public void setMagazine(String magazine) {
        this.magazine = magazine;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(String oldPrice) {
        this.oldPrice = UtilCore.formatStringToMoney((oldPrice));
    }

    /**
     * getBrands must run first so the brand-id filter is filled before getProducts builds its IN
     * clause.
     */
    public static void Init() {
        getBrands();
        getProducts();
    }


    /**
     * Compares the number of selected suppliers that reach products through the full catalog joins
     * with the number of selected suppliers in tbl_brands; a difference or any exception counts as
     * an error.
     */
    public static void verificaIntegridadeProdutos() {
        boolean erro = false;
        String sqlP = "SELECT s.fantasy_name FROM Tbl_campaign AS camp INNER JOIN Tbl_campaign_state AS cState ON cState.id_campaign = camp.id_campaign INNER JOIN tbl_magazine AS mag ON (mag.id_campaign_state = cState.id_campaign_state) INNER JOIN tbl_magazinePage AS mPage ON (mPage.id_magazine = mag.id_magazine  AND mPage.id_product = p.id_product) INNER JOIN Tbl_supplier AS s ON camp.id_supplier = s.id_supplier INNER JOIN tbl_product AS p ON camp.id_supplier = p.id_supplier INNER JOIN Tbl_productCode AS pCode ON pCode.id_product = p.id_product LEFT JOIN tbl_pdtLine AS pLine ON p.id_pdtLine = pLine.id_pdtLine LEFT JOIN Tbl_pdtDescription AS pDesc ON pDesc.id_product = p.id_product LEFT JOIN Tbl_productImg AS pImg ON pImg.id_product = p.id_product LEFT JOIN tbl_serverImg AS sImg ON sImg.id_serverImg = pImg.id_serverImg INNER JOIN Tbl_productPrice AS pPrice ON (pPrice.id_campaign_state = cState.id_campaign_state AND pPrice.id_productCode = pCode.id_productCode)  INNER JOIN tbl_brands AS b ON s.id_supplier = b.id_supplier WHERE upper(b.selected)='TRUE' GROUP BY s.id_supplier";
        String sqlB = "SELECT id_brands from tbl_brands WHERE upper(selected)='TRUE' GROUP BY id_supplier";
        try {
            // Both cursors are used only for their counts and are closed after the comparison.
            Cursor cP = AppCore.tableCursor(sqlP), cB = AppCore.tableCursor(sqlB);
            // Both queries group by supplier, so each count is a number of distinct suppliers.
            if (cP.getCount() != cB.getCount())
                erro = true;
            cP.close();
            cB.close();
        } catch (Exception e) {
            erro = true;
            UtilCore.crashlyticsLogException(e);
        }
        if (erro) {
            // Without a WHERE clause every tbl_brands row gets synchro_at set to 1900 and
            // updated_at set to the current server-format date.
            AppCore.dal().DatabaseConnection.execSQL("update tbl_brands set synchro_at = '1900-01-01 00:00:00', updated_at=" + UtilsDates.sqlServerDateTime());
            Log.e(AppData.TAG_APP_NAME, "verificaIntegridadeProdutos() datou para 1900");
        }
    }
}
