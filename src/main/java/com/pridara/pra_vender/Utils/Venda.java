/*
 * Holds one sale in memory, with its products, their deliveries and its payments, and writes it to
 * the tables tbl_sell, tbl_sell_productPrice, tbl_delivery, tbl_sell_payment and tbl_inventory. A
 * sale is either started with efetuar or loaded with getSell (through the id constructor or
 * obtain); both set efetuada, which recalcula, cancel, changeValue, save and summary() require.
 * Editing methods change the in-memory objects, move their states (novo, alterado, deletado) and
 * call recalcula to rebuild the totals in sellSummary. Nothing reaches the database until save,
 * which turns each state into an insert, update or delete. Money is held as long cents and
 * percentages as hundredths of a percent.
 */
package com.pridara.pra_vender.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.database.dal.updateDatabaseVersion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance tracks one sale at a time and is not reset between calls except through clearVenda.
 * Failures are reported by a false or negative return plus a coded message in lastError ("NNN
 * Erro: ..."), so callers read getLastError() after a failed call.
 */
public class Venda {
    private String coupon;
    /**
     * Filled once by getPayForms during construction; getSell matches each stored payment's
     * id_payment_form against this list, and PayForms() hands the same list out.
     */
    public List<pay_form> pay_forms ;
    /**
     * Inventory rows queued by getInventory when a product code has no tbl_inventory row yet;
     * saveInventories writes them at the start of save and clearVenda empties the list.
     */
    private List<prod_inventory> inventories;
    /**
     * -1 after inicializaVenda until getStoreId finds a store row; saveInventories writes it into
     * every queued inventory row.
     */
    private long id_store;
    /**
     * id_state of the chosen store row; toProductPrice uses it to pick the campaign price that
     * belongs to the store's state.
     */
    private long storeStateGuid;
    /**
     * Single pattern used by save and saveDeliveries for every date column, the same pattern the
     * loaders parse with, so dates round-trip as text.
     */
    private SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The same object lives for the whole instance; summary() returns it directly, so a caller
     * holding it sees every later change.
     */
    private sellSummary summary = new sellSummary();
    /**
     * Holds the message of the most recent failure; successful calls generally leave it untouched,
     * except getStoreId, which sets "000 OK".
     */
    private String lastError ;
    /**
     * False until efetuar or getSell completes; clearVenda sets it back to false.
     */
    private boolean efetuada;

    /**
     * Ready for efetuar: payment forms and store id are loaded, but no sale exists yet.
     */
    public Venda() {
        pay_forms = new ArrayList<>();
        inventories = new ArrayList<>();
        inicializaVenda();
    }

    /**
     * Loads a stored sale; the outcome is not returned, so callers check vendaInicializada() and
     * getLastError() afterwards.
     */
    public Venda(long id_sell) {
        pay_forms = new ArrayList<>();
        inventories = new ArrayList<>();
        inicializaVenda();
        // getStoreId returns 0 on an empty store table but leaves id_store at -1, so this branch
        // runs only for a stored id of 0; any other value goes on to getSell.
        if (this.id_store == 0) {
            lastError = "030 Erro: tbl_store nao esta pronta" ;
        } else {
            getSell(id_sell);
        }
    }

    /**
     * True once a sale was started or loaded and not cleared since; most editing and saving
     * methods refuse to work while it is false.
     */
    public boolean vendaInicializada() {
        return efetuada ;
    }

    /**
     * Order matters: lastError is cleared first and then overwritten by getStoreId with "000 OK"
     * or the store error, so after construction it tells whether the store was found.
     */
    private void inicializaVenda() {
        efetuada = false ;
        lastError = "" ;
        coupon = "" ;
        this. id_store = -1;
        this. storeStateGuid = -1;
        getPayForms();
        getStoreId();
    }

    // Cria uma loja provisoria
    private void tempCreateStore() {
        String sql ;
        sql = "insert into tbl_store values(94575592174782466, 1315051091192434919, null, null, '2015-10-08 03:20:11', '2015-10-08 03:20:11')" ;
        AppCore.dal().DatabaseConnection.execSQL(sql);
    }

    /**
     * Used by getSell to turn the stored sell_price and discount text into the long values this
     * class calculates with.
     */
    public long toVal(String val) { return UtilCore.getLongFromString(val); }

    /**
     * Turns cents into currency units for storage, e.g. 1250 becomes 12.5; save writes sell_price
     * and discount through it.
     */
    private double toMoney(long val) { return (val/100.0); };

    // Le cadastro de forma de pagamento
    private void getPayForms() {
        String sql ;

        // Ordered by description so PayForms() gives an alphabetical list; max_times becomes qtd,
        // the cap addPayment and changePayment put on installments.
        sql = "select id_payment_form, payment_form, max_times from tbl_payment_form order by payment_form" ;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            // An empty table leaves pay_forms empty; getSell then leaves payForm null on every
            // loaded payment.
            if (c.getCount() < 1) {
                c.close();
                return ;
            }
            while (c.moveToNext())
            {
                pay_form payf = new pay_form();
                payf.id = c.getLong(c.getColumnIndex("id_payment_form"));
                payf.descrit = c.getString(c.getColumnIndex("payment_form"));
                payf.qtd = c.getShort(c.getColumnIndex("max_times"));
                this.pay_forms.add(payf);
            }
        }finally {
            if(c != null)
                c.close();
        }
    }

    // Retorna o id da loja
    private long getStoreId() {
        String sql ;
        // Sorting by the first column descending makes the store with the largest id_store win
        // when the table holds several rows.
        sql = "select id_store, id_state from tbl_store order by 1 desc" ;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            // With no store row it sets the VerificaIDSTORE2 flag to "false", calls
            // updateDatabaseVersion.verificaIdStore, logs the missing store with the device id and
            // returns 0, leaving id_store and storeStateGuid at -1.
            if (c.getCount() < 1) {
                AppCore.dal().SetDBInfo("VerificaIDSTORE2","false");
                updateDatabaseVersion.verificaIdStore();
                String exceptionInMessage = "Venda.java - getStoreId erro: não encontrou idStore. IdDevice = "+AppData.getIdDevice();
                UtilCore.crashlyticsLogException(new Throwable(exceptionInMessage));
                this.lastError = "030 Erro: tbl_store nao esta pronta" ;
                return 0 ;
            }
            // Success overwrites any earlier message with the "000 OK" code.
            this.lastError = "000 OK" ;
            c.moveToFirst();
            this.id_store = c.getLong(c.getColumnIndex("id_store"));
            this.storeStateGuid = c.getLong(c.getColumnIndex("id_state"));
        }finally {
            if(c != null)
                c.close();
        }
        return this.id_store ;
    }

    /**
     * Returns the tbl_inventory id for a product code. When the database has none it makes a fresh
     * GUID, queues a prod_inventory with zero amounts and state novo, and returns that id; the row
     * only exists once save runs saveInventories.
     */
    private long getInventory(long id_productCode) {
        String sql ;
        // inclui inventario para produto
        sql = "select id_inventory from tbl_inventory where id_productCode=" + id_productCode ;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            if (c.getCount() < 1) {
                c.close();
                // A row already queued for this code is used again.
                for (prod_inventory queued : this.inventories)
                    if (queued.id_productCode == id_productCode) return queued.id_inventory ;
                Venda.prod_inventory inventory = new prod_inventory();
                inventory.id_inventory = AppCore.dal().getNextGUID("tbl_inventory");
                inventory.id_productCode = id_productCode ;
                inventory.amount = 0 ;
                inventory.sold = 0 ;
                inventory.receivable = 0 ;
                inventory.state = Venda.states.novo ;
                this.inventories.add(inventory);
                return inventory.id_inventory ;
            }
            // Only the first matching row is used when several inventory rows share the code.
            c.moveToNext() ;
            long retval = c.getLong(c.getColumnIndex("id_inventory"));
            c.close();
            return retval ;
        }finally {
            if(c != null)
                c.close();
        }
    }

    private long getAmountDelivery(long id_delivery){
        String sql ;
        sql = "select amount from tbl_inventory where id_delivery=" + id_delivery ;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            if (c.getCount() < 1) {
                c.close();
                return -1 ;
            }
            c.moveToNext() ;
            int amount = c.getInt(c.getColumnIndex("amount"));
            c.close();
            return amount ;
        }finally {
            if(c != null)
                c.close();
        }
    }

    /**
     * Two lookups: the first finds the supplier of the given product and code pair (-1 and error
     * 031 when the pair does not exist), the second finds the price of that code in a campaign of
     * the same supplier, with the given cycle, for the store's state (-2 and error 032 when none
     * exists). On success it returns id_productPrice.
     */
    public long toProductPrice(long id_product, String id_productCode, short cycle) {
        String sql ;
        long idsup ;

        // The product id goes into the text, while the code is passed as a bound argument for the
        // "?" placeholder.
        sql = "select id_supplier from Tbl_productCode as code inner join Tbl_product as prod on code.id_product=prod.id_product where prod.id_product=" +
                id_product + " and code.id_productCode=?" ;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, new String[]{String.valueOf(id_productCode)});
        try {
            if (c.getCount() < 1) {
                lastError = "031 Erro: nao ha este code neste produto" ;
                c.close();
                return -1 ;
            }
            c.moveToFirst();
            idsup = c.getLong(c.getColumnIndex("id_supplier"));
            c.close();
        } finally {
            if (c != null)
                c.close();
        }

        // cycle is compared as quoted text and storeStateGuid comes from getStoreId, so this
        // lookup depends on the store having been found during construction.
        sql = "select id_productPrice from Tbl_productPrice as pric " +
                "inner join Tbl_campaign_state as csta on pric.id_campaign_state=csta.id_campaign_state " +
                "inner join Tbl_campaign as camp on csta.id_campaign=camp.id_campaign " +
                "where camp.cycle='" + cycle + "' and csta.id_state=" + storeStateGuid + " and pric.id_productCode=?" +
                " and camp.id_supplier=" + idsup ;
        c = AppCore.dal().DatabaseConnection.rawQuery(sql, new String[]{String.valueOf(id_productCode)});
        try {
            // The early return leaves closing the cursor to the finally block.
            if (c.getCount() < 1) {
                lastError = "032 Erro: product price nao existe" ;
                return -2 ;
            }
            c.moveToFirst();
            long retval =  c.getLong(c.getColumnIndex("id_productPrice"));
            c.close();
            return retval ;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Marks every product, and with it its deliveries, as deleted, then runs save so delivery rows
     * are deleted and delivered quantities go back to stock through qtAcertoEstoque. Only after
     * that are payments, product rows and the sale row deleted by id_sell.
     */
    public void Remove() {
        for (sell_product prod : summary.products) {
            remProduct(prod);
        }
        save() ;
        String where = "id_sell=" + summary.id_sell ;
        AppCore.dal().simpleDelete("tbl_sell_payment", where, null);
        AppCore.dal().simpleDelete("tbl_sell_productPrice", where, null);
        AppCore.dal().simpleDelete("tbl_sell", where, null);
    }

    // Recalcula a venda:
    // - calcula quantidade vendida
    // - Atualiza total liquido e percentual de desconto
    public boolean recalcula() {
        // Totals are only meaningful once a sale exists; every editing method ends here and
        // returns this result.
        if (!efetuada) {
            lastError = "005 Erro: Venda ainda não efetuada" ;
            return false ;
        }
        // Every total is rebuilt from scratch, so repeated calls give the same result and never
        // accumulate.
        summary.total_value = 0;
        summary.discount_value = 0;
        summary.paid_value = 0 ;
        summary.product_quantity = 0;
        summary.delivered_quantity = 0;
        summary.scheduledFor = null;

        // Obtem soma total de faturamento e quantidades a partir das entregas
        for (sell_product prod : summary.products) {

            // Deleted and removed products stay in the list for save but must not count toward
            // totals.
            if ((prod.state == states.deletado) || (prod.state == states.removido))
                continue ;
            // Example: unit_value 1500 and amount 2 add 3000 to total_value; a line discount of
            // 300 then gives percent = 10000*300/3000 = 1000, i.e. 10.00%; a zero line total gives 0.
            summary.total_value += prod.unit_value * prod.amount;
            summary.discount_value += prod.discount;
            summary.product_quantity += prod.amount;
            prod.percent = (prod.unit_value*prod.amount > 0) ? (int) ((10000*prod.discount) / (prod.unit_value*prod.amount)) : 0 ;
            // Also overwrites the counts getProductDeliveries added while loading, so delivered
            // reflects only the live deliveries below.
            prod.delivered = 0;

            for (sell_delivery deli : prod.deliveries) {

                if ((deli.state == states.deletado) || (deli.state == states.removido)) {
                    continue;
                }
                // Only deliveries with a delivery date count as delivered; scheduled or pending
                // ones do not.
                if ( deli.deliveredAt != null) {
                    prod.delivered += deli.amount ;
                    summary.delivered_quantity += deli.amount;
                }
                // Keeps the latest scheduled date among the live deliveries of all products, e.g.
                // dates on the 3rd and the 10th leave the 10th.
                if ( deli.scheduledFor != null) {
                    if (summary.scheduledFor == null)
                        summary.scheduledFor = deli.scheduledFor ;
                    else {
                        if (deli.scheduledFor.after(summary.scheduledFor))
                            summary.scheduledFor = deli.scheduledFor ;
                    }
                }
            }
        }
        // Obtem o percentual de desconto
        if (summary.total_value > 0) {
            // Hundredths of a percent: total 3000 with discount 450 gives 10000*450/3000 = 1500,
            // i.e. 15.00%; a zero total gives 0 instead of dividing.
            summary.discount_percent = (int) ((10000 * summary.discount_value) / summary.total_value);
        }
        else{
            summary.discount_percent = 0;
        }

        // Agora calcula valor dos Pagamentos
        summary.paid_value = 0;
        // paid_value is the sum of value over the live payments; deleted ones wait only for save.
        for (sell_payment paym : summary.payments) {
            if ((paym.state == states.deletado) || (paym.state == states.removido))
                continue ;
            summary.paid_value += paym.value ;
        }
        // Example: total 3000, discount 300 and paid 1000 leave balance_value 1700; ten units with
        // four delivered leave balance_quantity 6.
        summary.balance_value = summary.total_value - summary.discount_value - summary.paid_value ;
        summary.balance_quantity = summary.product_quantity - summary.delivered_quantity ;
        return true ;
    }

    // Limpa a venda atual (reinicia)
    private void clearVenda() {
        // Resets the customer, dates, discounts, products and queued inventories in memory only;
        // nothing is deleted from the database here.
        efetuada = false ;
        this.summary.id_customer = -1 ;
        this.summary.customer_name = "" ;
        // Defaulting to now means efetuar without a date records the current time as the sale
        // date.
        this.summary.soldAt = new Date() ;
        this.summary.closureAt = null ;
        this.coupon = "" ;
        this.summary.discount_percent = 0 ;
        this.summary.discount_value = 0 ;
        for (sell_product prod : summary.products)
        {
            prod.deliveries.clear();
        }
        this.summary.products.clear();
        // criado marks the sale as not started; efetuar moves it to novo.
        this.summary.state = states.criado ;
        inventories.clear();
    }

    // Retorna a lista de entregas de um dado produto na venda
    private List<sell_delivery> getProductDeliveries(sell_product pcode) {
        // Each stored row becomes an existente delivery. Its amount is added to pcode.delivered
        // and summary.delivered_quantity, but recalcula at the end of getSell recounts both.
        String sql ;
        List<sell_delivery> lsdeli = new ArrayList<sell_delivery>() ;

        sql = "select id_delivery, id_inventory, amount, source, scheduled_date, delivery_date from Tbl_delivery where id_sell_productPrice=" + pcode.id_sell_productPrice ;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (c.moveToNext()) {
                sell_delivery deli = new sell_delivery( pcode.id_productprice) ;
                deli.state = states.existente ;
                deli.amount = c.getInt(c.getColumnIndex("amount"));
                pcode.delivered += deli.amount ;
                summary.delivered_quantity += deli.amount ;
                // 0 means estoque and anything else pedido, the same mapping saveDeliveries uses
                // when writing.
                deli.source = (c.getInt(c.getColumnIndex("source")) == 0 ? origem.estoque : origem.pedido);
                deli.id_delivery = c.getLong(c.getColumnIndex("id_delivery")) ;
                deli.id_inventory = c.getLong(c.getColumnIndex("id_inventory")) ;
                String dtsche = c.getString(c.getColumnIndex("scheduled_date")) ;
                String dtdeli = c.getString(c.getColumnIndex("delivery_date")) ;
                // A null or unparsable date becomes null; this explicit null matters because the
                // sell_delivery constructor starts deliveredAt at the current time.
                try {
                    if (dtsche != null)
                        deli.scheduledFor = sdf.parse(dtsche);
                    else
                        deli.scheduledFor = null ;
                } catch (Exception e) {
                    deli.scheduledFor = null ;
                }
                try {
                    if (dtdeli != null)
                        deli.deliveredAt = sdf.parse(dtdeli);
                    else
                        deli.deliveredAt = null ;
                } catch (Exception e) {
                    deli.deliveredAt = null ;
                }
                lsdeli.add(deli);
            }
        }finally {
            if(c != null)
                c.close();
        }
        return lsdeli ;
    }

    // Obtem as informacooes de uma venda salva (já persistida)
    private boolean getSell(long idsell) {
        // Loads the header, then the customer name, then the products with their deliveries, then
        // the payments; only after all of them does it set efetuada and call recalcula. A missing
        // sale or customer returns false before efetuada is set.
        String sql ;

        sql = "select id_user, id_customer, datetime_sell, datetime_closure, discount_coupon from tbl_sell where id_sell=" +
                idsell;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            if (c.getCount() < 1) {
                c.close();
                lastError = "010 Erro: Venda-id não existe" ;
                return false ;
            }
            c.moveToFirst();
            summary.id_sell = idsell ;
            summary.id_user  = c.getLong(c.getColumnIndex("id_user"));
            // A stored id_user below 1 is replaced by the first row of Tbl_user; if that table is
            // empty the load fails with error 010.
            if (summary.id_user < 1) {
                summary.id_user = returnIdUser();
                if (summary.id_user < 1) {
                    lastError = "010 Erro: id_user não existe" ;
                    return false ;
                }
            }
            // existente means save writes the header again only if a later edit moves it to
            // alterado.
            this.summary.state = states.existente ;
            this.summary.id_customer  = c.getLong(c.getColumnIndex("id_customer"));
            SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
            String aux ;
            aux = c.getString(c.getColumnIndex("datetime_sell")) ;
            // An unparsable datetime_sell records error 011 but does not stop the load; soldAt
            // keeps its previous value.
            try {
                this.summary.soldAt = dtf.parse(aux);
            } catch (ParseException e) {
                lastError = "011 Exception: datetime_sell inválido" ;
            }
            aux = c.getString(c.getColumnIndex("datetime_closure")) ;
            if (aux == null)
                this.summary.closureAt = null;
            else {
                try {
                    this.summary.closureAt = dtf.parse(aux);
                } catch (Exception e1) {
                    this.summary.closureAt = null;
                }
            }
            // Closed before the variable is reused for the next query.
            c.close();
            // Obtem o nome do cliente pelo id
            sql = "select name from tbl_contacts where id=" +
                    summary.id_customer ;
            c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
            // A sale whose customer is missing fails here, so no products or payments are loaded.
            if (c.getCount() < 1) {
                c.close();
                lastError = "002 Erro: cliente não existe." ;
                return false ;
            }
            c.moveToFirst();
            this.summary.customer_name = c.getString(c.getColumnIndex("name"));
            c.close();

            // Agora obtem lista de códigos vendidos
            sql = "select id_sell_productPrice, pprice.id_productPrice, code.id_productCode, code.id_product, discount, sell_price, sprice.comments, amount " +
                    "from tbl_sell_productPrice sprice " +
                    "inner join tbl_productPrice pprice on pprice.id_productPrice=sprice.id_productPrice " +
                    "inner join tbl_productCode code on code.id_productCode=pprice.id_productCode " +
                    "where id_sell=" + idsell ;
            // The joins add the product price, code and product ids to each sold line; sell_price
            // and discount are read as text through toVal.
            c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
            while (c.moveToNext()) {
                sell_product prod = new sell_product() ;
                prod.state = states.existente ;
                prod.id_product =  c.getLong(c.getColumnIndex("id_product"));
                prod.id_productprice =  c.getLong(c.getColumnIndex("id_productPrice"));
                prod.id_productCode = c.getLong(c.getColumnIndex("id_productCode"));
                // Concatenating with "" makes a SQL NULL become the text "null", so prod.comments
                // is never a Java null.
                prod.comments = "" + c.getString(c.getColumnIndex("comments"));
                prod.id_sell_productPrice = c.getLong(c.getColumnIndex("id_sell_productPrice"));
                prod.unit_value = toVal(c.getString(c.getColumnIndex("sell_price")));
                prod.amount  = c.getInt(c.getColumnIndex("amount"));
                prod.discount = toVal(c.getString(c.getColumnIndex("discount")));
                // Deliveries are loaded per product because they are keyed by
                // id_sell_productPrice.
                prod.deliveries = getProductDeliveries(prod) ;
                summary.products.add(prod) ;
            }
            c.close();

            // Agora obtem lista de pagamentos realizados
            sql = "select id_sell_payment, id_payment_form, amount, installments, payment_date from Tbl_sell_payment where id_sell=" + idsell ;
            c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
            // The payment list is replaced, not appended to, so loading a second sale into the
            // same object does not keep the earlier payments.
            summary.payments = new ArrayList<sell_payment>() ;
            while (c.moveToNext()) {
                sell_payment paym = new sell_payment() ;
                paym.payForm = null ;
                long id_payment_form = c.getLong(c.getColumnIndex("id_payment_form")) ;
                // Links the stored form id to the matching pay_form; with no match payForm stays
                // null.
                for (pay_form pform : this.pay_forms){
                    if (pform.id == id_payment_form) {
                        paym.payForm = pform ;
                        break ;
                    }
                }
                paym.state = states.existente ;
                paym.value = c.getLong(c.getColumnIndex("amount"));
                // Read as long and narrowed to short, the type of the installments field.
                paym.installments = (short) c.getLong(c.getColumnIndex("installments"));
                paym.id_sell_payment = c.getLong(c.getColumnIndex("id_sell_payment"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    paym.date = sdf.parse(c.getString(c.getColumnIndex("payment_date")));
                } catch (ParseException e) {
                    paym.date = null ;
                }
                summary.payments.add(paym) ;
            }
        } finally {
            if (c != null)
                c.close();
        }
        // Set before recalcula because recalcula refuses to run while the flag is false.
        efetuada = true ;
        return recalcula();
    }

    // Verifica/Obtem o nome do cliente a partir de seu id
    private boolean getCustomer() {
        String sql;

        // Ids below 1 are rejected before querying, so efetuar relies on substituting 1 for a
        // missing customer.
        if (this.summary.id_customer < 1) {
            lastError = "001 Erro: id do cliente não inicializado." ;
            return false ;
        }

        // obtem nome do cliente
        sql = "Select name from tbl_contacts where id = " +
                this.summary.id_customer ;
        // Fills customer_name on success; a missing contact leaves the previous name and sets
        // error 002.
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            if (c.getCount() < 1) {
                c.close();
                lastError = "002 Erro: cliente não existe." ;
                return false ;
            }
            c.moveToFirst();
            this.summary.customer_name = c.getString(c.getColumnIndex("name"));
        } finally {
            if (c != null)
                c.close();
        }
        return true ;
    }

    // Troca o valor total da compra.
    // A ideia é aplicar proporcionalmente o novo valor em cada produto
    // Se houver acerto para mais ou para menos, ele cairá somente no 1o produto
    private boolean newValue(long newTotal) {
        // Checks run before any change, so a rejected call leaves every product untouched.
        if (summary.products.size() < 1){
            lastError = "029 Erro: nao ha produtos nesta venda" ;
            return false ;
        }
        if (newTotal < 1) {
            lastError = "020 Erro: valor nulo ou negativo" ;
            return false ;
        }
        long delta ;
        long usa  = 0 ;
        // Spreads the difference over the lines by their share of the total. Example: lines of
        // 1000 and 2000 (total 3000) and newTotal 3300 give dif 300, deltas 100 and 200, unit values
        // 1100 and 2200, usa 3300 and acerto 0.
        long dif = newTotal - this.summary.total_value ;
        for (sell_product prod : summary.products) {
            delta = dif * (prod.unit_value * prod.amount)  / this.summary.total_value ;
            if (delta != 0) {
                // delta is divided by the amount with integer division, so per-unit rounding
                // leaves a remainder that acerto picks up.
                prod.unit_value = prod.unit_value + delta/prod.amount ;
                if (prod.state == states.existente)
                    prod.state = states.alterado ;
            }
            usa += prod.unit_value * prod.amount ;
        }
        long acerto = newTotal - usa ;
        if (acerto == 0)
            return recalcula();
        // The remaining difference goes to the first product in the list, again divided by its
        // amount.
        sell_product prod = summary.products.get(0);
        prod.unit_value = prod.unit_value + acerto/prod.amount ;
        if (prod.state == states.existente)
            prod.state = states.alterado ;
        return recalcula();
    }

    // Troca o valor total de DESCONTO.
    // A ideia é aplicar proporcionalmente o novo DESCONTO em cada produto
    // Se houver acerto para mais ou para menos, ele cairá somente no 1o produto com desconto
    public boolean changeGlobalDiscount(Date datetime_sell) {
        // Applies the discount staged in summary.discountValueTemp by percentToReal or
        // realToPercent. discountChangeStatus must be true, and it is reset below, so each staged
        // value is applied only once.
        if (summary.products.size() < 1){
            lastError = "029 Erro: nao ha produtos nesta venda" ;
            return false ;
        }
        if (!summary.discountChangeStatus) {
            return false;
        }
        // altera o estado inicial se estiver como existente para alterado
        if(summary.state == states.existente) {
            summary.state = states.alterado ;
        }
        if (datetime_sell != null) {
            this.summary.soldAt = datetime_sell ;
        }
        long newDiscount = summary.discountValueTemp;

        long delta ;
        long usa = 0 ;
        long dif = 0 ;
        //Se newDiscount é zero então reseta desconto de todos os produtos
        if(newDiscount == 0){
            for (sell_product prod : this.summary.products) {
                prod.discount = 0 ;
                if (prod.state == states.existente) {
                    prod.state = states.alterado ;
                }
            }
        }
        //Se newDiscount é maior que o desconto atual então aumenta
        if(newDiscount > summary.discount_value){
            // Increase in proportion to each line total. Example: lines of 1000 and 2000 (total
            // 3000), current discount 0 and target 300 give deltas 100 and 200, usa 300 and acerto
            // 0.
            dif = newDiscount - this.summary.discount_value ;
            for (sell_product prod : this.summary.products) {
                delta = dif * (prod.unit_value * prod.amount)  / this.summary.total_value ;
                if (delta != 0) {
                    usa += delta ;
                    prod.discount += delta ;
                    if (prod.state == states.existente)
                        prod.state = states.alterado ;
                }
            }

        }
        //Se newDiscount é menor que o desconto atual então diminui
        if(newDiscount < summary.discount_value){
            dif = newDiscount - this.summary.discount_value ;
            for (sell_product prod : this.summary.products) {
                // Decrease in proportion to each product's current discount. Example: discounts
                // 100 and 200 (total 300) with target 150 give dif -150, deltas -50 and -100, usa
                // -150.
                delta = dif * (prod.discount)  / this.summary.discount_value ;
                if (delta != 0) {
                    usa += delta ;
                    prod.discount += delta ;
                    if (prod.state == states.existente)
                        prod.state = states.alterado ;
                }
            }
        }
        summary.discountChangeStatus = false ;
        // Rounding remainder. Example: raising by 100 over three lines of 1000 gives three deltas
        // of 33, usa 99 and acerto 1, which goes to the first product that has a discount.
        long acerto = dif - usa ;
        if (acerto == 0)
            return recalcula();
        for (sell_product prod : this.summary.products) {
            if(prod.discount == 0)
                continue;
            prod.discount += acerto ;
            if (prod.state == states.existente)
                prod.state = states.alterado ;
            break;
        }
        return recalcula();
    }

    public String getLastError() {
        return lastError ;
    }

    /**
     * Starts a new, unsaved sale: clears the object, takes customer 1 when no id is given, checks
     * the customer exists and draws a new id_sell GUID. A missing customer returns false with
     * efetuada still false from clearVenda.
     */
    public boolean efetuar(long id_customer, Date datetime_sell, String coupon) {
        clearVenda() ;
        if (id_customer > 0) {
            this.summary.id_customer = id_customer ;
        }
        else {
            this.summary.id_customer = 1 ;
        }
        if (!getCustomer()) {
            return false ;
        }

        // Tudo OK, entao vamos criar uma venda
        summary.id_sell = AppCore.dal().getNextGUID("tbl_sell");
        if (datetime_sell != null) {
            summary.soldAt = datetime_sell;
        }
        // A null coupon leaves the empty value set by clearVenda.
        if (coupon != null) {
            this.coupon = coupon ;
        }

        // novo makes save insert the tbl_sell row on its first run.
        this.summary.state = states.novo ;
        efetuada = true ;
        return true ;
    }

    /**
     * Only a changed id moves a stored sale to alterado; the name is always reloaded, and an
     * unknown id returns false after the id was already replaced.
     */
    public boolean setCustomer(long id_customer)
    {
        if (id_customer < 1) {
            lastError = "001 Erro: id do cliente não fornecido." ;
            return false ;
        }
        if(this.summary.id_customer!=id_customer) {
            this.summary.id_customer = id_customer;
            if(this.summary.state==states.existente)
                this.summary.state = states.alterado;
        }
        return getCustomer() ;
    }

    /**
     * Discards the sale in memory. A stored sale (existente or alterado) is refused, as is one
     * with payments or deliveries; nothing is deleted from the database here.
     */
    public boolean cancel() {
        if (!efetuada) {
            lastError = "005 Erro: Venda ainda não efetuada" ;
            return false ;
        }
        // id_sell is -1 only before any sale was started, so there is nothing to check before
        // clearing.
        if (this.summary.id_sell == -1) {
            clearVenda();
            return true ;
        }

        if ((this.summary.state == states.alterado) || (this.summary.state == states.existente)) {
            lastError = "004 Erro: compra ja persistida." ;
            return false ;
        }
        if (this.summary.payments.size() > 0) {
            lastError = "007 Erro: há pagamentos relacionados a esta venda" ;
            return false ;
        }
        for (sell_product prod : this.summary.products) {
            if (prod.deliveries.size() > 0) {
                lastError = "008 Erro: há entregas relacionadas a esta venda" ;
                return false ;
            }
        }
        clearVenda();
        return true ;
    }

    // Troca a data e o valor total da venda
    public boolean changeValue(Date datetime_sell, long total_value) {
        if (!efetuada) {
            lastError = "005 Erro: Venda ainda não efetuada" ;
            return false ;
        }
        // altera o estado inicial se estiver como existente para alterado
        if(summary.state == states.existente) {
            summary.state = states.alterado ;
        }
        if (datetime_sell != null) {
            this.summary.soldAt = datetime_sell ;
        }
        if (total_value > 0) {
            return newValue(total_value) ;
        }
        return true ;
    }

    // Retorna true se já declarou fechado
    public boolean isClosed() {
        // Only a non-null closure date counts as closed; getSell fills it from datetime_closure.
        return this.summary.closureAt != null ;
    }

    // Obtem a venda
    public boolean obtain(long id) {
        // Same load as the id constructor, but it returns getSell's result.
        return getSell(id);
    }

    // retorna informações resumidas da venda
    public sellSummary summary(){
        // null before efetuar or getSell, so callers must check the result before use.
        if (!efetuada)
            return null ;
        return  this.summary ;
    }

    // retorna a posicao de um produto no carrinho
    public int getProdPosition(long idSellProductPrice){
        // Deleted and removed products are still found, because their states are checked by the
        // callers; indexOf finds this same object since sell_product does not override equals.
        for (sell_product product : summary.products){
            if(product.id_sell_productPrice==idSellProductPrice)
                return summary.products.indexOf(product);
        }
        lastError = "003 Erro: productprice nao existe" ;
        return -1 ;
    }

    // retorna o produto a partir de seu id
    public sell_product getSellProduct(long idSellProductPrice){
        for (sell_product product : this.summary.products)
        {
            if (product.id_sell_productPrice == idSellProductPrice){
                return product ;
            }
        }
        lastError = "103 Erro: productprice nao existe" ;
        return null ;
    }

    // retorna a posicao de uma entrega do produto de uma venda
    public int getDeliPosition(sell_product product, long idDelivery){
        for (sell_delivery deli : product.deliveries){
            if(deli.id_delivery==idDelivery)
                return product.deliveries.indexOf(deli) ;
        }
        lastError = "019 Erro: entrega não existe na venda" ;
        return -1 ;
    }

    // retorna a entrega de um produto a partir de seu id
    public sell_delivery getDelivery(sell_product product, long idDelivery){
        for (sell_delivery deli : product.deliveries)
        {
            if (deli.id_delivery == idDelivery){
                return deli ;
            }
        }
        lastError = "019 Erro: entrega não existe na venda" ;
        return null ;
    }

    // retorna a posicao de um pagamento na compra
    public int getPaymPosition(long idPayment) {
        // Searches all payments including deleted ones and returns -1 with error 041 when none has
        // that id.
        for (sell_payment paym : this.summary.payments){
            if (paym.id_sell_payment == idPayment){
                return this.summary.payments.indexOf(paym) ;
            }
        }
        lastError = "041 Erro: Não há este pagamento nesta venda";
        return -1 ;
    }

    // retorna o pagamento a partir de seu id
    public sell_payment getPayment(long idPayment) {
        for (sell_payment paym : this.summary.payments){
            if (paym.id_sell_payment == idPayment){
                return paym ;
            }
        }
        lastError = "042 Erro: Não há este pagamento nesta venda";
        return null ;
    }

    // Altera o comentário de um produto de uma venda
    public boolean changeComments(long idSellProductPrice, String newcomment) {
        // Same comment text returns true without marking the product changed; otherwise an
        // existente product becomes alterado so save updates it.
        int position = getProdPosition(idSellProductPrice) ;

        if(position < 0)
        {
            return false ;
        }
        sell_product prod = summary.products.get(position) ;
        if((prod.state == states.deletado)|| (prod.state == states.removido))
        {
            lastError = "017 Erro: Elemento de venda deletado" ;
            return false ;
        }

        if(prod.comments.equals(newcomment))
            return true ;

        prod.comments = newcomment ;
        if(prod.state==states.existente)
            prod.state = states.alterado ;
        return  true ;
    }

    // Adiciona um código de produto na venda
    public long addProduct(long id_productPrice, long sell_value, long discount, int amount) {
        String sql ;

        long id_productCode = -1 ;
        long id_product = -1 ;
        sql = "select code.id_productCode, code.id_product from tbl_productPrice price " +
                "inner join tbl_productCode code on code.id_productCode=price.id_productCode " +
                "where id_productprice=" + id_productPrice ;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        try {
            if (c.getCount() < 1) {
                lastError = "003 Erro: id_productprice nao existe" ;
                return -1 ;
            }
            c.moveToFirst();
            id_productCode = c.getLong(c.getColumnIndex("id_productCode")) ;
            id_product = c.getLong(c.getColumnIndex("id_product")) ;
        }finally {
            if(c != null)
                c.close();
        }
        // -2 only if the found row itself holds -1 in those columns.
        if ((id_productCode == -1)||(id_product==-1))
            return -2;
        // The constructor draws the GUID used as the line id and later as the
        // tbl_sell_productPrice key.
        sell_product prod = new sell_product(id_productPrice, id_productCode) ;
        prod.id_product = id_product ;
        prod.unit_value = sell_value ;
        prod.discount = discount;
        prod.amount = amount;
        prod.state = states.novo ;
        prod.delivered = 0 ;
        prod.deliveries.clear();
        summary.products.add(prod) ;
        // The recalcula result is ignored, so the line is added even before a sale is started.
        recalcula();
        return prod.id_sell_productPrice ;
    }

    public boolean remProduct(sell_product prod) {
        return remProduct(prod.id_sell_productPrice) ;
    }

    // Remove um dado código de produto de uma venda
    public boolean remProduct(long idSellProductPrice) {

        // Deliveries are marked first because remDelivery refuses a product that is already
        // deleted.
        int position = getProdPosition(idSellProductPrice) ;
        if(position < 0)
            return false ;

        sell_product prod = summary.products.get(position) ;

        // Remove todas as entregas relacionadas a este código
        for (sell_delivery deli : prod.deliveries) {
            remDelivery(prod, deli) ;
        }

        // deletado makes recalcula skip the line and makes save delete its delivery and product
        // rows, after which it becomes removido.
        prod.state = states.deletado ;
        return recalcula();
    }

    // Altera o dados de preço de produto da venda
    public boolean changeProduct(long idSellProductPrice, long sell_value, int amount, long discount) {
        // A negative sell_value, amount or discount means "keep the current value";
        // changeSellAmout passes -1 for value and discount to change only the amount.
        int position = getProdPosition(idSellProductPrice) ;

        if(position < 0)
            return false ;

        sell_product prod = summary.products.get(position) ;

        if((prod.state == states.deletado)|| (prod.state == states.removido))
        {
            lastError = "017 Erro: Elemento de venda deletado" ;
            return false ;
        }
        boolean changeStatus = false ;
        if(prod.unit_value!=sell_value && sell_value>=0) {
            // Zero is raised to 1, e.g. a sell_value of 0 stores 1 cent and an amount of 0 stores
            // 1 unit.
            prod.unit_value = sell_value ==0 ? 1 : sell_value;
            changeStatus = true ;
        }
        if (prod.amount != amount && amount>=0){
            prod.amount = amount==0 ? 1 : amount ;
            changeStatus = true ;
        }
        if (prod.discount != discount && discount>=0){
            prod.discount = discount ;
            changeStatus = true ;
        }
        // recalcula runs only when a field really changed; an unchanged call returns true.
        if(changeStatus) {
            if(prod.state == states.existente)
                prod.state = states.alterado ;
            return  recalcula() ;
        }
        return true ;
    }

    // Gera/Retorna uma lista dos códigos de produtos incluídos até o momento
    public List<sell_product> Products() {
        // Returns a new list of live lines only (not criado, removido or deletado); the elements
        // are the same objects held in the summary.
        List<sell_product> prods = new ArrayList<sell_product>() ;

        for (sell_product prod : this.summary.products)
        {

            if((prod.state == states.criado) || (prod.state == states.removido) || (prod.state == states.deletado))
                continue ;
            prods.add(prod);
        }
        return prods ;
    }

    // Inclui uma entrega no Codigo de Produto de uma venda
    public boolean addDelivery(sell_product prod, origem origem, int amount, Date scheduledFor, boolean delivered) {
        Date deliveredAt ;
        if (delivered)
            deliveredAt = new Date();
        else
            deliveredAt = null ;
        return addDelivery(prod.id_sell_productPrice, origem, amount, scheduledFor, deliveredAt);
    }

    public boolean addDelivery(long idSellProductPrice, origem mOrigem, int amount, Date scheduledFor, Date deliveredAt) {

        // Rejects amounts below 1 and lines that are missing or deleted. The limit counts only
        // delivered units: amount 5 with 3 delivered refuses a request of 3, since 3 + 3 > 5.
        if (amount < 1) {
            lastError = "014 Erro: amount não pode ser zero" ;
            return false ;
        }
        int position = getProdPosition(idSellProductPrice) ;

        if(position < 0)
            return false ;

        if(position >= summary.products.size()){
            lastError = "013 Erro: produto não existe na venda" ;
            return false ;
        }
        sell_product prod = summary.products.get(position);

        if((prod.state == states.deletado)|| (prod.state == states.removido))
        {
            lastError = "017 Erro: Elemento de venda deletado" ;
            return false ;
        }

        if(prod.amount < (prod.delivered + amount))
        {
            lastError = "015 Erro: ResumedDelivery ultrapassa a quantidade de produtos" ;
            return false ;
        }


        // May queue a new inventory row when the code has none yet, so save must run for the
        // delivery's id_inventory to exist.
        long id_inventory = getInventory(prod.id_productCode) ;
        sell_delivery deli = new sell_delivery( prod.id_productprice) ;
        // Delivering now records a pending stock decrease; saveDeliveries applies it through
        // Inventory.remAmount and then zeroes it.
        if(deliveredAt != null)
            deli.qtAcertoEstoque -= amount ;
        deli.id_inventory = id_inventory ;
        deli.scheduledFor = scheduledFor;
        deli.deliveredAt = deliveredAt ;
        deli.amount = amount ;
        deli.state = states.novo ;
        deli.source = mOrigem ;
        prod.deliveries.add(deli) ;
        return recalcula() ;
    }

    // Remove uma entrega do Código de Produto da venda
    public boolean remDelivery(sell_product prod, sell_delivery deli) {
        // Looks the delivery up again by id, so the passed object only supplies the ids.
        return remDelivery(prod.id_sell_productPrice, deli.id_delivery) ;
    }

    public boolean remDelivery(long idSellProductPrice, long idDelivery) {

        // Marks a stored delivery deleted and, for one already delivered, books its amount back to
        // stock for the next save.
        int posprod = getProdPosition(idSellProductPrice) ;

        if(posprod < 0)
            return false ;

        sell_product prod = summary.products.get(posprod) ;

        if((prod.state == states.deletado)|| (prod.state == states.removido))
        {
            lastError = "017 Erro: Elemento de venda deletado" ;
            return false ;
        }

        int posdeli = getDeliPosition(prod, idDelivery) ;

        if(posdeli < 0) {
            lastError = "019 Erro: entrega não existe na venda" ;
            return  false ;
        }

        boolean changeState = false ;
        sell_delivery deli = prod.deliveries.get(posdeli) ;
        // Example: a saved delivery of 4 units with qtAcertoEstoque 0 ends with +4, so save
        // returns 4 units to stock; one delivered in this session goes from -4 back to 0.
        // A delivery already deleted or removed gave its stock back then.
        if ((deli.deliveredAt != null) && (deli.state != states.deletado) && (deli.state != states.removido)){
            deli.qtAcertoEstoque += deli.amount ;
            changeState = true ;
        }
        if(prod.state == states.existente) {
            prod.state = states.alterado ;
            changeState = true ;
        }
        // A stored delivery (existente or alterado) becomes deletado, because only those have a
        // row for save to delete; one added since the last save (novo) is just removido.
        if((deli.state == states.existente) || (deli.state == states.alterado)) {
            deli.state = states.deletado ;
            changeState = true ;
        }
        if(deli.state == states.novo) {
            deli.state = states.removido ;
            changeState = true ;
        }
        // recalcula runs only if a state or adjustment changed; otherwise the call returns true.
        return (changeState) ? recalcula() : true ;
    }

    // Troca alguns dados de uma entrega
    public boolean changeDelivery(sell_product prod, sell_delivery deli, origem mOrigem, int amount, Date scheduledFor, boolean delivered) {
        Date deliveredAt ;
        // A true delivered flag stamps the current time as the new delivery date.
        if (delivered)
            deliveredAt = new Date();
        else
            deliveredAt = null ;
        return changeDelivery(prod.id_sell_productPrice, deli.id_delivery,  mOrigem, amount, scheduledFor, deliveredAt);
    }
    /**
     * Edits one delivery of a live line. A delivery date is accepted only for estoque origin
     * (error 040). A change of origin or amount rebuilds the line's deliveries; otherwise only the
     * dates and the stock adjustment are updated in place.
     */
    public boolean changeDelivery(long idSellProductPrice, long idDelivery,origem mOrigem, int amount, Date scheduledFor, Date deliveredAt) {
        int posprod = getProdPosition(idSellProductPrice) ;

        if(posprod < 0)
            return false ;

        sell_product prod = summary.products.get(posprod) ;

        if((prod.state == states.deletado)|| (prod.state == states.removido))
        {
            lastError = "017 Erro: Elemento de venda deletado" ;
            return false ;
        }
        int posdeli = getDeliPosition(prod, idDelivery) ;

        if(posdeli < 0)
            return false ;
        if(deliveredAt!= null && mOrigem != origem.estoque){
            lastError = "040 Erro: Entrega realizada sem sair do estoque" ;
            return false ;
        }
        sell_delivery deli = prod.deliveries.get(posdeli) ;

        // Origem ou quantidade mudou: recria a entrega e redistribui o restante como pedido
        if (!(deli.source == mOrigem) || !(deli.amount == amount)){
            addDelivery(prod.id_sell_productPrice, mOrigem, amount, scheduledFor, deliveredAt) ;
            remDelivery(prod, deli) ;
            int totalScheduled = 0;
            for (sell_delivery mDelivery: prod.deliveries){
                if ((mDelivery.state == states.removido) || (mDelivery.state == states.deletado)) {
                    continue;
                }
                if(mDelivery.scheduledFor !=null){
                    totalScheduled += mDelivery.amount;
                }
                else{
                    // Unscheduled novo deliveries, including the one just added, are kept.
                    if (mDelivery.state == states.novo) {
                        continue;
                    }
                    remDelivery(prod, mDelivery);
                }
            }
            int totalNewPedido;
            if(scheduledFor==null&&deliveredAt==null)
                totalNewPedido = prod.amount - totalScheduled - amount;
            else
                totalNewPedido = prod.amount - totalScheduled;
            return addDelivery(prod.id_sell_productPrice, origem.pedido, totalNewPedido, null, null);
        }

        int differenceAmount = amount - deli.amount ;

        boolean changeStatus = false ;

        // Restaura estoque anterior baseando-se na venda persistida
        if (deli.source == origem.estoque)
        {
            if(differenceAmount != 0)
            {
                if (deli.deliveredAt != null){
                    deli.qtAcertoEstoque += differenceAmount ;
                }

                changeStatus = true ;
            }
        }
        // A delivery that becomes delivered takes its amount from stock at the next save.
        if ((deli.deliveredAt == null) && (deliveredAt != null)){
            deli.qtAcertoEstoque -= deli.amount ;

        }
        // Undelivering books the amount back to stock and clears the date.
        if ((deli.deliveredAt != null) && (deliveredAt == null)) {
            deli.qtAcertoEstoque += deli.amount ;
            deli.deliveredAt = null ;
            changeStatus = true ;
        }
        // Dates are compared by reference, so a different Date object with the same time still
        // counts as a change.
        if(scheduledFor!=null&&(deli.scheduledFor!=scheduledFor)){
            deli.scheduledFor=scheduledFor;
            changeStatus = true ;
        }
        if(deliveredAt!=null&&(deli.deliveredAt!=deliveredAt)){
            deli.deliveredAt=deliveredAt;
            // A delivery with no scheduled date takes the delivery date as its schedule, so it is
            // counted as scheduled from then on.
            if(deli.scheduledFor==null)
                deli.scheduledFor=deliveredAt;
            changeStatus = true ;
        }
        // Only an existente delivery is moved to alterado and triggers recalcula; a novo one keeps
        // its state and is inserted by save with the new values.
        if(changeStatus && deli.state == states.existente) {
            deli.state = states.alterado ;
            return  recalcula() ;
        }
        return true;
    }

    // Altera a quantidade atual de um produto
    public boolean changeSellAmout(sell_product prod, int newAmount){

        // Changes a line's amount and redistributes its deliveries between stock and order; the
        // result is true only when a new delivery was added.
        boolean retStatus = false;

        if ((prod.state == states.deletado) || (prod.state == states.removido)) {
            lastError = "017 Erro: Elemento de venda deletado";
            retStatus = false;
            return retStatus;
        }

        //instancia objeto Inventory
        Inventory mInventory;

        try {
            // Inventory supplies the current free stock of the product; if it cannot be built the
            // amount is left unchanged.
            mInventory = new Inventory(prod.id_product);
        } catch (Exception e) {
            Log.i(AppData.TAG_APP_NAME, "Inventory não foi instanciada");
            return false;
        }
        if(newAmount<= 0) {
            Log.i(AppData.TAG_APP_NAME, "newAmount <= 0");
            retStatus = false;
            return retStatus;
        }

        int differenceAmount;

        differenceAmount = newAmount - prod.amount;

        int totalScheduled      = 0;
        int totalNotScheduled   = 0;

        int totalEstoqueScheduled       = 0;
        int totalEstoqueNotScheduled    = 0;
        int totalPedidoScheduled        = 0;
        int totalPedidoNotScheduled     = 0;
        boolean changeStatus = false ;
        // Sets the new amount first, keeping the sell value and discount, so the later addDelivery
        // calls check against the new amount.
        changeProduct(prod.id_sell_productPrice, -1, newAmount, -1) ;
        for (sell_delivery mDelivery: prod.deliveries){
            if ((mDelivery.state == states.removido) || (mDelivery.state == states.deletado)) {
                continue;
            }
            if ( mDelivery.scheduledFor == null){
                totalNotScheduled += mDelivery.amount;
                if(mDelivery.source == origem.estoque)
                    totalEstoqueNotScheduled += mDelivery.amount;
                else
                    totalPedidoNotScheduled += mDelivery.amount;
            }
            if ( mDelivery.scheduledFor != null){
                totalScheduled      += mDelivery.amount;
                if(mDelivery.source == origem.estoque)
                    totalEstoqueScheduled += mDelivery.amount;
                else
                    totalPedidoScheduled += mDelivery.amount;
            }
        }

        // Stock already given to this line's estoque deliveries counts as available to the line,
        // on top of the free stock.
        int totalInventoryAvalable = (int)mInventory.getAvailable()+totalEstoqueNotScheduled+totalEstoqueScheduled;

        //Se a quantidade diminuiu remove todas as entregas; em ambos os casos redistribui o que nenhuma entrega cobre
        if (differenceAmount <= 0){
            // A decrease marks all deliveries deleted and redistributes the whole new amount; the
            // counters are zeroed so new deliveries are created instead of merged. An unchanged
            // amount adds only the units no live delivery holds, e.g. all of a line just added.
            // Example: 8 reduced to 5 with 1 free unit and 3 units on stock deliveries adds a
            // stock delivery of 4 and an order of 1.
            if(differenceAmount < 0){
                for (sell_delivery mDelivery: prod.deliveries){
                    remDelivery(prod, mDelivery);
                }
                totalScheduled = totalNotScheduled = totalEstoqueNotScheduled = totalPedidoNotScheduled = totalEstoqueScheduled = 0;
            }
            differenceAmount = newAmount - totalScheduled - totalNotScheduled;
        }

        //quantidade aumentou deve ser repartido de acordo com a situação
        if( differenceAmount!=0) {
            if (differenceAmount > 0) {
                //soma diferenca ao estoque
                if(totalInventoryAvalable>totalEstoqueScheduled){
                    // Stock share: what is available minus what stock deliveries already hold,
                    // capped at the increase. Example: 5 raised to 8 with 1 free unit and an
                    // unscheduled stock delivery of 2 gives value 1, so that delivery grows to 3.
                    int value = totalInventoryAvalable - totalEstoqueScheduled - totalEstoqueNotScheduled;
                    value = value>differenceAmount ? differenceAmount : value;
                    if(totalEstoqueNotScheduled > 0){
                        for (sell_delivery mDelivery : prod.deliveries) {
                            //Soma no estoque caso exista entrega no estoque ainda não agendada
                            if ((mDelivery.source == origem.estoque) && mDelivery.state != states.deletado && mDelivery.state != states.removido && mDelivery.scheduledFor == null) {
                                mDelivery.amount += value ;
                                differenceAmount -= value;
                                if (mDelivery.state == states.existente)
                                    mDelivery.state = states.alterado;
                                changeStatus = true;
                                break;
                            }
                        }
                    }
                    else{
                        addDelivery(prod.id_sell_productPrice, origem.estoque, value, null, null);
                        differenceAmount-=value;
                        retStatus = true;
                    }
                }
                //insere como pedido
                if ( differenceAmount > 0 ){
                    //Se ja existir entrega pedido com null somando a quantidade
                    if (totalPedidoNotScheduled > 0){
                        for (sell_delivery mDelivery : prod.deliveries) {
                            //Encontra uma parcela de pedido não agendada para ser agrupada
                            if ( (mDelivery.source == origem.pedido)
                                    && mDelivery.state != states.deletado
                                    && mDelivery.state != states.removido
                                    && mDelivery.scheduledFor == null){
                                mDelivery.amount += differenceAmount;
                                if (mDelivery.state == states.existente)
                                    mDelivery.state = states.alterado;
                                changeStatus = true;
                                break;
                            }
                        }

                    }
                    else{
                        // Insere nova entrega como pedido
                        addDelivery(prod.id_sell_productPrice, origem.pedido, differenceAmount, null, null);
                        retStatus = true;
                    }
                }
            }
        }

        // Merged deliveries need recalcula here because no addDelivery call did it.
        if(changeStatus) {

            recalcula();


        }

        return retStatus;
    }

    /**
     * Units this line could take from stock: free stock plus everything its live stock deliveries
     * already hold, scheduled or not; 0 when Inventory cannot be built.
     */
    public int getInventoryAvailable(sell_product prod){

        int totalEstoqueScheduled       = 0;
        int totalEstoqueNotScheduled    = 0;

        int totalEstoqueDelivery = 0;

        //Percorre as entregas
        for (sell_delivery mDelivery: prod.deliveries){
            if ((mDelivery.state == states.removido) || (mDelivery.state == states.deletado)) {
                continue;
            }
            if ((mDelivery.scheduledFor == null)) {
                if (mDelivery.source == origem.estoque)
                    totalEstoqueNotScheduled += mDelivery.amount;
            }
            if ((mDelivery.scheduledFor != null)){
                if (mDelivery.source == origem.estoque)
                    totalEstoqueScheduled += mDelivery.amount;
            }
        }
        totalEstoqueDelivery = totalEstoqueScheduled + totalEstoqueNotScheduled;

        //instancia objeto Inventory
        Inventory mInventory;

        try {
            mInventory = new Inventory(prod.id_product);
        } catch (Exception e) {
            Log.i(AppData.TAG_APP_NAME, "Inventory não foi instanciada");
            return 0;
        }

        return (int)mInventory.getAvailable()+totalEstoqueDelivery;
    }

    /**
     * Upper limit for an edited delivery's amount with the new origin mOrigem: the line amount
     * minus what is already scheduled, and for stock also what stock can supply. A scheduled
     * delivery adds its own amount back, because it is inside the scheduled totals.
     */
    public int maxAmountForDelivery(sell_product prod, sell_delivery deli, origem mOrigem) {

        int totalScheduled          = 0;
        int totalNotScheduled       = 0;
        int totalEstoqueScheduled   = 0;
        int totalEstoqueNotScheduled= 0;
        int totalPedidoScheduled    = 0;
        int totalPedidoNotScheduled = 0;

        //Calcula totais que estão agendados e não agendados
        for (sell_delivery mDelivery: prod.deliveries){
            if ((mDelivery.state == states.removido) || (mDelivery.state == states.deletado)) {
                continue;
            }
            if ( mDelivery.scheduledFor == null){
                totalNotScheduled += mDelivery.amount;
                if(mDelivery.source == origem.estoque)
                    totalEstoqueNotScheduled += mDelivery.amount;
                else
                    totalPedidoNotScheduled += mDelivery.amount;
            }
            if ( mDelivery.scheduledFor != null){
                totalScheduled      += mDelivery.amount;
                if(mDelivery.source == origem.estoque)
                    totalEstoqueScheduled += mDelivery.amount;
                else
                    totalPedidoScheduled += mDelivery.amount;
            }
        }
        int totalEstoqueDelivery = totalEstoqueScheduled + totalEstoqueNotScheduled;
        int totalPedido = totalPedidoScheduled + totalPedidoNotScheduled;

        //instancia objeto Inventory
        Inventory mInventory;

        try {
            mInventory = new Inventory(prod.id_product);
        } catch (Exception e) {
            Log.i(AppData.TAG_APP_NAME, "Inventory não foi instanciada");
            return 0;
        }

        int totalAvailableEstoque = (int)mInventory.getAvailable()+totalEstoqueDelivery;

        int maxAvailableEstoque;
        int maxAvailableProd;

        // Example: amount 10, 3 units scheduled from stock, 2 scheduled as order, an unscheduled
        // stock delivery of 4 and 1 free unit: available 1+7=8, stock limit 8-3=5, line limit
        // 10-3-2=5, result 5.
        // A new delivery (deli null) has no date and holds no stock yet, like an unscheduled order.
        if(deli != null && deli.source == origem.estoque && mOrigem == origem.estoque){
            if(deli.scheduledFor == null){
                maxAvailableEstoque = totalAvailableEstoque - totalEstoqueScheduled;
                maxAvailableProd = prod.amount-totalEstoqueScheduled-totalPedidoScheduled;
            }
            else{
                maxAvailableEstoque = totalAvailableEstoque - totalEstoqueScheduled + deli.amount;
                maxAvailableProd = prod.amount-totalEstoqueScheduled-totalPedidoScheduled + deli.amount;
            }
            maxAvailableProd = maxAvailableEstoque > maxAvailableProd ? maxAvailableProd : maxAvailableEstoque;
        }
        else if((deli == null || deli.source == origem.pedido) && mOrigem == origem.estoque){
            if(deli == null || deli.scheduledFor == null){
                maxAvailableEstoque = totalAvailableEstoque - totalEstoqueScheduled;
                maxAvailableProd = prod.amount-totalEstoqueScheduled-totalPedidoScheduled;
            }
            else{
                // A scheduled order delivery turning into stock gives its amount back to the line
                // limit only, since it never held stock.
                maxAvailableEstoque = totalAvailableEstoque - totalEstoqueScheduled;
                maxAvailableProd = prod.amount-totalEstoqueScheduled-totalPedidoScheduled + deli.amount;

            }
            maxAvailableProd = maxAvailableEstoque > maxAvailableProd ? maxAvailableProd : maxAvailableEstoque;
        }
        else if(mOrigem == origem.pedido){
            if(deli == null || deli.scheduledFor == null){
                maxAvailableProd = prod.amount-totalEstoqueScheduled-totalPedidoScheduled;
            }
            else{
                maxAvailableProd = prod.amount - totalEstoqueScheduled - totalPedidoScheduled + deli.amount;
            }
        }
        else {
            // Any other combination falls back to the full line amount.
            maxAvailableProd = prod.amount;
        }
        return maxAvailableProd;
    }

    // Faz um novo pagamento
    public boolean addPayment(long pay_value, Date paidAt, pay_form payForm, short installments) {
        // Payments below 1 cent are rejected; the new payment gets its GUID at once and is
        // inserted by save.
        if (pay_value < 1) {
            lastError = "020 Erro: valor do pagamento nulo ou negativo" ;
            return false ;
        }
        sell_payment paym = new sell_payment(true) ;
        paym.value = pay_value ;
        paym.state = states.novo ;
        if (paidAt == null)
            paym.date = new Date();
        else
            paym.date = paidAt ;
        paym.payForm = payForm ;
        // Installments are capped by the form's qtd, e.g. 6 requested with qtd 3 stores 3; payForm
        // must not be null here, and zero or fewer installments keep the default of 1.
        if (installments>0) {
            paym.installments = installments > payForm.qtd ? payForm.qtd : installments;
        }
        this.summary.payments.add(paym);
        return recalcula() ;
    }

    // Remove o pagamento
    public boolean remPayment(sell_payment paym) {
        return remPayment(paym.id_sell_payment) ;
    }

    public boolean remPayment(long idPayment) {
        // A stored payment is only marked deletado so save deletes its row; an unsaved one is
        // dropped from the list at once.
        int position = getPaymPosition(idPayment) ;

        if(position < 0)
            return false ;

        sell_payment paym = this.summary.payments.get(position) ;

        if(paym.state == states.existente) {
            paym.state = states.deletado ;
            return  recalcula() ;
        }
        this.summary.payments.remove(paym) ;
        return  recalcula() ;
    }

    // Troca alguns dados de um pagamento
    public boolean changePayment(sell_payment paym, long pay_value, Date paidAt, pay_form payForm, short installments) {
        return changePayment(paym.id_sell_payment, pay_value, paidAt, payForm, installments) ;
    }

    private void copyPaym(sell_payment toPaym, sell_payment fromPaym) {
        toPaym.id_sell_payment = fromPaym.id_sell_payment;
        toPaym.payForm = fromPaym.payForm  ;
        toPaym.installments = fromPaym.installments ;
        toPaym.date = fromPaym.date ;
        toPaym.state = fromPaym.state ;
        toPaym.value = fromPaym.value  ;
    }

    /**
     * Zero or null arguments keep the current value; installments are capped by the payment's form
     * after any form change, e.g. 4 requested on a form with qtd 2 stores 2.
     */
    public boolean changePayment(long idPayment, long pay_value, Date paidAt, pay_form payForm, short installments) {
        int position = getPaymPosition(idPayment) ;

        if(position < 0)
            return false ;

        sell_payment paym = this.summary.payments.get(position) ;

        sell_payment back = new sell_payment() ;
        copyPaym(back, paym);

        if (payForm != null) {
            paym.payForm = payForm;
        }
        if (installments>0) {
            paym.installments = installments > paym.payForm.qtd ? paym.payForm.qtd : installments;
        }
        if (paidAt != null) {
            paym.date = paidAt ;
        }
        if (pay_value > 0) {
            paym.value = pay_value ;
        }
        // Only a stored payment moves to alterado; a novo one stays novo and is inserted with the
        // new values.
        if (paym.state == states.existente) {
            paym.state = states.alterado ;
        }
        return recalcula() ;
    }

    // Gera/Retorna uma lista das entregas
    public List<sell_delivery> Deliveries(sell_product prod) {

        // Returns a new list of live deliveries only; deleted and removed ones stay on the product
        // for save.
        List<sell_delivery> delis = new ArrayList<sell_delivery>() ;

        for (sell_delivery deli : prod.deliveries)
        {
            if((deli.state == states.criado) || (deli.state == states.removido) || (deli.state == states.deletado))
                continue ;
            delis.add(deli);
        }
        return delis ;
    }

    // Gera/Retorna uma lista das formas de pagamentos
    public List<pay_form> PayForms() {
        // The live list itself, not a copy, so changes by the caller affect this object.
        return this.pay_forms ;
    }

    // Gera/Retorna uma lista dos pagamentos efetuados
    public List<sell_payment> Payments() {
        // Returns a new list of live payments only, leaving deleted ones for save.
        List<sell_payment> payms = new ArrayList<sell_payment>() ;

        for (sell_payment paym : this.summary.payments)
        {
            if((paym.state == states.criado) || (paym.state == states.removido) || (paym.state == states.deletado))
                continue ;
            payms.add(paym);
        }
        return payms ;
    }

    /**
     * Called by save inside its transaction for each non-removed product. For each delivery it
     * first applies the pending stock change through Inventory (positive adds, negative removes)
     * and zeroes it, then writes the row by state. A failed write sets the error, ends the
     * transaction without marking it successful and returns false.
     */
    private boolean saveDeliveries(sell_product prod) {
        ContentValues cv ;
        String where ;
        String dtupdt = UtilsDates.serverDateToString();
        for (sell_delivery deli : prod.deliveries) {
            // Zeroed only after Inventory.save, so a failure leaves the adjustment pending for a
            // later save.
            if (deli.qtAcertoEstoque != 0){
                try {
                    Inventory inventory = new Inventory(prod.id_product) ;
                    if(deli.qtAcertoEstoque > 0)
                        inventory.addAmount(deli.qtAcertoEstoque, prod.id_productCode) ;
                    else
                        inventory.remAmount(-deli.qtAcertoEstoque, prod.id_productCode) ;
                    inventory.save();
                    deli.qtAcertoEstoque = 0 ;
                } catch (Exception e) {
                    Log.i(AppData.TAG_APP_NAME, "Situacao impossivel na venda. Produto nao existe") ;
                    AppCore.dal().DatabaseConnection.endTransaction();
                    return false ;
                }
            }
            cv = new ContentValues(10) ;
            cv.put("id_sell_productPrice", prod.id_sell_productPrice) ;
            cv.put("id_inventory", deli.id_inventory) ;
            cv.put("amount", deli.amount) ;
            // Stored as 0 for estoque and 1 for pedido, the mapping getProductDeliveries reads
            // back.
            cv.put("source", ((deli.source == origem.estoque) ? 0 : 1)) ;
            cv.put("scheduled_date", (deli.scheduledFor == null) ? null : sdfDB.format(deli. scheduledFor)) ;
            cv.put("delivery_date", (deli.deliveredAt == null) ? null : sdfDB.format(deli. deliveredAt)) ;
            cv.put("updated_at", dtupdt) ;
            // States other than novo, alterado and deletado write nothing; only the stock
            // adjustment above applies to them.
            switch (deli.state) {
                case novo:
                    cv.put("id_delivery", deli.id_delivery) ;
                    if ( AppCore.dal().DatabaseConnection.insert("tbl_delivery", null, cv) < 0) {
                        lastError = "023 Erro: falha inserindo delivery" ;
                        AppCore.dal().DatabaseConnection.endTransaction();
                        return false ;
                    }
                    try {
                        // Each write is followed by setPathUpdated with the same table, id and
                        // timestamp; an exception there is rethrown unchecked and stops the save.
                        AppCore.dal().setPathUpdated("tbl_delivery", deli.id_delivery, cv.getAsString("updated_at")) ;
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    deli.state = states.existente ;
                    break;
                case alterado:
                    where = "id_delivery=" + deli.id_delivery ;
                    if ( AppCore.dal().DatabaseConnection.update("tbl_delivery", cv, where,null) < 0) {
                        lastError = "027 Erro: falha atualizando delivery" ;
                        AppCore.dal().DatabaseConnection.endTransaction();
                        return false ;
                    }
                    try {
                        AppCore.dal().setPathUpdated("tbl_delivery", deli.id_delivery, cv.getAsString("updated_at")) ;
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    deli.state = states.existente ;
                    break;
                case deletado:
                    where = "id_delivery=" + deli.id_delivery ;
                    if ( AppCore.dal().simpleDelete("tbl_delivery", where,null) < 0) {
                        lastError = "027 Erro: falha atualizando delivery" ;
                        AppCore.dal().DatabaseConnection.endTransaction();
                        return false ;
                    }
                    // removido stops later saves from trying to delete the row again.
                    deli.state = states.removido ;
                    break;

            }
        }
        return true ;
    }

    private void saveDeliveries() {
        ContentValues cv ;
        String where ;
        String dtupdt = UtilsDates.serverDateToString();

        for (prod_inventory inventory : this.inventories) {
            cv = new ContentValues(10);
            cv.put("id_store", id_store);
            cv.put("id_productCode", inventory.id_productCode);
            cv.put("amount", inventory.amount);
            cv.put("reserved", 0);
            cv.put("maximum", 0);
            cv.put("minimum", 0);
            cv.put("location", "");
            cv.put("updated_at", dtupdt);
            switch (inventory.state) {
                case novo:
                    cv.put("id_inventory", inventory.id_inventory);
                    AppCore.dal().DatabaseConnection.insert("tbl_inventory", null, cv);
                    try {
                        AppCore.dal().setPathUpdated("tbl_inventory", inventory.id_inventory, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    inventory.state = states.existente;
                    break;
                case alterado:
                    where = "id_inventory=" + inventory.id_inventory;
                    AppCore.dal().DatabaseConnection.update("tbl_inventory", cv, where, null);
                    try {
                        AppCore.dal().setPathUpdated("tbl_inventory", inventory.id_inventory, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    inventory.state = states.existente;
                    break;
            }
        }
    }

    /**
     * Writes the queued inventory rows: novo is inserted, alterado updated and both become
     * existente. It runs before save opens its transaction, so these writes are outside it.
     */
    private void saveInventories() {
        ContentValues cv ;
        String where ;
        String dtupdt = UtilsDates.serverDateToString();

        for (prod_inventory inventory : this.inventories) {
            cv = new ContentValues(10);
            cv.put("id_store", id_store);
            cv.put("id_productCode", inventory.id_productCode);
            cv.put("amount", inventory.amount);
            cv.put("maximum", 0);
            cv.put("minimum", 0);
            cv.put("location", "");
            cv.put("updated_at", dtupdt);
            switch (inventory.state) {
                case novo:
                    cv.put("id_inventory", inventory.id_inventory);
                    AppCore.dal().DatabaseConnection.insert("tbl_inventory", null, cv);
                    try {
                        AppCore.dal().setPathUpdated("tbl_inventory", inventory.id_inventory, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    inventory.state = states.existente;
                    break;
                case alterado:
                    where = "id_inventory=" + inventory.id_inventory;
                    AppCore.dal().DatabaseConnection.update("tbl_inventory", cv, where, null);
                    try {
                        AppCore.dal().setPathUpdated("tbl_inventory", inventory.id_inventory, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    inventory.state = states.existente;
                    break;
            }
        }
    }

    /**
     * Fallback user for sales without one: the first row of Tbl_user, or -1 when the table is
     * empty.
     */
    public long returnIdUser(){
        long id_user = -1;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(
                "select id_user from Tbl_user", null);
        try {
            if (c.getCount() > 0){
                c.moveToFirst();
                id_user = c.getLong(c.getColumnIndex("id_user"));
            }
        }finally {
            if(c != null)
                c.close();
        }
        return id_user;
    }

    // Salva a venda - retorna true se tudo der certo
    public boolean save() {
        // Writes the sale: queued inventories, then a transaction with the header, each product's
        // deliveries and row, and the payments. It is committed only at the end, and every element
        // state is moved to existente or removido.
        ContentValues cv ;
        String where ;
        if (!efetuada) {
            lastError = "005 Erro: Venda ainda não efetuada" ;
            return false ;
        }
        saveInventories() ;
        // Grava conforme estado Inicial!!!

        String dtupdt = UtilsDates.serverDateToString();

        AppCore.dal().DatabaseConnection.beginTransaction();

        // Gera a compra se ainda não estiver criada
        if (summary.state == states.novo) {
            cv = new ContentValues(10) ;
            String dtsell = null ;
            if (this.summary.soldAt != null) {
                dtsell = sdfDB.format(this.summary.soldAt);
            }
            String dtclos = null ;
            if (this.summary.closureAt != null) {
                dtclos = sdfDB.format(this.summary.closureAt);
            }

            if(summary.id_user < 1) {
                summary.id_user = returnIdUser();
                if(summary.id_user < 1) {
                    lastError = "010 Erro: id_user não existe" ;
                    AppCore.dal().DatabaseConnection.endTransaction();
                    return false ;
                }
            }

            cv.put("id_sell", summary.id_sell) ;
            cv.put("id_user", summary.id_user) ;
            cv.put("id_customer", summary.id_customer) ;
            cv.put("datetime_sell", dtsell) ;
            cv.put("datetime_closure", dtclos) ;
            cv.put("sell_code", 1) ;
            cv.put("discount_coupon", "") ;
            cv.put("updated_at", dtupdt) ;
            if ( AppCore.dal().DatabaseConnection.insert("tbl_sell", null, cv) < 0) {
                lastError = "021 Erro: falha inserindo Venda no DB" ;
                AppCore.dal().DatabaseConnection.endTransaction();
                return false ;
            }
            try {
                AppCore.dal().setPathUpdated("tbl_sell", summary.id_sell, cv.getAsString("updated_at")) ;
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }

            // existente after the insert, so the update block below is skipped for a sale written
            // just now.
            this.summary.state = states.existente ;
        }
        // Atualiza a compra se justo: já existente mas foi alterado seu estado
        if (this.summary.state == states.alterado) {
            cv = new ContentValues(10) ;
            String dtsell = null ;
            if (this.summary.soldAt != null) {
                dtsell = sdfDB.format(this.summary.soldAt);
            }
            String dtclos = null ;
            if (this.summary.closureAt != null) {
                dtclos = sdfDB.format(this.summary.closureAt);
            }
            where = "id_sell=" + this.summary.id_sell ;

            cv.put("id_customer", this.summary.id_customer) ;
            cv.put("datetime_sell", dtsell) ;
            cv.put("datetime_closure", dtclos) ;
            cv.put("discount_coupon", "") ;
            cv.put("updated_at", dtupdt) ;
            if ( AppCore.dal().DatabaseConnection.update("tbl_sell", cv, where,null) < 0) {
                lastError = "025 Erro: falha atualizando Venda" ;
                AppCore.dal().DatabaseConnection.endTransaction();
                return false ;
            }
            try {
                AppCore.dal().setPathUpdated("tbl_sell", summary.id_sell, cv.getAsString("updated_at")) ;
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }
            this.summary.state = states.existente ;
        }
        if (this.summary.state != states.deletado) {
            // A venda deve existir, seja lá desde há salva já, ou tenha sido incluída agora...
            //  A gente insere ou atualiza os produtos
            for (sell_product prod : this.summary.products) {
                cv = new ContentValues();
                cv.put("id_sell", this.summary.id_sell);
                cv.put("id_productPrice", prod.id_productprice);
                // Product prices and discounts are stored as currency units (1250 becomes 12.5),
                // while payment amounts below are stored as the raw cent value.
                cv.put("sell_price", toMoney(prod.unit_value));
                cv.put("discount", toMoney(prod.discount));
                cv.put("amount", prod.amount);
                cv.put("source", "");
                cv.put("comments", prod.comments);
                cv.put("updated_at", dtupdt);
                // Deliveries are written before their product row; a false return here leaves the
                // product and payments unsaved.
                if ((prod.state != states.removido)  && (this.saveDeliveries(prod) == false))
                    return false;
                switch (prod.state) {
                    case novo:
                        cv.put("id_sell_productPrice", prod.id_sell_productPrice);
                        if (AppCore.dal().DatabaseConnection.insert("tbl_sell_productPrice", null, cv) < 0) {
                            lastError = "022 Erro: falha inserindo produto";
                            AppCore.dal().DatabaseConnection.endTransaction();
                            return false;
                        }
                        try {
                            AppCore.dal().setPathUpdated("tbl_sell_productPrice", prod.id_sell_productPrice, cv.getAsString("updated_at"));
                        } catch (Exception exc) {
                            throw new RuntimeException(exc);
                        }
                        prod.state = states.existente;
                        break;
                    case alterado:
                        where = "id_sell_productPrice=" + prod.id_sell_productPrice;
                        if (AppCore.dal().DatabaseConnection.update("tbl_sell_productPrice", cv, where, null) < 0) {
                            lastError = "026 Erro: falha atualizando produto";
                            AppCore.dal().DatabaseConnection.endTransaction();
                            return false;
                        }
                        try {
                            AppCore.dal().setPathUpdated("tbl_sell_productPrice", prod.id_sell_productPrice, cv.getAsString("updated_at"));
                        } catch (Exception exc) {
                            throw new RuntimeException(exc);
                        }
                        prod.state = states.existente;
                        break;
                    // Deletes the line's delivery rows and its own row, then marks it removido so
                    // later saves skip it.
                    case deletado:
                        where = "id_sell_productPrice=" + prod.id_sell_productPrice;
                        AppCore.dal().simpleDelete("tbl_delivery", where, null);
                        AppCore.dal().simpleDelete("tbl_sell_productPrice", where, null);
                        prod.state = states.removido;
                        break;

                }
            }
            // A gente insere ou atualiza os pagamentos
            for (sell_payment paym : this.summary.payments) {
                cv = new ContentValues(10) ;
                String dtpaym = null ;
                if (paym.date != null) {
                    dtpaym = sdfDB.format(paym.date);
                }
                where = "id_sell_payment=" + paym.id_sell_payment ;
                cv.put("id_sell", summary.id_sell) ;
                // payForm must be set here; getSell leaves it null when the stored form id is not
                // in pay_forms.
                cv.put("id_payment_form", paym.payForm.id) ;
                cv.put("amount", paym.value) ;
                cv.put("installments", paym.installments) ;
                cv.put("payment_date", dtpaym) ;
                cv.put("updated_at", dtupdt) ;
                switch (paym.state) {
                    case novo:
                        cv.put("id_sell_payment", paym.id_sell_payment) ;
                        if ( AppCore.dal().DatabaseConnection.insert("tbl_sell_payment", null, cv) < 0) {
                            lastError = "024 Erro: falha inserindo pagamento" ;
                            AppCore.dal().DatabaseConnection.endTransaction();
                            return false ;
                        }
                        try {
                            AppCore.dal().setPathUpdated("tbl_sell_payment", paym.id_sell_payment, cv.getAsString("updated_at")) ;
                        } catch (Exception exc) {
                            throw new RuntimeException(exc);
                        }

                        paym.state = states.existente ;
                        break ;
                    case alterado:
                        if ( AppCore.dal().DatabaseConnection.update("tbl_sell_payment", cv, where,null) < 0) {
                            lastError = "024 Erro: falha inserindo pagamento" ;
                            AppCore.dal().DatabaseConnection.endTransaction();
                            return false ;
                        }
                        try {
                            AppCore.dal().setPathUpdated("tbl_sell_payment", paym.id_sell_payment, cv.getAsString("updated_at")) ;
                        } catch (Exception exc) {
                            throw new RuntimeException(exc);
                        }
                        paym.state = states.existente ;
                        break ;
                    case deletado:
                        AppCore.dal().simpleDelete("tbl_sell_payment", where,null) ;
                        paym.state = states.removido ;
                        break ;

                }
            }
            // Marks the transaction successful so everything since beginTransaction is committed.
            AppCore.dal().DatabaseConnection.setTransactionSuccessful();
            AppCore.dal().DatabaseConnection.endTransaction();
            return true ;
        } else
        {
            // For a deleted sale it removes every delivery, product, payment and header row and
            // then clears the object.
            for (sell_product prod : this.summary.products) {
                where = "id_sell_productPrice=" + prod.id_sell_productPrice;
                AppCore.dal().simpleDelete("tbl_delivery", where, null);
            }
            where = "id_sell=" + this.summary.id_sell;
            AppCore.dal().simpleDelete("tbl_sell_productPrice", where, null);
            AppCore.dal().simpleDelete("tbl_sell_payment", where, null);
            AppCore.dal().simpleDelete("tbl_sell", where, null);
            this.clearVenda();
        }
        return true ;
    }

    // Estrutura de dados do pagamento
    public class sell_payment
    {
        public long id_sell_payment ;
        public pay_form payForm ;
        public short installments ;
        public long value ;
        public Date date ;
        public states state ;

        /**
         * No GUID is drawn; getSell overwrites the id with the stored one.
         */
        sell_payment() {
            this.id_sell_payment = -1 ;
            this.payForm = null ;
            this.installments = 1 ;
            this.value = 0 ;
            this.date = new Date() ;
            this.state = states.criado ;
        }

        /**
         * true draws a new GUID so save can insert the row with a known id.
         */
        sell_payment(boolean newPayment) {
            this.id_sell_payment =  newPayment ? AppCore.dal().getNextGUID("tbl_sell_payment") : -1 ;
            this.payForm = null ;
            this.installments = 1 ;
            this.value = 0 ;
            this.date = new Date() ;
            this.state = states.criado ;
        }
    }

    //Estrutura de dados dos produtos em estoque
    public class prod_inventory {
        /**
         * saveInventories writes id_inventory, id_productCode, amount and state; sold and
         * receivable are only set to 0 by getInventory.
         */
        public long id_inventory ;
        public long id_productCode ;
        public int amount ;
        public int sold ;
        public int receivable ;
        states state ;
    }

    // Estrutura de dados da entrega do produo
    public enum origem
    {
        /**
         * Written as 0 for estoque and 1 for pedido.
         */
        estoque,
        pedido
    }

    public class  sell_delivery
    {
        public long id_delivery;
        public long id_sell_productPrice ;
        public int amount ;
        public Date deliveredAt ;
        public Date scheduledFor ;
        public states state ;
        public origem source ;
        /**
         * Signed stock change not yet applied: negative takes units from stock, positive returns
         * them; saveDeliveries applies it and resets it to 0.
         */
        public int qtAcertoEstoque ;
        public long id_inventory;

        /**
         * Draws its GUID at once; deliveredAt starts at now, so callers set it to null when the
         * delivery is not done.
         */
        sell_delivery( long id_sell_productPrice) {
            this.id_delivery = AppCore.dal().getNextGUID("tbl_delivery");
            this.id_sell_productPrice = id_sell_productPrice ;
            this.amount = 0 ;
            this.deliveredAt =  new Date();
            this.scheduledFor =  null ;
            this.state = states.criado ;
            this.source = origem.estoque ;
            this.qtAcertoEstoque = 0 ;
            this.id_inventory = 0;
        }
    }

    // Estrutura de dados do preço do codigo do produto
    public class sell_product
    {
        public long id_sell_productPrice ;
        public long id_productprice ;
        public long id_product ;
        public long id_productCode ;
        /**
         * unit_value is per unit in cents, discount is the total discount for the line in cents,
         * and percent is that discount in hundredths of a percent of the line total.
         */
        public long unit_value ;
        public List<sell_delivery> deliveries = new ArrayList<sell_delivery>() ;
        public int amount ;
        public long discount ;
        public int percent ;
        /**
         * Units with a delivery date, recounted by recalcula and checked by addDelivery.
         */
        public int delivered ;
        public String comments;
        public states state ;

        /**
         * No GUID is drawn; getSell fills every id from the stored row.
         */
        sell_product() {  // cria um produto vazio
            id_sell_productPrice = -1 ;
            this.id_productprice = -1 ;
            this.id_productCode = -1 ;
            this.unit_value = 0 ;
            this.deliveries.clear();
            this.amount = 0 ;
            this.discount = 0 ;
            this.percent = 0 ;
            this.state = states.criado ;
            this.comments = "" ;
        }

        /**
         * Draws the line's GUID at once so it can be used as a key before the first save.
         */
        sell_product(long id_productprice, long id_productCode) {
            id_sell_productPrice = AppCore.dal().getNextGUID("tbl_sell_productPrice") ;
            this.id_productprice = id_productprice ;
            this.id_productCode = id_productCode ;
            this.unit_value = 0 ;
            this.deliveries.clear();
            this.amount = 0 ;
            this.discount = 0 ;
            this.percent = 0 ;
            this.state = states.criado ;
            this.comments = "" ;
        }

        //Calcula total bruto do produto
        public double totalValue() {
            // Example: unit_value 1250 and amount 3 give 3750/100.0 = 37.5.
            return (unit_value*amount)/100.0 ;
        }

        //Calcula o total do produto com desconto
        public double totalValueWithDiscount() {
            // Example: 3750 with a discount of 375 gives 3375/100.0 = 33.75.
            return ((unit_value*amount)-discount)/100.0 ;
        }

        //Calcula o valor unitario do produto com desconto
        public double unitValueWithDiscount(){

            double tValueWithDiscount = totalValueWithDiscount();

            // Example: 33.75 over 3 units gives 11.25 per unit.
            return tValueWithDiscount / amount;
        }

        public double unitValue() { return (unit_value)/100.0 ; }

        public void updateDeliveriesForQuantity(int amount) {}
    }

    /**
     * Element lifecycle: novo is inserted by save and becomes existente; an edited existente
     * becomes alterado and is updated back to existente; an existente marked deletado is deleted
     * and becomes removido.
     */
    enum states
    {
        criado, // Local: não salvo ainda
        existente, // Armazenado
        novo, // Acabou de ser criado
        alterado, // Atributos foram alterados. Até o estado atual não gravado no DB
        deletado, // Local, não salvo ainda.
        removido // Foi deletado, mantido aqui para ajudar a gravar as alterações
    }

    public class pay_form {
        public long id ;
        public String descrit ;
        /**
         * Maximum number of installments for this form, from max_times; used to cap a payment's
         * installments.
         */
        public Short qtd ;
    }

    // Sumário da compra!!!
    public class sellSummary
    {
        /**
         * Holds deleted and removed payments and products too, so save can still see and delete
         * them.
         */
        public  List<sell_payment> payments = new ArrayList<sell_payment>();
        public List<sell_product> products = new ArrayList<sell_product>();
        public long id_sell = -1;   // Salva
        public long id_user = -1;   // Salva
        public long id_customer = -1;   // Salva
        public String customer_name = "";
        public Date soldAt = null;   // Salva
        public Date scheduledFor = null;
        public Date closureAt = null;   // Salva
        /**
         * Recomputed by recalcula: total_value and discount_value in cents, discount_percent in
         * hundredths of a percent.
         */
        public long total_value = 0;
        public long discount_value = 0;
        public int discount_percent = 0   ;
        public int product_quantity = 0   ;
        public int delivered_quantity = 0   ;
        public int balance_quantity = 0   ;

        /**
         * Staging values for changeGlobalDiscount: percentToReal or realToPercent fill them and
         * set discountChangeStatus, which changeGlobalDiscount then clears.
         */
        public long discountValueTemp = 0;
        public long totalValueDiscountedTemp = 0;
        public long percentualDiscountValueTemp = 0;
        public boolean discountChangeStatus = false;
        public long paid_value = 0   ;
        public long balance_value = 0   ;
        /**
         * Private to the summary, but Venda reads and sets it directly because sellSummary is its
         * inner class.
         */
        private states state = states.criado ; // Estado atual da venda
                                     // Não salva

        public long percentToReal(long newDiscount) {

            // With no positive total every staged value is zeroed and nothing is marked for
            // changeGlobalDiscount.
            if(total_value <= 0){
                discountValueTemp = 0;
                totalValueDiscountedTemp = 0;
                percentualDiscountValueTemp = 0;
                return 0;
            }
            // Hundredths of a percent, so 10000 is 100% and larger inputs are capped there.
            if(newDiscount > 10000)//Se prenscentual é maio que 100% está errado
                newDiscount = 10000;

            this.percentualDiscountValueTemp = newDiscount;

            // Example: total 3000 at 1000 (10%) gives 2700 and a discount of 300; total 999 at
            // 1500 gives round(849.15) = 849 and a discount of 150.
            this.totalValueDiscountedTemp = Math.round(total_value - (double) total_value * newDiscount / 10000.0);

            this.discountValueTemp = total_value - this.totalValueDiscountedTemp;

            this.discountChangeStatus = true;

            return  this.discountValueTemp;

        }

        public long realToPercent(long newDiscount){
            if(this.total_value <= 0){
                discountValueTemp = 0;
                totalValueDiscountedTemp = 0;
                percentualDiscountValueTemp = 0;
                return 0;
            }

            // A discount above the total is capped at the total, i.e. 100%.
            if(newDiscount > this.total_value)//Se dinheiro do desconto é maior que o valor total está errado
                newDiscount = this.total_value;

            this.discountValueTemp = newDiscount;

            this.totalValueDiscountedTemp = this.total_value - newDiscount;

            // Example: total 3000 with a discount of 450 gives round(1500.0) = 1500, i.e. 15.00%.
            this.percentualDiscountValueTemp = Math.round((double) newDiscount*10000/this.total_value);

            this.discountChangeStatus = true;

            return  this.percentualDiscountValueTemp;
        }

        public long getIdSellSummary(){
            return id_sell;
        }
    }
}
