/*
 * Loads, for one product, the campaign cycles in which it appears in a magazine, together with its
 * purchase and selling prices. GetCycles runs a single join query and refills the public list with
 * one CyclesModel per matching row, newest year and cycle first; callers then read that list.
 */
package com.pridara.pra_vender.procedures;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Utils.UtilCore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Cycles {

    public List<CyclesModel> list = new ArrayList<>();

    /**
     * A row is produced only when every inner join matches. The campaign must belong to the
     * product's supplier, a magazine of that campaign state must list the product on a page, and a
     * price must exist for that campaign state and one of the product's codes. A product with
     * several codes or pages can therefore yield several rows for one cycle.
     */
    public void GetCycles(String id_product) {
        SQLiteDatabase dbr = AppCore.dal().dbConn;
        Cursor c = dbr.rawQuery("SELECT camp.cycle, camp.year, pPrice.purchase_price, pPrice.selling_price, " +
                    "mag.name, mPage.page_number " +
                    "FROM Tbl_campaign AS camp " +
                    "INNER JOIN Tbl_campaign_state AS cState ON cState.id_campaign = camp.id_campaign " +
                    "INNER JOIN tbl_magazine AS mag ON (mag.id_campaign_state = cState.id_campaign_state) " +
                    "INNER JOIN tbl_product AS p ON camp.id_supplier = p.id_supplier " +
                    "INNER JOIN tbl_magazinePage AS mPage ON (mPage.id_magazine = mag.id_magazine " +
                        " AND mPage.id_product = p.id_product) " +
                    "INNER JOIN Tbl_productCode AS pCode ON pCode.id_product = p.id_product " +
                    "INNER JOIN Tbl_productPrice AS pPrice " +
                        "ON (pPrice.id_campaign_state = cState.id_campaign_state " +
                            "AND pPrice.id_productCode = pCode.id_productCode) " +
                    "WHERE p.id_product = " + id_product + " " +
                    "ORDER BY camp.year DESC, camp.cycle DESC", null);

        try {
            c.moveToFirst();
            list.clear();

            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);

            for (int n = 0; n < c.getCount(); n++) {
                CyclesModel row = new CyclesModel();
                // Columns are read by position, so these indexes must stay in the same order as
                // the SELECT list.
                row.cycle = c.getString(0);
                row.year = c.getString(1);
                // Both prices are kept as text formatted by UtilCore, not as numbers.
                row.purchase = UtilCore.formatStringToMoney(c.getString(2));
                row.selling = UtilCore.formatStringToMoney(c.getString(3));

                row.magazine = c.getString(4);
                row.page_number = c.getString(5);

                list.add(row);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
    }


    /**
     * Holds one result row with every value as a string.
     */
    public class CyclesModel {
        public String cycle;
        public String year;
        public String purchase;
        public String selling;
        public String magazine;
        public String page_number;
    }

}
