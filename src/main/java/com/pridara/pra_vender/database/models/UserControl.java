/*
 * Reads and writes string settings in tbl_userControl, one row per functionName. getValue(String)
 * looks a key up and caches the result in the value field; setValue uses that lookup to choose
 * between UPDATE and INSERT, then leaves the field holding the written value, or null on failure.
 */
package com.pridara.pra_vender.database.models;

import android.database.Cursor;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;

public class UserControl {

    String id_userControl = null;
    String functionName = null;
    String value = null;

    public String getValue() {
        return value;
    }

    /**
     * Returns null when no row has this functionName; the field is cleared first so a stale value
     * never survives a miss.
     */
    public String getValue(String functionName) {
        value = null;
        Cursor c = AppCore.tableCursor("select value from tbl_userControl where functionName = '" + escapeSql(functionName) + "'");
        try {
            if (c.moveToFirst()) {
                value = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return value;
    }

    /**
     * A null value is ignored: nothing is written and the field keeps its old value.
     */
    public void setValue(String functionName, String value) {
        if (value == null) {
            return;
        }

        this.value = value;

        try {
            String commandSQL;

            // The lookup decides between update and insert; it also overwrites this.value, so the
            // field is set again after the write.
            if (getValue(functionName) != null) {   // update value
                commandSQL = String.format("UPDATE tbl_userControl SET value = '%s', updated_at = %s WHERE functionName = '%s'", escapeSql(value), UtilsDates.sqlServerDateTime(), escapeSql(functionName));
            } else {    // insert new functionName
                // Positional insert: new id from getNextGUID, functionName, value, timestamp; the
                // order must match the table's column order.
                commandSQL = String.format("INSERT INTO tbl_userControl VALUES('%s', '%s', '%s', %s)", Long.toString(AppCore.dal().getNextGUID("tbl_userControl")), escapeSql(functionName), escapeSql(value), UtilsDates.sqlServerDateTime());
            }

            AppCore.database().execSQL(commandSQL);
            this.value = value;
        } catch (Exception e) {
            // On a failed write the field is set to null so getValue() does not report a value
            // that was not saved.
            UtilCore.crashlyticsLogException(e);
            this.value = null;
        }
    }

    // duplica aspas simples para uso dentro de literais SQL
    private static String escapeSql(String text) {
        return text == null ? null : text.replace("'", "''");
    }
}
