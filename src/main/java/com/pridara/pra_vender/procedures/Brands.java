/*
 * Keeps the brand-selection state of suppliers in the local SQLite database, plus a list of brand
 * lead links. Get and GetLeads both clear and refill the one public list, and Save writes whatever
 * that list holds back into tbl_brands, so the order of calls decides what gets saved. Fetch,
 * StringList and isSelected each begin with Get, and isSelected also saves before it searches. A
 * stored flag named brandsInit, read and written through the data layer, decides whether Fetch
 * writes anything. Each row is a tbl_brands inner object, which can also load itself by supplier
 * id and map its name to a drawable.
 */
package com.pridara.pra_vender.procedures;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Brands {

    /**
     * Set to true by the first Init call and never reset.
     */
    Boolean hasInitiated = false;

    public List<tbl_brands> list = new ArrayList<>();
    /**
     * Row count from the last Get; GetLeads does not update it, so it can differ from list.size()
     * afterward.
     */
    public int count = 0;

    public tbl_brands tblBrands = new tbl_brands();

    /**
     * Lists every supplier, left-joined to its tbl_brands rows and sorted by name, and returns the
     * row count. A supplier with no brand row still appears, with null brand columns, and Save
     * later treats its id_brands of 0 as a new row. DISTINCT removes only rows that are identical
     * in all seven columns.
     */
    public int Get() {
        SQLiteDatabase dbr = AppCore.dal().dbConn;
        Cursor c = dbr.rawQuery("SELECT DISTINCT id_brands, s.id_supplier, fantasy_name, selected, synchro_at, " +
                "b.created_at, b.updated_at FROM tbl_supplier AS s LEFT JOIN tbl_brands AS b ON s.id_supplier = b.id_supplier " +
                "ORDER BY fantasy_name", null);
        try {
            c.moveToFirst();

            list.clear();

            // The loop is bounded by getCount, so an empty result adds nothing and returns 0.
            for (int n = 0; n < c.getCount(); n++) {
                tbl_brands row = new tbl_brands();

                row.id_brands = c.getLong(c.getColumnIndex("id_brands"));
                row.id_supplier = c.getLong(c.getColumnIndex("id_supplier"));
                row.fantasy_name = c.getString(c.getColumnIndex("fantasy_name"));
                // Save stores this as the text True or False. parseBoolean ignores case, so True
                // reads as true, and anything else, including null, reads as false.
                row.selected = Boolean.parseBoolean(c.getString(c.getColumnIndex("selected")));
                row.synchro_at = c.getString(c.getColumnIndex("synchro_at"));
                // This query has no link data, so both url fields are set to empty strings rather
                // than left null.
                row.url = "";
                row.urlImage = "";

                row.created_at = c.getString(c.getColumnIndex("created_at"));
                row.updated_at = c.getString(c.getColumnIndex("updated_at"));

                list.add(row);
                c.moveToNext();
            }

            count = c.getCount();

        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            if (c != null)
                c.close();
        }

        return count;
    }

    /**
     * Writes each list row with INSERT OR REPLACE, compiling a fresh statement for every row. A
     * row with id_brands 0 gets a new id from getNextGUID. If that returns 0, the method stops at
     * once: earlier rows stay written and later ones are not saved. Any other exception is
     * printed, and the loop goes on to the next row.
     */
    public void Save() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = "INSERT OR REPLACE INTO tbl_brands (id_brands, id_supplier, selected, synchro_at, created_at, updated_at) VALUES(?,?,?,?,?,?)";
        for (int n = 0; n < list.size(); n++) {
            try {
                SQLiteDatabase dbr = AppCore.dal().dbConn;
                SQLiteStatement stmt = dbr.compileStatement(sql);

                if (list.get(n).id_brands == 0) {
                    long guid = AppCore.dal().getNextGUID("tbl_brands");
                    if (guid == 0) {
                        Log.d(AppData.TAG_APP_NAME, "Brands - save(): Erro gerando guid");
                        return;
                    } else stmt.bindString(1, "" + guid);

                } else stmt.bindString(1, "" + list.get(n).id_brands);

                stmt.bindString(2, "" + list.get(n).id_supplier);
                // Written as True/False so that Get's parseBoolean reads it back correctly.
                stmt.bindString(3, list.get(n).selected ? "True" : "False");
                // A missing sync time is stored as a fixed early timestamp rather than null.
                stmt.bindString(4, (list.get(n).synchro_at == null) ? "1900-01-01 00:00:00" : list.get(n).synchro_at.toString());
                // An existing creation time is kept; only a row without one gets the current time.
                stmt.bindString(5, (list.get(n).created_at == null) ? (sdf.format(Calendar.getInstance().getTime())) : list.get(n).created_at);
                // updated_at is always the current time, so each Save touches the timestamp of
                // every row it writes.
                stmt.bindString(6, sdf.format(Calendar.getInstance().getTime()));

                stmt.execute();
                stmt.clearBindings();
                stmt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the first call changes anything: it flips hasInitiated to true.
     */
    public void Init() {
        if (!hasInitiated) {
            hasInitiated = true;
        }
    }

    /**
     * Reloads the list, then decides whether to write it back. Save runs only when brandsInit
     * reads true after the reset above; otherwise Init runs. The flag is set to true at the end
     * either way. For example, a first call with the flag unset only initializes, while a later
     * call with at least one brand selected saves.
     */
    public void Fetch() {
        Get();

        Boolean hasTrue = false;
        for (int n = 0; n < list.size(); n++) {
            if (list.get(n).selected) {
                hasTrue = true;
                break;
            }
        }

        if (!hasTrue)
            AppCore.dal().SetDBInfo("brandsInit", "false"); // forces initialization if no brand is selected

        String ans = AppCore.dal().GetDBInfo("brandsInit");

        if (ans != null && ans.equals("true"))
            Save();
        else
            this.Init();

        AppCore.dal().SetDBInfo("brandsInit", "true");
    }

    /**
     * Builds the selected brand names, each in double quotes and separated by commas, after a
     * leading space. With selected names A and B, the loop builds a space then "A","B", and
     * cutting the last character drops the trailing comma. With none selected, only the space
     * remains and the cut returns an empty string.
     */
    public String StringList() {
        Get();

        String strOut = " ";
        for (tbl_brands s : list) {
            // After Get, selected is never null because parseBoolean always returns a primitive,
            // so unboxing here cannot fail.
            if (s.getSelected())
                strOut = strOut + "\"" + s.getFantasy_name() + "\",";
        }
        return strOut.substring(0, strOut.length() - 1);
    }

    /**
     * Reloads and then saves the list before searching, so each call also rewrites every supplier
     * row in tbl_brands. The match is a substring test: an argument "ar" returns true for any
     * selected brand whose name contains "ar".
     */
    public Boolean isSelected(String brand) {
        Get();
        Save();
        for (tbl_brands s : list) {
            if (s.getFantasy_name().contains(brand) && s.getSelected())
                return true;
        }
        return false;
    }

    /**
     * Replaces the list with active brands_lead rows from tbl_link whose version is at most the
     * app version, ordered by message. Here id_brands carries the link id, not a brand id.
     * fantasy_name falls back from the supplier name to the link text and then to an empty string.
     * Every lead is marked selected and given the fixed early sync timestamp, and count is left
     * unchanged.
     */
    public List<tbl_brands> GetLeads() { // TODO: achar um modo mais justo de pegar versão do app
        SQLiteDatabase dbr = AppCore.dal().dbConn;
        Cursor c = dbr.rawQuery("SELECT ifnull(l.id_link,0) as id_link, " +
                "ifnull(s.id_supplier, 0) as id_supplier, " +
                "ifnull(s.fantasy_name, ifnull(l.link_text,'')) as fantasy_name, " +
                "ifnull(l.address,'') as address, l.created_at, l.updated_at, " +
                "ifnull(l.image,'') as image " +
                "FROM tbl_link AS l " +
                "left JOIN tbl_supplier AS s " +
                " ON s.id_supplier = l.external_key " +
                "where l.name = 'brands_lead' AND l.active = 'True' and version <= " + AppData.getAppVersion() + " " +
                "ORDER BY l.message", null);
        try {
            c.moveToFirst();
            list.clear();

            for (int n = 0; n < c.getCount(); n++) {
                tbl_brands row = new tbl_brands();

                row.id_brands = c.getLong(c.getColumnIndex("id_link"));
                row.id_supplier = c.getLong(c.getColumnIndex("id_supplier"));
                row.fantasy_name = c.getString(c.getColumnIndex("fantasy_name"));
                row.selected = true;
                row.url = c.getString(c.getColumnIndex("address"));
                row.urlImage = c.getString(c.getColumnIndex("image"));
                row.synchro_at = "1900-01-01 00:00:00";
                row.created_at = c.getString(c.getColumnIndex("created_at"));
                row.updated_at = c.getString(c.getColumnIndex("updated_at"));

                list.add(row);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return list;
    }

    /**
     * One row of brand data. It is a non-static inner class, so each instance needs an enclosing
     * Brands object, and the outer class's queries fill its private fields directly.
     */
    public class tbl_brands {

        private long id_brands;
        private long id_supplier;
        private String fantasy_name;
        private Boolean selected;
        private String synchro_at;
        private String url;
        private String urlImage;
        private String created_at;
        private String updated_at;

        /**
         * Despite its setter name, this loads the object from the database for the given supplier
         * id, reading only the first row the query returns. url is cleared, while urlImage,
         * created_at and updated_at keep their earlier values.
         */
        public void setIdSupplier(long id_supplier) {
            SQLiteDatabase dbr = AppCore.dal().dbConn;
            Cursor c = dbr.rawQuery("SELECT DISTINCT id_brands, s.id_supplier, fantasy_name, selected, b.synchro_at, " +
                    "b.created_at, b.updated_at FROM tbl_supplier AS s LEFT JOIN tbl_brands AS b ON s.id_supplier = b.id_supplier " +
                    "WHERE s.id_supplier=" + id_supplier, null);

            try {
                c.moveToFirst();

                this.id_brands = c.getLong(c.getColumnIndex("id_brands"));
                this.id_supplier = c.getLong(c.getColumnIndex("id_supplier"));
                this.fantasy_name = c.getString(c.getColumnIndex("fantasy_name"));
                this.selected = Boolean.parseBoolean(c.getString(c.getColumnIndex("selected")));
                this.synchro_at = c.getString(c.getColumnIndex("synchro_at"));
                this.url = "";
            } finally {
                if (c != null)
                    c.close();
            }

        }


        public long getId_brands() {
            return id_brands;
        }

        public void setId_brands(long id_brands) {
            this.id_brands = id_brands;
        }


        public long getId_supplier() {
            return id_supplier;
        }

        public String getFantasy_name() {
            return fantasy_name;
        }

        /**
         * Returns a short two-letter form for one specific brand name, and the name unchanged
         * otherwise.
         */
        public String getFantasy_nameMKSpecial() {
            return fantasy_name.equals("Mary Kay") ? "MK" : fantasy_name;
        }

        public void setFantasy_name(String fantasy_name) {
            this.fantasy_name = fantasy_name;
        }


        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }


        public String getSynchro_at() {
            return synchro_at;
        }

        public void setSynchro_at(String synchro_at) {
            this.synchro_at = synchro_at;
        }


        public String getCreated_at() {
            return created_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }


        public String getUpdated_at() {
            return updated_at;
        }

        public void setUpdated_at(String updated_at) {
            this.updated_at = updated_at;
        }


        public String getURL() {
            return url;
        }

        public String getUrlImage() {
            return urlImage;
        }


        /**
         * Maps the brand name to a bundled drawable by exact, case-sensitive match against several
         * accepted spellings per brand, including accented and unaccented forms. The name must not
         * be null, because a switch on a null String throws NullPointerException.
         */
        public int getImageResourceId() {
            int resourceId = 0;

            switch (this.getFantasy_name()) {
                case "Natura":
                    resourceId = R.drawable.natura;
                    break;
                case "O Botic\u00e1rio":
                case "O Boticario":
                case "Boticario":
                case "Botic\u00e1rio":
                    resourceId = R.drawable.boticario;
                    break;
                case "Avon":
                    resourceId = R.drawable.avon;
                    break;
                case "Demillus":
                    resourceId = R.drawable.demillus;
                    break;
                case "MaryKay":
                case "Mary Kay":
                case "MK":
                    resourceId = R.drawable.marykay;
                    break;
                case "Tupperware":
                    resourceId = R.drawable.tupperware;
                    break;
                case "Herbalife":
                    resourceId = R.drawable.herbalife;
                    break;
                case "Eudora":
                    resourceId = R.drawable.eudora;
                    break;
                case "Jafra":
                    resourceId = R.drawable.jafra;
                    break;
                case "Jequiti":
                    resourceId = R.drawable.jequiti;
                    break;
                case "UP":
                case "UP!":
                case "Up!":
                case "Up":
                    resourceId = R.drawable.up;
                    break;
                case "A SOS":
                case "a sos":
                case "A S\u00d3S":
                case "a s\u00f3s":
                case "A S\u00f3s":
                case "A Sos":
                    resourceId = R.drawable.asos;
                    break;
                case "Ocean Drop":
                    resourceId = R.drawable.oceandrop;
                    break;
                default:
                    // Any name not listed above gets the generic default drawable.
                    resourceId = R.drawable.outros;
                    break;
            }

            return resourceId;
        }
    }
}
