/*
 * Maps rows of tbl_contacts to Contacts objects and back, on top of the CRUDBase insert, update,
 * get and delete calls. Each object carries its values twice: in its own private fields, used by
 * callers through getters and setters, and in the inner Record, which WriteTable binds. The static
 * helpers copy between the two before writing and after reading. The column order in fieldsNames,
 * the cursor indexes in CursorToMemory and the bind positions in WriteTable all follow the same
 * nine-column sequence. Every static helper catches and logs its own exceptions instead of passing
 * them on.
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
import com.pridara.pra_vender.database.dal.DAL;

import java.util.ArrayList;

public class Contacts extends CRUDBase
{
    private long id;
    private long idContact;
    private String lookupKey;
    private String phone;
    private String email;
    private String address;
    private String created_at;
    private String updated_at;
    private String name;
    public Tbl_Contacts Record = new Tbl_Contacts();

    /**
     * A fresh Contacts only supplies the table name and the id filter for Delete. Failures are
     * logged and swallowed, so the caller cannot tell whether a row was removed.
     */
    public static void deleteContact(long id) {
        try {

            Contacts contactsRead = new Contacts();
            contactsRead.Delete(id);
        } catch (Exception e) {
            Log.e(AppData.TAG_APP_NAME, "Contacts deleteContact exception ");
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Record must be filled before Update, because WriteTable binds from Record and not from the
     * private fields. created_at is copied unchanged, while updated_at is always reset to the
     * current server date, whatever the object held.
     */
    public static void updateContact(Contacts memoryContact) {
        try {

            memoryContact.Record.id = memoryContact.getId();
            memoryContact.Record.idContact = memoryContact.getIdContact();
            memoryContact.Record.lookupKey = memoryContact.getLookupKey();
            memoryContact.Record.phone = memoryContact.getPhone();
            memoryContact.Record.email = memoryContact.getEmail();
            memoryContact.Record.address = memoryContact.getAddress();
            memoryContact.Record.created_at = memoryContact.getCreated_at();
            memoryContact.Record.updated_at = UtilsDates.serverDateToString();
            memoryContact.Record.name = memoryContact.getName();
            memoryContact.Update(memoryContact.getId());
        } catch (Exception e) {
            Log.e(AppData.TAG_APP_NAME, "Contacts updateContact exception ");
            e.printStackTrace();
        }
    }

    /**
     * getNextGUID returning 0 is treated as failure: nothing is written and only a debug line is
     * logged. On success the new id goes into Record only, so getId() on the caller's object keeps
     * its old value. Both timestamps are set to the same current server date.
     */
    public static void insertContact(Contacts memoryContact) {
        try {
            memoryContact.Record.id = AppCore.dal().getNextGUID("tbl_contacts");
            if (memoryContact.Record.id == 0 ) {
                Log.d(AppData.TAG_APP_NAME,"Contacts - insertContact(): Erro gerando guid");
            } else {
                memoryContact.Record.idContact = memoryContact.getIdContact();
                memoryContact.Record.lookupKey = memoryContact.getLookupKey();
                memoryContact.Record.phone = memoryContact.getPhone();
                memoryContact.Record.email = memoryContact.getEmail();
                memoryContact.Record.address = memoryContact.getAddress();
                memoryContact.Record.created_at = UtilsDates.serverDateToString();
                memoryContact.Record.updated_at = UtilsDates.serverDateToString();
                memoryContact.Record.name = memoryContact.getName();
                memoryContact.Insert();
            }
        } catch (Exception e) {
            Log.e(AppData.TAG_APP_NAME, "Contacts insertContact exception ");
            e.printStackTrace();
        }
    }

    /**
     * Copies Record into the private fields after Get(id) so the getters see the stored row. If
     * anything throws, the exception is logged and the object is still returned, keeping whatever
     * values it had up to that point.
     */
    public static Contacts getContact(long id) {

        Contacts contactsRead = new Contacts();
        try {
            contactsRead.Get(id);

            contactsRead.setName(contactsRead.Record.name);
            contactsRead.setId(contactsRead.Record.id);
            contactsRead.setIdContact(contactsRead.Record.idContact);
            contactsRead.setLookupKey(contactsRead.Record.lookupKey);
            contactsRead.setPhone(contactsRead.Record.phone);
            contactsRead.setEmail(contactsRead.Record.email);
            contactsRead.setAddress(contactsRead.Record.address);
            contactsRead.setCreated_at(contactsRead.Record.created_at);
            contactsRead.setUpdated_at(contactsRead.Record.updated_at);
        } catch (Exception e) {
            Log.e(AppData.TAG_APP_NAME, "Contacts insertContact exception ");
            e.printStackTrace();
        }
        return contactsRead;

    }


    /**
     * The open or closed check on the DAL only writes a log line and does not change the flow.
     */
    public static ArrayList<Contacts> getListContact() {

        ArrayList<Contacts> contactsDB = new ArrayList<Contacts>();
        try {
            Log.i(AppData.TAG_APP_NAME,"Contacts getContacts()");
            if(AppCore.dal().isDALOpen()){
                Log.i(AppData.TAG_APP_NAME," Contacts getContacts() DAL esta aberto ");
            } else {
                Log.i(AppData.TAG_APP_NAME," Contacts getContacts() DAL esta fechado ");
            }

            String strSql;
            strSql = "SELECT * FROM tbl_contacts  ORDER BY name; ";

            // Columns are read by name below, so the SELECT * order does not matter here, unlike
            // in CursorToMemory.
            Cursor cursor = AppCore.dal().dbConn.rawQuery(strSql, null);

            Boolean hasNotDefinedClient = false;
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The cursor advances exactly once per pass in both branches, so the loop
                    // visits each row once. A row is skipped only when its lowercased name is the
                    // placeholder and one placeholder was already added. For example, names "Ana",
                    // "Cliente Indefinido", "cliente indefinido", "Bia" yield Ana, Cliente
                    // Indefinido, Bia.
                    for (int n = 0; n < cursor.getCount(); n++) {
                        // apenas o primeiro "cliente indefinido" entra na lista
                        if(!(cursor.getString(cursor.getColumnIndex("name")).toLowerCase().equals("cliente indefinido") && hasNotDefinedClient)) {

                            Contacts contactRead = new Contacts();
                            contactRead.setId(cursor.getLong(cursor.getColumnIndex("id")));
                            contactRead.setIdContact(cursor.getLong(cursor.getColumnIndex("idContact")));
                            contactRead.setLookupKey(cursor.getString(cursor.getColumnIndex("lookupKey")));
                            contactRead.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                            contactRead.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                            contactRead.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                            contactRead.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                            contactRead.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                            contactRead.setName(cursor.getString(cursor.getColumnIndex("name")));

                            contactsDB.add(contactRead);

                            if(contactRead.getName().toLowerCase().equals("cliente indefinido")){
                                hasNotDefinedClient=true;
                            }

                            cursor.moveToNext();
                        } else {
                            cursor.moveToNext();
                        }
                    }
                }

            } finally {
                // The cursor is closed even when reading a row throws. The outer catch then
                // returns the rows collected so far.
                if (cursor != null) {
                    cursor.close();
                }

            }
        } catch (Exception e)
        {
            Log.e(AppData.TAG_APP_NAME,"Contacts getContacts() exception ");
            e.printStackTrace();
        }
        return contactsDB ;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdContact() {
        return idContact;
    }

    public void setIdContact(long idContact) {
        this.idContact = idContact;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public String getName() {
        return name;
    }

    /**
     * Single quotes are stripped from the name, so the stored name can differ from the one given.
     * A null name throws here.
     */
    public void setName(String name) {
        this.name = name.replace("'", "");
    }

    public class Tbl_Contacts
    {
        public long id;
        public long idContact;
        public String lookupKey;
        public String phone;
        public String email;
        public String address;
        public String created_at;
        public String updated_at;
        public String name;

    }

    /**
     * The constructor must set tableName, sqlWhere and fieldsNames, which CRUDBase reads to build
     * its SQL. The field order here fixes the column positions used in CursorToMemory and
     * WriteTable.
     */
    public Contacts(){
        tableName = "tbl_contacts";
        sqlWhere = "id = ";
        fieldsNames = new ArrayList<String>();
        fieldsNames.add("id");
        fieldsNames.add("idContact");
        fieldsNames.add("lookupKey");
        fieldsNames.add("phone");
        fieldsNames.add("email");
        fieldsNames.add("address");
        fieldsNames.add("created_at");
        fieldsNames.add("updated_at");
        fieldsNames.add("name");
    }

    /**
     * Reads by position 0 to 8, which relies on the cursor columns following the fieldsNames order
     * set in the constructor.
     */
    @Override
    public void CursorToMemory(Object Record)
    {
        Cursor c = (Cursor ) Record;

        this.Record.id = c.getLong(0);
        this.Record.idContact = c.getLong(1);
        this.Record.lookupKey = c.getString(2);
        this.Record.phone = c.getString(3);
        this.Record.email = c.getString(4);
        this.Record.address = c.getString(5);
        this.Record.created_at = c.getString(6);
        this.Record.updated_at = c.getString(7);
        this.Record.name = c.getString(8);
    }

    /**
     * Every value is bound as a string at positions 1 to 9 in fieldsNames order. The numeric ids
     * are turned into text by concatenation. bindString rejects null, so phone, email, address,
     * both dates and name must be non-null before Insert or Update. The statement is closed in
     * finally. The path update runs only after a successful execute, and its failure is logged
     * without undoing the write.
     */
    @Override
    protected void WriteTable(String sql)
    {

        SQLiteStatement stmt;

        stmt = DatabaseConnection.compileStatement(sql);

        try {
            stmt.bindString(1, ""+Record.id);
            stmt.bindString(2, ""+Record.idContact);
            stmt.bindString(3, ""+Record.lookupKey);
            stmt.bindString(4, Record.phone);
            stmt.bindString(5, Record.email);
            stmt.bindString(6, Record.address);
            stmt.bindString(7, Record.created_at);
            stmt.bindString(8, Record.updated_at);
            stmt.bindString(9, Record.name);

            stmt.execute();
            stmt.clearBindings();
        } finally {
            stmt.close();
        }
        try {
            AppCore.dal().setPathUpdated(tableName,Record.id,Record.updated_at);
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }

    }
}
