/*
 * Holds one stock row of Tbl_inventory, with product, store, quantities, location and last update,
 * and reads and writes it through CRUDBase. Unlike Contacts, the public fields are bound and
 * loaded directly, with no separate record object. addEstoque is the adjust-or-create entry point.
 * It finds the row by product code through getInventoryIdFromProductCodeID, applies the change,
 * then either updates that row or inserts a new one. The fieldsNames order in the constructor, the
 * cursor indexes and the bind positions all follow the same nine columns.
 */
package com.pridara.pra_vender.database.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.dal.CRUDBase;

import java.util.ArrayList;

public class Estoque extends CRUDBase {

    public long id_inventory;
    public long id_store;
    public long id_productCode ;
    public int amount;
    public int reserved;
    public int maximum;
    public int minimum;
    public String location;
    public String updated_at;


    public static void deleteEstoque(long id) {
        try {

            Estoque estoqueRead = new Estoque();
            estoqueRead.Delete(id);
        } catch (Exception e) {
            Log.e("PraVenderAPP", "Estoque deleteContact exception ");
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Writes this object as a new row. A generated id of 0 means failure, and nothing is inserted.
     * The store id and updated_at are always overwritten here, so values set by the caller for
     * them are ignored.
     */
    public void insertEstoque() {
        try {
                id_inventory = AppCore.dal().getNextGUID("Tbl_inventory");
                if (id_inventory == 0 ) {
                    Log.d(AppData.TAG_APP_NAME,"Contacts - insertContact(): Erro gerando guid");
                } else {
                    this.id_store = AppData.getIdStore();
                    this.updated_at = UtilsDates.serverDateToString();
                    Insert();
                }
        } catch (Exception e) {
            Log.e("PraVenderAPP", "Estoque insertEstoque exception ");
            UtilCore.crashlyticsLogException(e);
        }
    }
    public class Tbl_Estoque
    {
        public long id_inventory;
        public long id_store;
        public long id_productCode;
        public int amount;
        public int reserved;
        public int maximum;
        public int minimum;
        public String location;
        public String updated_at;

    }

    public long getId() {
        return id_inventory;
    }

    public void setId(long id) {
        this.id_inventory = id;
    }

    public long getIdStore() {
        return id_store;
    }

    public void setIdStore(long mIdStore) {
        this.id_store = mIdStore;
    }

    public long getIdProductCode() {
        return id_productCode;
    }

    public void setIdProductCode(long mIdProductCode) {
        this.id_productCode = mIdProductCode;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int mAmount) {
        this.amount = mAmount;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int mReserved) {
        this.reserved = mReserved;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int mMaximum) {
        this.maximum = mMaximum;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int mMinimum) {
        this.minimum = mMinimum;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String mLocation) {
        this.location = mLocation;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(String mUpdatedAt) {
        this.updated_at = mUpdatedAt;
    }

    /**
     * The ids start at -1 and the quantities at 0, so a non-positive id marks an object not loaded
     * from or saved to the table. updated_at starts as null and must be set before WriteTable,
     * which insertEstoque does.
     */
    public Estoque(){
        tableName = "Tbl_inventory";
        sqlWhere = "id_inventory = ";
        fieldsNames = new ArrayList<String>();
        fieldsNames.add("id_inventory");
        fieldsNames.add("id_store");
        fieldsNames.add("id_productCode");
        fieldsNames.add("amount");
        fieldsNames.add("reserved");
        fieldsNames.add("maximum");
        fieldsNames.add("minimum");
        fieldsNames.add("location");
        fieldsNames.add("updated_at");

        id_inventory = -1;
        id_store = -1;
        id_productCode = -1;
        amount = 0;
        reserved = 0;
        maximum = 0;
        minimum = 0;
        location = "";
        updated_at = null;

    }

    @Override
    public void CursorToMemory(Object Record) {

        Cursor c = (Cursor) Record;

        this.id_inventory = c.getLong(0);
        this.id_store = c.getLong(1);
        this.id_productCode = c.getLong(2);
        this.amount  = c.getInt(3);
        this.reserved  = c.getInt(4);
        this.maximum  = c.getInt(5);
        this.minimum  = c.getInt(6);
        this.location  = c.getString(7);
        this.updated_at = c.getString(8);
    }

    /**
     * Binds every column as text in fieldsNames order, with the numbers turned into text by
     * concatenation. location and updated_at are bound as they are. The setPathUpdated failure is
     * logged and does not affect the row already written.
     */
    @Override
    protected void WriteTable(String sql) {
        SQLiteStatement stmt;

        stmt = DatabaseConnection.compileStatement(sql);

        stmt.bindString(1, "" + this.id_inventory);
        stmt.bindString(2, ""+this.id_store);
        stmt.bindString(3, ""+this.id_productCode);
        stmt.bindString(4, ""+this.amount);
        stmt.bindString(5, ""+this.reserved);
        stmt.bindString(6, ""+this.maximum);
        stmt.bindString(7, ""+this.minimum);
        stmt.bindString(8, this.location);
        stmt.bindString(9, this.updated_at);

        stmt.execute();
        stmt.clearBindings();
        stmt.close();
        try {
            AppCore.dal().setPathUpdated(tableName,getId(),this.updated_at);
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Works on a separately loaded Estoque, not on this instance, and the parameter hides the
     * field of the same name. A zero change returns false without touching the table. A change
     * that would make the stock negative is rejected: with amount 5, -7 gives -2 and returns
     * false, while -3 gives 2 and updates. When the loaded id is not positive, a new row is
     * inserted for the product, with its amount set to the computed total.
     */
    public boolean addEstoque(int quantidade, long id_productCode) {
        boolean retorno = false;
        if (quantidade != 0) {
            Estoque mEstoque = new Estoque();
            mEstoque.Get(getInventoryIdFromProductCodeID(id_productCode));
            if ((mEstoque.getAmount() + quantidade) >= 0) {
                mEstoque.setAmount(mEstoque.getAmount() + quantidade);
                if (mEstoque.getId() > 0) {
                    mEstoque.Update(mEstoque.getId());
                } else {
                    mEstoque.setIdProductCode(id_productCode);
                    mEstoque.insertEstoque();
                }
                retorno = true;
            }
        }
        return retorno;
    }

    /**
     * Returns 0 when no row matches, which addEstoque treats as having no stock row yet. If
     * several rows share the product code, only the first row's id is used. The cursor is closed
     * in finally even if the read throws.
     */
    public long getInventoryIdFromProductCodeID(long id_productCode) {
        long idInventory = 0;
        String strSql = "select id_inventory from tbl_inventory where id_productCode = '" + id_productCode + "'";
        Cursor c = AppCore.tableCursor(strSql);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                idInventory = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return idInventory;
    }

}
