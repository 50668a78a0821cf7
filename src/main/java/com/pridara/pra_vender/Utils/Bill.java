/*
 * Keeps one bill and its installments in memory and writes them back to tbl_bill and
 * tbl_billPayment. Loading by id reads the bill row, then its installment rows. The add, remove,
 * pay and setter methods only mark the bill and each installment with a state and leave the
 * database alone. balance() recomputes the total and paid flag after each installment change, and
 * save() turns each state into an insert, update or delete inside one transaction. After save()
 * the written items are marked as matching the database, so the object can be edited and saved
 * again.
 */
package com.pridara.pra_vender.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public  class Bill {
    private long id_bill;
    private String historic;
    /**
     * Stays nan until set; save() throws rather than write a bill that is still nan.
     */
    private dbcr debtcredit;
    private Date date;
    /**
     * Sum of the counted installment values, kept current by balance().
     */
    private long total_value;
    /**
     * True only when every counted installment has a paid date, and also true when none are
     * counted.
     */
    private boolean paid;
    /**
     * Drives save(): criado or novo inserts, alterado updates, existente writes no bill row,
     * deletado deletes the stored rows, removido only resets the object.
     */
    private states state;
    /**
     * The same pattern formats dates in save() and parses them in getInstallments(), so stored
     * dates read back unchanged.
     */
    private SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat sdfHu = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    enum states {criado,existente,novo,alterado,deletado,removido}
    public enum dbcr {debito, credito, nan}

    /**
     * Carries its own state, so save() handles each installment apart from the bill.
     */
    public class installment {
        states stt = states.criado;
        /**
         * Stays -1 until save() inserts the row and stores the new id here.
         */
        long id_billPayment = -1;
        long id_payment_form = -1;
        Date due_date = new Date();
        /**
         * Null means unpaid; save() writes it as an empty string.
         */
        Date paid_date = null;
        long value = 0;
        long paid_value = 0;
    }

    private List<installment> installments = new ArrayList<installment>();

   /** Cria um ojeto Vazio*/
   public Bill() {
        init();
    }

   /**inicializa um Objeto passando o id
    *
    */
    public Bill(long id_bill) {
        // If the bill row or its installments can't be read, the object is reset to an empty bill
        // with id -1, so callers must check getId_bill() to know whether loading worked.
        if (!getBill(id_bill)) {
            init();
        }
    }

    /**Inicializa um Objeto (apaga tudo)*/
    private void init() {
        id_bill=-1;
        historic="";
        debtcredit=dbcr.nan;
        date=new java.util.Date();
        total_value=0;
        paid=false;
        state=states.criado;
        installments = new ArrayList<installment>();
    }

    /**Calcula o valor total e se esta paga */
    private void balance() {
        long total=0;
        boolean paga=true;
        for (installment inst:installments) {
            // Only installments that will exist after saving are counted; criado, deletado and
            // removido are skipped. Example: values 100 and 250, only the first with a paid date,
            // gives total 350 and paid false.
            if (inst.stt == states.novo || inst.stt ==states.existente || inst.stt ==states.alterado) {
                total += inst.value;
                if (inst.paid_date == null) {
                    paga=false;
                }
            }
        }
        // The bill moves to alterado only when a value really changed and it was loaded unchanged;
        // new bills are inserted whole anyway.
        if ((total_value!=total) || (paga!=paid)) {
            total_value=total;
            paid=paga;
            if (state==states.existente) {state=states.alterado;}
        }
    }

    /**Adiciona uma parcela ao Obejto
     * @param due_date A data do vencimento da parcela
     * @param value O valor da parcela
     */
    public boolean addInstallment(Date due_date, long value) {
        installment inst=new installment();
        // The new installment is dropped on a null date, so nothing is added or rebalanced.
        if (due_date==null) {
            return false;
        }
        inst.due_date=due_date;
        inst.value=value;
        // Marked novo so save() inserts it under a fresh id.
        inst.stt=states.novo;
        installments.add(inst);
        balance();
        return true;
    }

    /**Remove uma parcela do Objeto
     * @param due_date A data do vencimento da parcela
     */
    public boolean remInstallment(Date due_date) {
        for (installment inst:installments) {
            // Due dates act as the installment key: only the first installment with an equal date
            // is changed.
            if (inst.due_date.equals(due_date)) {
                // Stored rows need a database delete; an installment never saved is just dropped.
                if ((inst.stt==states.existente) || (inst.stt==states.alterado) ) {
                    inst.stt=states.deletado;
                } else {
                    inst.stt=states.removido;
                }
                balance();
                return true;
            }
        }
        return false;
    }

    /**Marca uma parcela como paga pegando os parametros
     * @param due_date A data do vencimento da parcela
     * @param id_payment_form O numero da forma de pegamento, caso seja zero "não cadastrado"
     * @param paid_date A data do pagamento
     * @param paid_value O valor pago
     */
    public boolean setPaid(Date due_date, int id_payment_form, Date paid_date, long paid_value) {
        for (installment inst:installments) {
            if (inst.due_date.equals(due_date)) {
                inst.paid_date=paid_date;
                inst.id_payment_form=id_payment_form;
                inst.paid_value=paid_value;
                // Unsaved installments keep their state, because their insert already carries
                // these payment fields.
                if (inst.stt==states.existente){
                    inst.stt=states.alterado;
                }
                balance();
                return true;
            }
        }
        return false;
    }

    public boolean getBill(long id_bill) {
        String sql="select * from tbl_bill where id_bill="+id_bill;
        Cursor c=AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        // With no row the fields are left as they were and false is returned.
        if (c.getCount()<1){
            c.close();
            return false;
        }
        c.moveToNext();
        this.id_bill=id_bill;
        historic=c.getString(c.getColumnIndex("historic"));
        String code=c.getString(c.getColumnIndex("debtcredit"));
        debtcredit=dbcr.nan;
        // Any code other than C or D, in either case, leaves the bill as nan.
        if (code.equals("C")|| code.equals("c")) debtcredit=dbcr.credito;
        if (code.equals("D")|| code.equals("d")) debtcredit=dbcr.debito;

        total_value=c.getLong(c.getColumnIndex("value"));
        c.close();
        // Set before the installments are read, so balance() can switch it to alterado when the
        // stored total or paid flag disagrees with the rows; for example, with no rows and paid
        // still false, paid becomes true and the bill is marked alterado.
        state=states.existente;
        return getInstallments();

    }

    /**
     * Marks the bill and every installment without rebalancing; stored items become deletado and
     * unsaved ones removido, so save() then deletes the bill's rows or only resets the object.
     */
    public void remBill(){

        if ((state==states.existente) || (state==states.alterado)) {
            state=states.deletado;
        } else {
            state=states.removido;
        }
        for (installment inst:installments) {
            if ((inst.stt==states.existente) || (inst.stt==states.alterado)) {
                inst.stt=states.deletado;
            } else {
                inst.stt=states.removido;
            }
        }
    }

    /**
     * Rows are appended to the current list without clearing it; a date that fails to parse makes
     * the whole load return false.
     */
    private boolean getInstallments() {
        if (id_bill<0) {
            return false;
        }
        String sql = "select * from tbl_billPayment where id_bill=" + id_bill;
        Cursor c = AppCore.dal().dbConn.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                installment inst = new installment();
                inst.stt = states.existente;
                inst.id_billPayment = c.getLong(c.getColumnIndex("id_billPayment"));
                inst.id_payment_form = c.getLong(c.getColumnIndex("id_payment_form"));
                inst.due_date = sdfDB.parse(c.getString(c.getColumnIndex("due_date")));
                String paidDate=c.getString(c.getColumnIndex("paid_date"));
                // Null or an empty string means unpaid, matching the empty string save() writes.
                if (paidDate==null||paidDate.length()<1) {
                    inst.paid_date=null;
                } else {
                    inst.paid_date = sdfDB.parse(c.getString(c.getColumnIndex("paid_date")));
                }
                inst.value = c.getLong(c.getColumnIndex("value"));
                inst.paid_value = c.getLong(c.getColumnIndex("paid_value"));
                installments.add(inst);
            }
            c.close();
            balance();
            return true;
        } catch (Exception exc) {
            Log.i(AppData.TAG_APP_NAME, "Obtendo Parcelas: "+exc.getMessage());
            return false;
        } finally {
            c.close();
        }
    }

    /**
     * Installment rows are deleted before the bill row, both keyed by id_bill in one transaction.
     */
    private void delBill() {
        AppCore.dal().dbConn.beginTransaction();
        String where="id_bill="+id_bill;
        AppCore.dal().simpleDelete("tbl_billPayment",where,null);
        AppCore.dal().simpleDelete("tbl_bill",where,null);
        AppCore.dal().dbConn.setTransactionSuccessful();
        AppCore.dal().dbConn.endTransaction();
    }


    public void save() throws Exception {
        long res;
        String where;
        // Deleting and discarding both end in init(), so the object becomes an empty bill with id
        // -1.
        if (state == states.deletado) {
            delBill();
            init();
            return ;
        }
        if (state == states.removido) {
            init();
            return ;
        }
        // Checked before the transaction begins, so nothing has to be rolled back.
        if (debtcredit == dbcr.nan){
            throw new Exception("É necessário especificar se é crédito ou débito");
        }
        // Each failure below calls endTransaction() without setTransactionSuccessful(), which in
        // Android's SQLite rolls back every write made so far, installments included.
        AppCore.dal().DatabaseConnection.beginTransaction();

        ContentValues cv=new ContentValues(10);
        cv.put("historic",historic);
        if (debtcredit==dbcr.credito) {
            cv.put("debtcredit", "C");
        } else {
            cv.put("debtcredit", "D");
        }
        cv.put("value",total_value);
        if (paid) {
            cv.put("paid","S");
        } else {
            cv.put("paid","N");
        }
        String aux = UtilsDates.serverDateToString();
        cv.put("updated_at", aux);


        // An existente bill matches no case, so its row isn't rewritten, but its installments are
        // still handled below.
        switch (state) {
            case criado   :                                //Cria uma nova conta
            case novo     :
                id_bill=AppCore.dal().getNextGUID("tbl_bill");
                // A GUID of 0 counts as a failed generation.
                if (id_bill==0) {
                    AppCore.dal().DatabaseConnection.endTransaction();
                    throw new Exception("Bill - save(): falha na geração do Guid");
                }
                cv.put("id_bill",id_bill);
                res = AppCore.dal().DatabaseConnection.insert("tbl_bill",null,cv);
                if (res<0) {
                    AppCore.dal().DatabaseConnection.endTransaction();
                    throw new Exception("falha na insersão da nova conta");
                }
                try {
                    AppCore.dal().setPathUpdated("tbl_bill",id_bill,cv.getAsString("updated_at"));
                } catch (Exception exc) {throw new RuntimeException(exc);
                }
                state=states.existente;
                break;
            case alterado :                               //Atualiza a conta
                where="id_bill="+id_bill;
                AppCore.dal().setPathUpdated("tbl_bill",id_bill,cv.getAsString("updated_at"));
                res = AppCore.dal().DatabaseConnection.update("tbl_bill",cv,where,null);
                // Fewer than one updated row means no bill row has this id.
                if (res<1) {
                    AppCore.dal().DatabaseConnection.endTransaction();
                    throw new Exception("falha na atualização da conta");
                }
                state=states.existente;
                break;
        }
        // Installments in existente or removido state write nothing. Each written one takes the
        // state of its row afterwards, so a second save() writes only what changed since.
        for (installment inst:installments) {
            cv=new ContentValues(10);
            cv.put("id_bill",id_bill);
            cv.put("id_payment_form",inst.id_payment_form);
            aux = sdfDB.format(inst.due_date);
            cv.put("due_date", aux);
            if (inst.paid_date==null) {
                cv.put("paid_date","");
            } else {
                aux = sdfDB.format(inst.paid_date);
                cv.put("paid_date", aux);
            }
            cv.put("value",inst.value);
            cv.put("paid_value",inst.paid_value);
            aux = UtilsDates.serverDateToString();
            cv.put("updated_at", aux);

            switch (inst.stt) {
                case criado:
                // Both insert under a new id, which is kept on the installment for later updates.
                case novo  : long id=AppCore.dal().getNextGUID("tbl_billPayment");
                             if (id==0) {
                                 AppCore.dal().dbConn.endTransaction();
                                 throw new Exception("Bill - save(): falha na geração do Guid das parcelas");
                             }
                             cv.put("id_billPayment",id);
                             res= AppCore.dal().dbConn.insert("tbl_billPayment",null,cv);
                             if (res<0) {
                                 AppCore.dal().dbConn.endTransaction();
                                 throw new Exception("Bill - save(): falha na insersao de parcela");
                             }
                             inst.id_billPayment=id;
                             inst.stt=states.existente;
                             break;
                case deletado : where="id_billPayment="+inst.id_billPayment;
                                res = AppCore.dal().dbConn.delete("tbl_billPayment",where,null);
                                // Becomes removido, so later saves and balance() skip it even
                                // though it stays in the list.
                                inst.stt=states.removido;
                                break;
                case alterado : where="id_billPayment="+inst.id_billPayment;
                                res = AppCore.dal().dbConn.update("tbl_billPayment",cv,where,null);
                                if (res<0) {
                                    AppCore.dal().dbConn.endTransaction();
                                    throw new Exception("Bill - save(): falha na alteraçao de parcela");
                                }
                                inst.stt=states.existente;

                                break;
            }

        }


        // The commit runs only after the bill and every installment change have been written.
        AppCore.dal().DatabaseConnection.setTransactionSuccessful();
        AppCore.dal().DatabaseConnection.endTransaction();
        return ;
    }


    public long getId_bill() {
        return id_bill;
    }

    public String getHistoric() {
        return historic;
    }

    public void setHistoric(String historic) {
        // Marks the bill changed even when the text is the same, unlike setDebtcredit().
        if (state==states.existente) {
            state=states.alterado;
        }
        this.historic = historic;
    }

    public dbcr getDebtcredit() {
        return debtcredit;
    }

    public void setDebtcredit(dbcr debtcredit) {
            if (this.debtcredit!=debtcredit) {
                if (state==states.existente) {
                    state=states.alterado;
                }
                this.debtcredit = debtcredit;
            }
    }

    /**
     * Reflects the last balance() run, not the stored value column.
     */
    public long getTotalValue(){
        return total_value;
    }

}
