/*
 * Loads one product's stock from the local database, one item per product code, and keeps running
 * totals of stock on hand, pending receipts, pending deliveries and reservations, with values in
 * hundredths of the selling price. The constructor calls getProductCodes, which reads each code's
 * price and asks getInventoryItem for that code's tbl_inventory row, open orders and open
 * deliveries; each item found is added to items and to the totals, and then updateTotalreserved
 * sums reservations. addAmount, remAmount, setBounds and setLocation change items only in memory
 * and mark them alterado. save writes alterado and novo items back to tbl_inventory.
 */
package com.pridara.pra_vender.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.database.dal.DAL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Inventory {
    /**
     * Sums across every loaded item; it is public, so callers can read it directly as well as
     * through the getters below.
     */
    public product_inventory totalInventory;
    private long id_product;
    /**
     * Items are loaded in ascending product-code order, so this ends up as the highest code that
     * has an inventory row. It stays null when no code has one, and the single-item methods then
     * throw or create a new item.
     */
    private inventoryItem lastItem = null;
    /**
     * Left at the last code read by getProductCodes, even when that code has no inventory row;
     * addAmount(int) uses it when it has to create a new item.
     */
    private long id_productCode;
    private List<inventoryItem> items = new ArrayList<inventoryItem>();
    private SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Every item starts as novo and loaded rows become existente; edits turn existente into
     * alterado, and save turns novo and alterado back into existente.
     */
    enum states {criado,existente,novo,alterado,deletado,removido};
    /**
     * Throws only when the product has no code with a price row. A product that has codes but no
     * inventory rows still builds, with an empty items list and a null lastItem. totalInventory
     * must exist before getProductCodes runs, because that method adds into it.
     */
    public Inventory(long idProduct) throws Exception {
        id_product = idProduct;
        totalInventory = new product_inventory();
        if (!this.getProductCodes()){
            throw new Exception("produto nao existe");
        }
        this.updateTotalreserved();
    }

    /**
     * Returns null when tbl_inventory has no row for the code; otherwise only the first row is
     * read.
     */
    private inventoryItem getInventoryItem(long id_productCode) {
        Cursor crs;
        inventoryItem ii = new inventoryItem();
        String sql = "select id_inventory, amount, maximum, minimum, location from tbl_inventory where id_productCode=" + id_productCode;
        crs = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            if (crs.getCount() < 1) {
                crs.close();
                return null;
            }
            crs.moveToNext();
            long id_inventory = crs.getLong(crs.getColumnIndex("id_inventory"));
            ii.id_inventory = id_inventory;
            ii.id_productCode = id_productCode;
            ii.amount = crs.getInt(crs.getColumnIndex("amount"));
            ii.max = crs.getInt(crs.getColumnIndex("maximum"));
            ii.min = crs.getInt(crs.getColumnIndex("minimum"));
            ii.location = crs.getString(crs.getColumnIndex("location"));
            ii.state = states.existente;
            crs.close();
            // receivable sums every order line for this code that has not been received yet, and
            // id_order keeps the last such order the cursor returned.
            sql = "select amount, id_order from tbl_order_productCode where id_productCode=" + id_productCode + " and receive_date is null";
            crs = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
            while (crs.moveToNext()) {
                ii.id_order = crs.getLong(crs.getColumnIndex("id_order"));
                ii.receivable += crs.getInt(crs.getColumnIndex("amount"));
            }
            crs.close();
            // sold sums the deliveries on this inventory row that have not been delivered yet, so
            // it counts stock that is committed but still present.
            sql = "select amount from tbl_delivery where id_inventory=" + id_inventory + " and delivery_date is null";
            crs = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
            ii.sold=0;
            while (crs.moveToNext()) {
                ii.sold += crs.getInt(crs.getColumnIndex("amount"));
            }
        } finally
        {
            // If a read throws, this closes whichever cursor is current, so the cursor is not left
            // open.
            if (crs != null) { crs.close();}
        }
        return  ii ;
    }

    /**
     * The group by gives one row per code even when a code has several price rows, and
     * selling_price comes from one of them. Codes without an inventory row are skipped. The method
     * returns false only when the query itself finds no code.
     */
    private boolean getProductCodes() {
        long scaledPrice;
        String sql = "select code.id_productCode, selling_price from tbl_productCode code inner join " +
                "tbl_productPrice price on price.id_productCode=code.id_productCode where code.id_product=" + id_product + " group by code.id_productCode order by code.id_productCode";
        inventoryItem ii;
        String priceText;
        Cursor crs;
        crs = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            if (crs.getCount() < 1) {
                crs.close();
                return false;
            }
            while (crs.moveToNext()) {
                id_productCode = crs.getLong(crs.getColumnIndex("id_productCode"));
                priceText = crs.getString(crs.getColumnIndex("selling_price")).replace(",", ".");
                // The price is scaled by 10000 and rounded, then divided by 100, giving
                // hundredths: "12,345" gives 123450 and then 1234, "1.15" gives 11500 and then 115.
                // A comma decimal separator is accepted.
                scaledPrice = Math.round(Double.parseDouble(priceText) * 10000.0);
                ii = getInventoryItem(id_productCode);
                if (ii != null) {
                    lastItem = ii;
                    // price stored in hundredths
                    ii.selling_price = scaledPrice / 100;
                    // Values are count times price in hundredths, so 3 units at 1234 add 3702 to
                    // amount_val.
                    totalInventory.amount += ii.amount;
                    totalInventory.amount_val += ii.amount * ii.selling_price;

                    totalInventory.receivable += ii.receivable;
                    totalInventory.receivable_val += ii.receivable * ii.selling_price;

                    totalInventory.sold += ii.sold;
                    totalInventory.sold_val += ii.sold * ii.selling_price;

                    items.add(ii);
                }
            }
        } finally
        {
            if (crs != null) { crs.close();}
        }
        return true;
    }

    public long getProductId() {
        return id_product;
    }

    /**
     * Refers to lastItem only, not to every code of the product.
     */
    public long getInventoryId() throws Exception {
        if (this.lastItem == null) {
            throw new Exception("Nao ha este produto em estoque");
        }
        return this.lastItem.id_inventory;
    }

    public long getProductCode() throws Exception {
        if (this.lastItem == null) {
            throw new Exception("Nao ha este produto em estoque");
        }
        return this.lastItem.id_productCode;
    }

    public int getAmount() {
        return totalInventory.amount;
    }

    public long getValue(){
        return totalInventory.amount_val;
    }

    public int getSold(){
        return  totalInventory.sold ;
    }

    public int getReserved() {
        return totalInventory.reserved;
    }

    public long getSoldValue(){
        return totalInventory.sold_val;
    }

    /**
     * Not clamped at zero: 10 in stock with 4 reserved gives 6, and 2 in stock with 5 reserved
     * gives -3.
     */
    public  long getAvailable()
    {
        return totalInventory.amount - totalInventory.reserved;
    }

    /**
     * Adds onto the current reserved total when rows exist and sets it to 0 when none exist, so a
     * second call counts the same rows again.
     */
    public void updateTotalreserved() {
        Cursor crs;
        String sql = "select deli.amount, deli.source, deli.delivery_date from tbl_productCode code inner join tbl_productPrice price on price.id_productCode=code.id_productCode inner join tbl_sell_productPrice spprice on spprice.id_productPrice=price.id_productPrice " +
                "inner join tbl_delivery deli on deli.id_sell_productPrice=spprice.id_sell_productPrice where code.id_product=" + id_product;
        crs = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            if (crs.getCount() < 1) {
                crs.close();
                totalInventory.reserved = 0;
                return;
            }
            while (crs.moveToNext()) {
                int amountDelivery = crs.getInt(crs.getColumnIndex("amount"));
                int sourceDelivey = crs.getInt(crs.getColumnIndex("source"));
                String dateDelivery = crs.getString(crs.getColumnIndex("delivery_date"));
                // Counts only deliveries that have no delivery date yet and have source 0.
                if (dateDelivery == null && sourceDelivey == 0) {
                    totalInventory.reserved += amountDelivery;
                }
            }
        } finally
        {
            if (crs != null) { crs.close();}
        }
    }

    public int getReceivable(){
        return totalInventory.receivable;
    }

    public long getReceivableValue(){
        return totalInventory.receivable_val;
    }

    /**
     * Changes the item with the given code and the totals, and returns the product's total amount,
     * not the item's. A negative amount is accepted and lowers stock. Throws when no loaded item
     * has that code.
     */
    public int addAmount(int amount, long id_productCode) throws Exception {
        for (inventoryItem iitem : this.items) {
            if (iitem.id_productCode == id_productCode) {
                iitem.amount += amount;
                if (iitem.state == states.existente) {
                    iitem.state = states.alterado;
                }
                totalInventory.amount += amount;
                totalInventory.amount_val += amount * iitem.selling_price;
                if (totalInventory.state == states.existente) {
                    totalInventory.state = states.alterado;
                }
                return totalInventory.amount;
            }
        }
        throw new Exception("nao ha estoque para este codigo");
    }

    /**
     * Works on lastItem. When nothing was loaded, it creates a novo item with a fresh id for the
     * current id_productCode and a price of 0, so amount_val does not change. Returns -1 if no id
     * can be generated. Unlike the other overload, it returns the item's own amount.
     */
    public int addAmount(int amount) {
        if (this.lastItem == null) {
            lastItem = new inventoryItem();
            lastItem.id_inventory = AppCore.dal().getNextGUID("tbl_inventory");
            if (lastItem.id_inventory == 0) {
                Log.d(AppData.TAG_APP_NAME, "Inventory - addAmount(): Erro gerando guid");
                return -1;
            }
            // The new item is not added to items; save reaches it through lastItem.
            lastItem.id_productCode = this.id_productCode;
        }
        this.lastItem.amount += amount;
        totalInventory.amount += amount;
        totalInventory.amount_val += amount * lastItem.selling_price;
        if (totalInventory.state == states.existente){
            totalInventory.state = states.alterado;
        }
        if (this.lastItem.state == states.existente) {
            this.lastItem.state = states.alterado;
        }
        return this.lastItem.amount;
    }

    /**
     * Rejects zero or negative amounts and any amount larger than that one item's stock, and
     * leaves everything unchanged when it throws.
     */
    public int remAmount(int amount, long id_productCode) throws Exception {
        if (amount <= 0) {
            throw new Exception("quantidade a remover negativa ou nula");
        }
        for (inventoryItem iitem : this.items) {
            if (iitem.id_productCode == id_productCode) {
                if (iitem.amount < amount) {
                    throw new Exception("Nao ha estoque suficiente para atender");
                }
                iitem.amount -= amount;
                this.totalInventory.amount -= amount;
                this.totalInventory.amount_val -= amount * iitem.selling_price;
                if (iitem.state == states.existente) {
                    iitem.state=states.alterado;
                }
                if (this.totalInventory.state == states.existente) {
                    this.totalInventory.state = states.alterado;
                }
                return this.totalInventory.amount;
            }
        }
        throw new Exception("Nao ha estoque para este codigo");
    }

    /**
     * Takes stock from the items in list order, which is ascending product code. For example, with
     * items holding 3 and 5, removing 6 empties the first (falta becomes 3) and leaves 2 in the
     * second. The total is checked first, so the loop is expected to cover the whole amount.
     */
    public int remAmount(int amount) throws Exception {
        int falta;
        if (this.totalInventory.amount < amount) {
            throw new Exception("Nao ha estoque suficiente para atender");
        }
        falta = amount;
        for (inventoryItem iitem : this.items) {
            if (iitem.amount >= falta) {
                iitem.amount -= falta;
                // Value is reduced item by item at each item's own price, because the codes can
                // have different prices.
                this.totalInventory.amount_val -= falta * iitem.selling_price;
                falta = 0;
            } else {
                falta -= iitem.amount;
                this.totalInventory.amount_val -= iitem.amount * iitem.selling_price;
                iitem.amount = 0;
            }
            if (iitem.state == states.existente) {
                iitem.state=states.alterado;
            }
            if (falta == 0) break;
        }
        this.totalInventory.amount -= amount;
        if (this.totalInventory.state == states.existente) {
            this.totalInventory.state = states.alterado;
        }
        return this.totalInventory.amount;
    }

    /**
     * Applies to lastItem only. Rules: both bounds must be zero or more, and max must be at least
     * min, so (5, 5) is accepted and (3, 5) throws.
     */
    public void setBounds(int max, int min) throws Exception {
        if (this.lastItem == null) {
            throw new Exception("Nao ha este produto em estoque");
        } else if (max < 0 || min < 0) {
            throw new Exception("Limites não podem ser negativos");
        } else if (max < min) {
            throw new Exception("limite maximo nao pode ser menor que o minimo");
        } else {
            this.lastItem.max = max;
            this.lastItem.min = min;
            if (this.lastItem.state == states.existente) {
                this.lastItem.state=states.alterado;
            }
        }
    }

    /**
     * Applies to lastItem only. An empty string is accepted; only null is refused.
     */
    public void setLocation(String location) throws Exception {
        if (this.lastItem == null) {
            throw new Exception("Nao ha este produto em estoque");
        } else if(location==null) {
                throw new Exception("Location nao pode ser nulo");
        } else {
            this.lastItem.location = location;
            if (this.lastItem.state == states.existente) {
                this.lastItem.state=states.alterado;
            }
        }
    }

    /**
     * Returns the live object, so later add and remove calls show up in it.
     */
    public product_inventory getTotalInventory() {
        return this.totalInventory;
    }


    /**
     * Persists every item in alterado or novo, the loaded ones and a lastItem that addAmount(int)
     * created. Other states write nothing and still return true. lastItem must not be null here.
     * "reserved" is always written as 0.
     */
    public boolean save() {
        long ret;
        String where;
        String dtupdt = UtilsDates.serverDateToString();
        // The loaded items, and lastItem when addAmount(int) created it.
        List<inventoryItem> toSave = new ArrayList<inventoryItem>(items);
        // contains compares references, because inventoryItem does not override equals; lastItem
        // is added only when it is an item that addAmount(int) created outside the list.
        if (!toSave.contains(lastItem)) toSave.add(lastItem);
        for (inventoryItem item : toSave) {
            ContentValues cv = new ContentValues(10);
            cv.put("id_store", AppData.getIdStore());
            cv.put("id_productCode", item.id_productCode);
            cv.put("amount", item.amount);
            cv.put("reserved", 0);
            cv.put("maximum", item.max);
            cv.put("minimum", item.min);
            cv.put("location", item.location);
            cv.put("updated_at", dtupdt);
            switch(item.state){
                case alterado:
                    where = "id_inventory=" + item.id_inventory;
                    AppCore.dal();
                    ret = DAL.dbConn.update("tbl_inventory", cv, where, null);
                    // Returns false at the first failed write. Items before it have already been
                    // written and reset to existente, and items after it are left untouched.
                    if (ret < 0) return false;
                    try {
                        // save declares no checked exception, so a failure to record the update is
                        // rethrown unchecked.
                        AppCore.dal().setPathUpdated("tbl_inventory", item.id_inventory, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    // Resetting the state keeps a second save from writing the same item again.
                    item.state = states.existente;
                    break;
                case novo:
                    // An insert needs the key given explicitly; it is the id generated in
                    // addAmount(int).
                    cv.put("id_inventory", item.id_inventory);
                    AppCore.dal();
                    ret = DAL.dbConn.insert("tbl_inventory",null,cv);
                    if (ret < 0) return false;
                    try {
                        AppCore.dal().setPathUpdated("tbl_inventory", item.id_inventory, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    item.state = states.existente;
                    break;
            }
        }
        return true;
    }



    /**
     * One tbl_inventory row, plus the pending order and delivery counts read for its code.
     * selling_price is in hundredths.
     */
    public class inventoryItem {
        public states state = states.novo;
        public long id_inventory, id_productCode, id_order;
        public int amount, receivable, sold, max, min;
        public long selling_price;
        public String location;

        public inventoryItem() {
            this.id_inventory = 0;
            this.id_productCode = 0;
            this.id_order = 0;
            this.amount = 0;
            this.sold = 0;
            this.receivable = 0;
            this.max = 0;
            this.min = 0;
            this.location = "";
        }
    }
    /**
     * Totals for the whole product, filled by getProductCodes and updateTotalreserved and then
     * kept in step by the add and remove methods.
     */
    public class product_inventory {
        states state = states.novo;
        int amount, sold, receivable, reserved, max, min;
        long amount_val, sold_val, receivable_val;
        public product_inventory(){
            this.amount = 0;
            this.amount_val=0;
            this.sold = 0;
            this.sold_val = 0;
            this.receivable = 0;
            this.receivable_val=0;
            this.reserved = 0;
            this.max = 0;
            this.min = 0;
        }
    }
}
