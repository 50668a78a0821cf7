/*
 * Holds the app's user profile, read from the first Tbl_user row, and writes each edit straight to
 * the database inside one transaction that save() commits. The constructor fills an empty name,
 * gender or birthday from values a social login left in UserControl, then calls save so those
 * fills are committed. Each setter begins the transaction on first use and records it in
 * beginTransaction; save stamps updated_at, commits and ends it; finalize ends an unsaved
 * transaction without committing. Some columns hold other data than their names suggest: last_name
 * holds the email, title holds the phone and rg holds the birthday.
 */
package com.pridara.pra_vender.Utils;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.database.models.UserControl;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Perfil {

    private long idUser;
    private long idStore;
    private Date birthday;
    private String email;
    private String gender;
    private String name;
    private String phone;
    private String cpf;
    private String cep;
    private boolean terms;

    /**
     * True while this object has a database transaction open. Setters begin one only when this is
     * false, and save clears it.
     */
    private boolean beginTransaction;
    // The thread that builds the profile, where its setters and save() begin and end the transaction.
    private final Looper looper = Looper.myLooper();

    public Perfil() {

        boolean alterDate;
        Cursor crs;
        String strDate, strFormat;
        idUser = 0L;
        idStore = 0L;
        name = "";
        cpf = "";
        email = "";
        phone = "";
        gender = null;
        cep = "";
        terms = false;
        birthday = null;
        beginTransaction = false;
        // ifnull turns missing values into '' or 0, so a missing gender is read as '' rather than
        // null. The query has no where clause, so only the first row is used. With no row, every
        // field keeps its default and save is not called.
        crs = AppCore.dal().DatabaseConnection.rawQuery("select ifnull(id_user, 0) as id_user, ifnull(id_store, 0) as id_store, ifnull(name,'') as name, ifnull(last_name,'') as email, ifnull(title,'') as phone, ifnull(CPF,'') as CPF, ifnull(gender,'') as gender, ifnull(rg,'') as birthday, ifnull(cep,'') as cep, ifnull(termo_uso,'') as termo_uso from Tbl_user", null);
        try {
            if (crs.moveToFirst()) {
                this.idUser = crs.getLong(crs.getColumnIndex("id_user"));
                this.idStore = crs.getLong(crs.getColumnIndex("id_store"));
                this.name = crs.getString(crs.getColumnIndex("name"));
                this.email = crs.getString(crs.getColumnIndex("email"));
                this.phone = crs.getString(crs.getColumnIndex("phone"));
                this.cpf = crs.getString(crs.getColumnIndex("CPF"));
                this.gender = crs.getString(crs.getColumnIndex("gender"));
                this.cep = crs.getString(crs.getColumnIndex("cep"));
                // Only a stored value of 1 counts as accepted.
                this.terms = (crs.getInt(crs.getColumnIndex("termo_uso")) == 1);
                strDate = crs.getString(crs.getColumnIndex("birthday"));
                strFormat="yyyy-MM-dd";
                alterDate = false;
                UserControl userControl = new UserControl();
                // Facebook is tried before Google. setName writes the filled value to the row
                // inside the transaction.
                if (UtilCore.isEmptyString(name)) {
                    if (!UtilCore.isEmptyString(userControl.getValue("userNameFacebook"))) {
                        setName(userControl.getValue("userNameFacebook"));
                    } else if (!UtilCore.isEmptyString(userControl.getValue("userNameGoogle"))) {
                        setName(userControl.getValue("userNameGoogle"));
                    }
                }
                if (UtilCore.isEmptyString(gender)) {
                    if (!UtilCore.isEmptyString(userControl.getValue("userGenderFacebook"))) {
                        setGender(userControl.getValue("userGenderFacebook"));
                    }
                }
                // The stored birthday uses yyyy-MM-dd, while the Facebook value uses MM/dd/yyyy.
                // alterDate makes sure only a fallback date is written back.
                if (UtilCore.isEmptyString(strDate)) {
                    if (!UtilCore.isEmptyString(userControl.getValue("userBirthdayFacebook"))) {
                        strDate = userControl.getValue("userBirthdayFacebook");
                        strFormat = "MM/dd/yyyy";
                        alterDate = true;
                    }
                }
                try {
                    if (strDate != null) {
                        this.birthday = UtilsDates.convertStringToDate(strDate, strFormat);
                        if (alterDate) {
                            setBirthday(this.birthday);
                        }
                    } else {
                        this.birthday = null;
                    }
                } catch (Exception e) {
                    this.birthday = null;
                    UtilCore.crashlyticsLogException(e);
                }
                // Commits whatever the fallbacks wrote. When none applied, no transaction is open
                // and save just returns true.
                save();
            }
        } finally {
            if (crs != null) {
                crs.close();
            }
        }
    }

    /**
     * Ends a transaction still open at collection without marking it successful, so any edits not
     * yet saved are rolled back. A transaction belongs to the thread that began it, so the end is
     * posted to that thread.
     */
    protected void finalize() throws Throwable{
        if (this.beginTransaction && looper != null) {
            new Handler(looper).post(new Runnable() {
                public void run() { AppCore.dal().DatabaseConnection.endTransaction(); }
            });
        }
        super.finalize();
    }

    /**
     * All six text fields must be non-empty, the birthday must be set and the terms must be
     * accepted.
     */
    public boolean isObrigatoryCompleted() {
        return (!UtilCore.isEmptyString(this.email) &&
                !UtilCore.isEmptyString(this.name) &&
                !UtilCore.isEmptyString(this.cpf) &&
                !UtilCore.isEmptyString(this.phone) &&
                !UtilCore.isEmptyString(this.gender) &&
                !UtilCore.isEmptyString(this.cep) &&
                this.birthday != null &&
                this.terms
                );
    }

    public long getIdUser() {
        return this.idUser;
    }
    public Date getBirthday() {
       return this.birthday;
    }
    public String getEmail() {
        return this.email;
    }
    public String getGender() {
        return this.gender;
    }
    public String getName() {
        return this.name;
    }
    public String getPhone() {
        return this.phone;
    }
    public String getCep() { return this.cep; }
    public String getCPF() {
        return this.cpf;
    }
    public boolean getTermoUso() { return this.terms;}

    /**
     * Writes only when no birthday was loaded or set.
     */
    public void setBirthdayIfNull(Date dt) {
        if (this.birthday == null) {
            this.setBirthday(dt);
        }
    }
    public void setBirthdayIfNull(String dtStr) {
        if (this.birthday == null) {
            this.setBirthday(dtStr);
        }
    }

    public void setBirthday(Date dt) {
        String aux;
        try {
            if (!this.beginTransaction) {
                // The transaction opens on the first edit, and later setters reuse it until save
                // ends it.
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            aux = UtilsDates.convertDateToString(dt, "yyyy-MM-dd");
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set rg='" + aux + "' where id_user='" + idUser + "'");
            // The field changes only after the database update succeeds, so memory and row stay in
            // step.
            this.birthday = dt;
        } catch (Exception e) {
            // On failure the flag stays set while a transaction is open, so save() still commits
            // or ends it and the next setter does not begin another one.
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    /**
     * Expects dd/MM/yyyy, so "25/12/1990" is stored as "1990-12-25". Parsing happens before the
     * transaction begins, so unparseable input changes nothing and opens nothing.
     */
    public void setBirthday(String dtStr) {
        Date dt;
        String aux;
        try {
            dt = new SimpleDateFormat("dd/MM/yyyy").parse(dtStr);
            aux = new SimpleDateFormat("yyyy-MM-dd").format(dt);
            if (!this.beginTransaction) {
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set rg='" + aux + "' where id_user='" + idUser + "'");
            this.birthday = dt;
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    public void setEmail(String mEmail) {
        try {
            if (!this.beginTransaction) {
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            // The email is bound as a parameter and stored in the last_name column.
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set last_name=? where id_user='" + idUser + "'", new Object[]{mEmail});
            this.email = mEmail;
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    /**
     * Tests for an empty value because the constructor reads a missing gender as ''.
     */
    public void setGenderIfNull(String gndr) {
        if (UtilCore.isEmptyString(this.gender)) {
            this.setGender(gndr);
        }
    }
    /**
     * Matches without regard to case, mapping the listed words to M or F and anything else to
     * null. A null argument throws here; setGender catches it and leaves gender unchanged.
     */
    private String trataGender(String gndr) {
        String ret = null;
        switch (gndr.toLowerCase()){
            case "homem":
            case "masculino":
            case "male":
                ret = "M";
                break;
            case "mulher":
            case "feminino":
            case "female":
                ret = "F";
                break;
        }
        return ret;
    }
    public void setGender(String gndr) {
        try {
            // An unrecognised value sets gender to null in memory but writes nothing, so the
            // stored value stays as it was.
            this.gender = this.trataGender(gndr);
            if (this.gender  != null) {
                if (!this.beginTransaction) {
                    AppCore.dal().DatabaseConnection.beginTransaction();
                    this.beginTransaction = true;
                }
                AppCore.dal().DatabaseConnection.execSQL("update tbl_user set gender='" + this.gender + "' where id_user='" + idUser + "'");
            }
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    public void setNameIfNull(String nm) {
        if (UtilCore.isEmptyString(this.name)) {
            this.setName(nm);
        }
    }
    public void setName(String mName) {
        try {
            if (!this.beginTransaction) {
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set name=? where id_user='" + idUser + "'", new Object[]{mName});
            this.name = mName;
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    public void setPhone(String mPhone) {
        try {
            if (!this.beginTransaction) {
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            // The phone is stored in the title column.
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set title=? where id_user='" + idUser + "'", new Object[]{mPhone});
            this.phone = mPhone;
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    public void setCPF(String mCpf) {
        try {
            if (!this.beginTransaction) {
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set CPF=? where id_user='" + idUser + "'", new Object[]{mCpf});
            this.cpf = mCpf;
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    public void setCEP(String mCep) {
        try {
            if (!this.beginTransaction) {
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set cep=? where id_user='" + idUser + "'", new Object[]{mCep});
            this.cep = mCep;
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    public void setTermoUso(boolean acceptTerms) {
        try {
            if (!this.beginTransaction) {
                AppCore.dal().DatabaseConnection.beginTransaction();
                this.beginTransaction = true;
            }
            // Stored as '1' or '0', which is the value the constructor tests for.
            AppCore.dal().DatabaseConnection.execSQL("update tbl_user set termo_uso='" + (acceptTerms?"1":"0") + "' where id_user='" + idUser + "'");
            this.terms = acceptTerms;
        } catch (Exception e) {
            this.beginTransaction = AppCore.dal().DatabaseConnection.inTransaction();
        }
    }
    /**
     * Changes only which row later setters and save target; nothing is written to the database.
     */
    public void setIdUser(long idUserNew) {
        this.idUser = idUserNew;
    }
    public void setIdStore(long idStoreNew) {
        this.idStore = idStoreNew;
    }

    /**
     * Returns true when no transaction is open. On failure it ends the transaction without marking
     * it successful, which rolls back every edit since the first setter, and returns false.
     */
    public boolean save(){

        try {
            if (beginTransaction) {
                // The timestamp expression is placed into the SQL as it is, not as a quoted
                // literal.
                AppCore.dal().DatabaseConnection.execSQL("update tbl_user set updated_at = " + UtilsDates.sqlServerDateTime() + " where id_user='" + idUser + "'");
                AppCore.dal().DatabaseConnection.setTransactionSuccessful();
                AppCore.dal().DatabaseConnection.endTransaction();
                beginTransaction = false;
            }
            return true;
        }catch (Exception e){
            if (beginTransaction) {
                AppCore.dal().DatabaseConnection.endTransaction();
                beginTransaction = false;
            }
            return false;
        }
    }

}
