/*
 * Keeps a store's purchase orders to suppliers in memory, loading them from the local SQLite
 * tables on construction and writing them back with save(). Each order sits in one of three lists:
 * not sent, sent and awaiting goods, or closed. Each order owns its product lines and payments,
 * and every order, line and payment carries a states mark that tells save() whether to insert,
 * update or delete its row. The public methods mostly edit these objects and set their marks,
 * while cleanEmptyOrders deletes order rows at once. save() writes all three lists in one
 * transaction: line and payment deletions first, then the order row, then the remaining lines and
 * payments, applying receipts to tbl_inventory as it goes. During loading, undelivered deliveries
 * that stock and sent orders can't cover add or update lines in unsent orders, and the constructor
 * ends by calling save().
 */
package com.pridara.pra_vender.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.database.dal.updateDatabaseVersion;
import com.pridara.pra_vender.database.models.Brand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Each instance loads in its constructor and then saves, so creating one reads the whole order set
 * and may write to the database.
 */
public class Orders {

    /**
     * Names the list an order was loaded into: emAberto for unsent, jaenviei for sent with some
     * line short of its amount, fechado for closed. Only the loader and the order constructor set
     * it, so sendOrder and unsendOrder move orders between lists without changing it.
     */
    public enum Type { emAberto, jaenviei, fechado}

    /**
     * A purchase order to one supplier, owning its lines and payments. Its states field, not which
     * list holds it, decides what saveOrder writes.
     */
    public class order {
        public List<order_product> products = null;
        public List<order_payment> payments = null;

        public order () {
            products = new ArrayList<order_product>();
            payments = new ArrayList<order_payment>();
            tipo = Type.emAberto;
        }

        /**
         * Linear search by line id (id_order_productCode, not the packaging code) that returns the
         * first match or null. Lines marked for deletion are still found.
         */
        public order_product getOrderProduct(long idOrderProductCode) {
            for (order_product prod : products) {
                if (prod.id_order_productCode == idOrderProductCode) {
                    return prod;
                }
            }
            return null;
        }

        /**
         * Counts each line's units as amount_intended, or as amount_fromOrder when nothing is
         * intended, and lines of every state count. Example: lines (0 intended, 3 owed to
         * deliveries) and (5, 0) give 3 + 5 = 8.
         */
        public int getOrderProductsAmount() {
            int qtd = 0;
            for (order_product prod : products) {
                qtd += prod.amount_intended == 0 ? prod.amount_fromOrder : prod.amount_intended;
            }
            return qtd;
        }

        /**
         * Returns the payment with that id, or null. Payments marked for deletion stay in the list
         * and can be returned.
         */
        public order_payment getOrderPayment(long idOrderPayment) {
            for (order_payment paym : payments) {
                if (paym.id_orderPayment == idOrderPayment) {
                    return paym;
                }
            }
            return null;
        }

        /**
         * Sums paid_value over payments whose paid_date is set, so a dated payment with paid_value
         * 0 adds nothing.
         */
        public long getOrderAmountPaid() {
            long val = 0;

            for (order_payment paym : payments) {
                if (paym.paid_date != null) val += paym.paid_value;
            }

            return val;
        }

        /**
         * Clamps at zero so overpayment never shows as a negative balance: value 1000 with 1200
         * paid gives 0, and with 300 paid gives 700.
         */
        public long getOrderAmountNotPaid() {
            long val = value - getOrderAmountPaid();

            return (val < 0) ? 0 : val;
        }

        /**
         * Null when getBrand finds no supplier row; getSupplierOrder leaves it unset.
         */
        public Brand brand;
        /**
         * Row id in tbl_order, taken from getNextGUID for new orders.
         */
        public long id_order = 0;
        public long id_supplier = 0;
        public Date   forecast_date = null;
        public Date   send_date = null;
        public Date   receive_date = null;
        /**
         * Unit total recomputed by calcMinimumAmount or calcAmountOrder, whichever ran last.
         * saveOrder does not store it.
         */
        public int    amount;
        /**
         * Order total, written to tbl_order.value; getOrderAmountNotPaid subtracts the paid sum
         * from it.
         */
        public long   value;

        /**
         * Stored as 0/1; setSended sets it and unsendOrder clears it. sendOrder moves the order
         * between lists but leaves this flag as it is.
         */
        public boolean sended;
        public boolean received;
        /**
         * Read by saveOrder: novo is inserted, alterado updated and deletado deleted, while
         * existente and removido write no order row.
         */
        public states state = states.novo;
        /**
         * Index in its list when the order was added there; later removals from the list don't
         * renumber it.
         */
        public int position;
        public Type tipo;
    }

    public class order_product {

        /**
         * Same marks as the order: saveProducts inserts novo and updates alterado lines, and
         * deleteProducts deletes deletado lines and turns them into removido.
         */
        public states state = states.novo;
        /**
         * Packaging code the line orders. addNewProduct refuses a second line with the same code
         * in one order.
         */
        public long id_productCode = 0;
        /**
         * Row key in tbl_order_productCode, and the key by which tbl_receiveProduct rows point
         * back to the line.
         */
        public long id_order_productCode = 0;
        public long id_product;
        public int  amount_intended; // Pedido no calculo do fornecedor ou em edição de propriedades
        public int  amount_minimum;  // Quantidade mínima calculado pela marca (fornecedor)
        public int  amount_inventory; // quantidade em estoque no momento do calculo (acompanha quando deletada)
        public int  amount_fromInven = 0; // quantidade do invetario que deve ser vendida naquela embalagem
        public int  amount_fromOrder = 0; // quantidade do pedido que deve ser vendida naquela embalagem
        public int  amount_received = 0;  // quantidade recebida do fornecedor naquele item do pedido
        public boolean received;
        public Date receive_date;
        public long purchase_price = 0;
        public int position;

        /**
         * Set by unreceiveOrder; saveProducts and deleteProducts then call AtualizaInventory,
         * which reverses the stock change and deletes the receipt rows. A new receipt clears it,
         * so its stock and row are not reversed too.
         */
        private boolean atualizaInventory = false; // verdadeiro quando o recebimento é desfeito, para atualizar o estoque
        private boolean receivedNow = false;       // verdadeiro quando chamada receiveProduct() - limpo pelo save
    }

    public  class order_payment {

        /**
         * Change mark handled by deletePayments and savePayments, in the same way as for lines.
         */
        public states state;
        public long id_order;
        public long id_payment_form;
        public long id_orderPayment;
        public int installments;
        public Date due_date;
        /**
         * A non-null date marks the payment paid: it counts in getOrderAmountPaid and blocks
         * removal in verifyCanRemPayments and remOrder.
         */
        public Date paid_date;
        /**
         * Amount due; paid_value holds what was actually paid and can differ from it.
         */
        public long value;
        public long paid_value;
        public int position;
    }

    /**
     * existente means the object matches its row, novo that it has no row yet, alterado that the
     * row must be updated, deletado that it must be deleted, and removido that it is gone or was
     * never written, so nothing is saved. Lines and payments stay in their lists after save() even
     * once removido.
     */
    enum states { criado, existente, novo, alterado, deletado, removido }

    /**
     * Written into inventory rows that getInventory creates; set once by getStoreId at the start
     * of the constructor.
     */
    private long id_store;

    /**
     * Parses date text read from the database, while sdfDB formats dates written back with the
     * same pattern. SimpleDateFormat keeps internal state, so neither instance suits use from
     * several threads at once.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Orders not sent yet. New orders from addNewOrder, getSupplierOrder and addSold also go here.
     */
    private List<order> unsent = new ArrayList<order>();
    /**
     * Sent orders in which some line had received less than its amount at load time, plus orders
     * moved here by sendOrder.
     */
    private List<order> receivable = new ArrayList<order>();
    /**
     * Sent orders in which every line had received at least its amount at load time. Only the
     * constructor adds to this list.
     */
    private List<order> closeds = new ArrayList<order>();

    /**
     * One payment form row: id from id_payment_form, qtd from max_times and descrit from
     * payment_form.
     */
    public  class pay_form { public long id; public Short qtd; public String descrit; }

    /**
     * Filled once by getPayForms and sorted by form name; stays empty when the table has no rows.
     */
    public List<pay_form> pay_forms = new ArrayList<pay_form>();

    private SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Loads in a fixed order. Payment forms and the store id come first, because getInventory,
     * called during the line loop, writes id_store into any inventory row it creates. Then come
     * orders with lines, orders without lines, and pending deliveries that may add lines, and
     * finally save() writes the whole set. Throws when stored date text doesn't parse with sdf.
     */
    public Orders() throws Exception {

        getPayForms();
        getStoreId();

        // Orders with their products, supplier and purchase price
        String sql =
            String.format (
                    "select " +
                        "ord.id_order, " +
                        "ord.receive_date as receive_date, " +
                        "ord.value, " +
                        "ord.forecast_date, " +
                        "ord.send_date, " +
                        "ord.sended, " +
                        "ord.received, " +
                        "fantasy_name, " +
                        "supp.id_supplier, " +
                        "prod.id_product, " +
                        "code.amount_minimum, " +
                        "code.id_order_productCode, " +
                        "code.receive_date as prodReceiveDate, " +
                        "code.amount, " +
                        "code.purchase_price orderPrice, " +
                        "pcode.id_productCode, " +
                        "pprice.purchase_price as pricePrice " +
                    "from tbl_order ord " +
                    "inner join tbl_order_productCode code on ord.id_order=code.id_order " +
                    "inner join tbl_productCode pcode on pcode.id_productCode=code.id_productCode " +
                    "inner join tbl_product prod on pcode.id_product=prod.id_product " +
                    "inner join tbl_supplier supp on supp.id_supplier=prod.id_supplier " +
                    "inner join tbl_productPrice pprice on pprice.id_productCode=pcode.id_productCode " +
                    "order by ord.id_order" );

        // Rows are sorted by id_order, so all rows of one order are adjacent, and the loop starts
        // a new order object whenever the id changes. Because every join is inner, an order with
        // no lines produces no row here.
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

        // Hold the previous row's order and line ids, starting at -1 so the first row always
        // starts both an order and a line.
        long orderatu, orderant = -1;
        long produant = -1;
        order order = null;
        order_product prod;
        order_payment paym;

        try {
        while (c.moveToNext()) {

            orderatu = c.getLong(c.getColumnIndex("id_order"));

            if (orderatu != orderant) {

                // Header fields, placement and payments are read only on the first row of each
                // order; later rows of the same order only add lines.
                order = new order();

                orderant = orderatu;
                order.id_order = orderatu;
                order.id_supplier = c.getLong(c.getColumnIndex("id_supplier"));
                order.brand = getBrand(order.id_supplier);
                order.state = states.existente;
                order.value = c.getLong(c.getColumnIndex("value"));

                if (c.getInt(c.getColumnIndex("sended")) == 0) order.sended = false;
                else order.sended = true;

                if (c.getInt(c.getColumnIndex("received")) == 0) order.received = false;
                else order.received = true;

                // A null date column stays null. Any other text must match sdf's pattern, or parse
                // throws and loading stops.
                String aux = c.getString(c.getColumnIndex("forecast_date"));
                if (aux != null) order.forecast_date = sdf.parse(aux);
                else order.forecast_date = null;

                aux = c.getString(c.getColumnIndex("send_date"));
                if (aux != null) order.send_date = sdf.parse(aux);
                else order.send_date = null;

                aux = c.getString(c.getColumnIndex("receive_date"));
                if (aux != null) order.receive_date = sdf.parse(aux);
                else order.receive_date = null;

                // Pairs each of the order's lines with its receipt row, if it has one, to decide
                // whether the order is closed.
                sql = "select opcode.amount, rprod.amount as received " +
                        "from tbl_order_productCode opcode " +
                        "left join tbl_receiveProduct rprod on rprod.id_order_productCode=opcode.id_order_productCode " +
                        "where id_order=" + order.id_order;
                Cursor cur = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

                boolean isClosed = false;
                try {
                    while (cur.moveToNext()) {
                        if (cur.getInt(cur.getColumnIndex("amount")) > cur.getInt(cur.getColumnIndex("received"))) {
                            isClosed = false;
                            break;
                        } else {
                            isClosed = true;
                        }
                    }
                } finally {
                    if (cur != null) cur.close();
                }

                // Unsent orders go to unsent whatever was received, and sent orders go to
                // receivable unless closed. The last branch is reached only with sended true.
                if (order.sended == false) {

                    order.tipo = Type.emAberto;
                    unsent.add(order);
                    order.position = unsent.indexOf(order);

                } else if (order.sended == true && isClosed == false) {

                    order.tipo = Type.jaenviei;
                    receivable.add(order);
                    order.position = receivable.indexOf(order);

                } else if (isClosed == true) {

                    order.tipo = Type.fechado;
                    closeds.add(order);
                    order.position = closeds.indexOf(order);
                }

                // Payments are loaded once per order, on its first row, in the order the query
                // returns them.
                sql = "select id_orderPayment, id_payment_form, installments, due_date, paid_date, value, paid_value from tbl_orderPayment where id_order=" + order.id_order;
                cur = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
                try {
                    while (cur.moveToNext()) {
                        paym = new order_payment();

                        paym.id_order = order.id_order;
                        paym.id_orderPayment = cur.getLong(cur.getColumnIndex("id_orderPayment"));
                        paym.id_payment_form = cur.getLong(cur.getColumnIndex("id_payment_form"));
                        paym.state = states.existente;

                        // Null or empty date text gives null, so a payment without a paid_date
                        // counts as unpaid.
                        String aux1 = cur.getString(cur.getColumnIndex("due_date"));
                        if (aux1 != null && aux1.length() >= 1)
                            paym.due_date = sdf.parse(aux1);
                        else
                            paym.due_date = null;

                        aux1 = cur.getString(cur.getColumnIndex("paid_date"));
                        if (aux1 != null && aux1.length() >= 1)
                            paym.paid_date = sdf.parse(aux1);
                        else
                            paym.paid_date = null;

                        paym.installments = cur.getInt(cur.getColumnIndex("installments"));
                        paym.value = cur.getLong(cur.getColumnIndex("value"));
                        paym.paid_value = cur.getLong(cur.getColumnIndex("paid_value"));

                        order.payments.add(paym);
                        paym.position = order.payments.indexOf(paym);
                    }
                } finally {
                    if (cur != null) cur.close();
                }
            }

            // A line can span several rows, one per joined price row, and only the first of
            // consecutive rows with a new line id builds it.
            long id_order_productCode = c.getLong(c.getColumnIndex("id_order_productCode"));
            if (id_order_productCode != produant) {
                produant = id_order_productCode;

                prod = new order_product();
                prod.state = states.existente;
                prod.id_order_productCode = id_order_productCode;
                prod.id_productCode = c.getLong(c.getColumnIndex("id_productCode"));
                prod.id_product = c.getLong(c.getColumnIndex("id_product"));
                prod.amount_intended = c.getInt(c.getColumnIndex("amount"));

                // The stored minimum is used only for sent orders. Unsent orders start at 0, and
                // addSold may set the minimum afterwards.
                if (order.sended)
                    prod.amount_minimum = c.getInt(c.getColumnIndex("amount_minimum"));
                else
                    prod.amount_minimum = 0;

                // The line's own price wins, and when it is 0 the product's current purchase price
                // is used. Example: orderPrice 0 with pricePrice 1250 gives 1250, and orderPrice
                // 900 gives 900.
                long orderPrice = toLong(c.getString(c.getColumnIndex("orderPrice")));
                long pricePrice = toLong(c.getString(c.getColumnIndex("pricePrice")));

                if (orderPrice == 0)
                    prod.purchase_price = pricePrice;
                else
                    prod.purchase_price = orderPrice;

                String aux = c.getString(c.getColumnIndex("prodReceiveDate"));
                if (aux != null && aux.length() >= 1)
                    prod.receive_date = sdf.parse(aux);
                else
                    prod.receive_date = null;

                // position is the index the line got when added; lines are never reordered in this
                // class.
                order.products.add(prod);
                prod.position = order.products.indexOf(prod);

                // Any receipt row marks the line received, and its amount comes from the first row
                // returned.
                sql = "select amount from tbl_receiveProduct where id_order_productCode="+prod.id_order_productCode;
                Cursor cur = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
                try {
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();
                        prod.amount_received = cur.getInt(cur.getColumnIndex("amount"));
                        prod.received = true;
                    } else prod.received = false;
                } finally {
                    if (cur != null) cur.close();
                }

                // getInventory creates an empty inventory row when the code has none, so loading
                // itself can insert into tbl_inventory; such a row reads back as stock 0.
                sql = "select amount as estoque from tbl_inventory where id_inventory='"+getInventory(prod.id_productCode)+"'";
                cur = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
                try {
                    cur.moveToFirst();
                    if (cur.getCount() > 0) {
                        prod.amount_inventory = cur.getInt(cur.getColumnIndex("estoque"));
                    } else {
                        prod.amount_inventory = 0;
                    }
                } finally {
                    if (cur != null) cur.close();
                }
            }
        }

        c.close();

        // Second pass over orders that have no line rows at all, which the inner joins above
        // skipped. They always go to unsent, with sent and received cleared in memory whatever the
        // row holds.
        sql = "select ord.id_order, ord.value, ord.forecast_date, fantasy_name, supp.id_supplier, code.id_order_productCode " +
                "from tbl_order ord " +
                "inner join tbl_supplier supp on supp.id_supplier=ord.id_supplier " +
                "left join tbl_order_productCode code on ord.id_order=code.id_order " +
                "where code.id_order_productCode is null";

        c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        while (c.moveToNext()) {
            order = new order();
            order.id_order = c.getLong(c.getColumnIndex("id_order"));
            order.id_supplier = c.getLong(c.getColumnIndex("id_supplier"));
            order.brand = getBrand(order.id_supplier);
            order.state = states.existente;
            order.value = c.getLong(c.getColumnIndex("value"));
            order.sended = false;
            order.received = false;
            order.send_date = null;
            order.receive_date = null;

            String aux = c.getString(c.getColumnIndex("forecast_date"));
            if (aux != null)
                order.forecast_date = sdf.parse(aux);
            else
                order.forecast_date = null;

            unsent.add(order);
            order.position = unsent.indexOf(order);
        }

        c.close();

        // Per-code totals of undelivered deliveries: fromInventory sums source 0 rows, fromBrand
        // sums rows of any other source, and amount_inventory is the stock seen on the code's
        // first row.
        class sold {
            long id_supplier;
            long id_productCode;
            long id_product;
            int  amount_inventory;
            int  fromBrand;
            int  fromInventory;
            int  source;
        }

        // Deliveries still without a delivery date, joined to their inventory row for the current
        // stock and to the product for its supplier.
        sql = "select id_supplier, code.id_productCode, prod.id_product, inv.amount as estoque, del.amount as sold, del.source, del.delivery_date, del.scheduled_date "+
                "from tbl_delivery del "+
                "inner join tbl_inventory inv on inv.id_inventory=del.id_inventory "+
                "inner join tbl_productCode code on code.id_productCode=inv.id_productCode " +
                "inner join tbl_product prod on prod.id_product=code.id_product "+
                "where delivery_date is null";

        List<sold> solds = new ArrayList<sold>();

        c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        while (c.moveToNext()) {
            c.getString(c.getColumnIndex("scheduled_date"));

            if (c.getString(c.getColumnIndex("delivery_date")) == null) {

                long id_supplier = c.getLong(c.getColumnIndex("id_supplier"));
                long id_productCode = c.getLong(c.getColumnIndex("id_productCode"));
                long id_product = c.getLong(c.getColumnIndex("id_product"));
                int amount_inventory = c.getInt(c.getColumnIndex("estoque"));
                int amount_sold = c.getInt(c.getColumnIndex("sold"));
                int source = c.getInt(c.getColumnIndex("source"));

                // Merges rows into solds by id_productCode with a linear search. Example: rows for
                // code 7 of (source 0, 2) and (source 1, 3) give fromInventory 2 and fromBrand 3.
                boolean achou = false;
                for (sold sold : solds) {
                    if (sold.id_productCode != id_productCode) continue;
                    achou = true;
                    if (source == 0) sold.fromInventory += amount_sold;
                    else sold.fromBrand += amount_sold;
                    break;
                }

                if (achou == false) {
                    sold sold1 = new sold();
                    sold1.id_productCode = id_productCode;
                    sold1.id_product = id_product;
                    sold1.id_supplier = id_supplier;
                    sold1.amount_inventory = amount_inventory;
                    if (source == 0) {
                        sold1.fromInventory = amount_sold;
                        sold1.fromBrand = 0;
                    } else {
                        sold1.fromInventory = 0;
                        sold1.fromBrand = amount_sold;
                    }
                    solds.add(sold1);
                }
            }
        }

        // addSold checks each merged code against stock and sent orders, and can add or update
        // lines in unsent orders. It runs after both load passes, so every stored order is already
        // in the lists.
        for (sold sold : solds) {
            addSold(sold.id_supplier, sold.id_productCode, sold.id_product, sold.amount_inventory, sold.fromBrand, sold.fromInventory);
        }

        // Only the order last assigned to this variable, from either load pass, is swept here. Its
        // lines with no intended amount and nothing owed to deliveries are marked deletado for the
        // save below.
        if (order != null) {
            for (order_product pro : order.products) {
                if (pro.amount_intended <= 0 && pro.amount_fromOrder <= 0) {
                    pro.state = states.deletado;
                }
            }
        }

        } finally {
            if (c != null) c.close();
        }

        // Writes what loading changed, such as lines added by addSold and lines marked above; the
        // boolean result is not checked here.
        save();
    }

    private void cleanEmptyProducts() {
    }

    /**
     * Drops unsent orders that have no lines, or whose lines all have amount_intended and
     * amount_fromOrder at or below zero. Their tbl_order row is deleted at once in its own
     * transaction instead of waiting for save(). Sent orders are not examined.
     */
    public void cleanEmptyOrders() {

        int i, n;
        boolean rem;

        if (unsent != null) {
            for (i = 0; i < unsent.size(); i++) {

                rem = true;
                for (n = 0; n < unsent.get(i).products.size(); n++) {
                    if (unsent.get(i).products.get(n).amount_intended > 0  || unsent.get(i).products.get(n).amount_fromOrder > 0 ) { rem = false; break; }
                }

                if (unsent.get(i).products.size() < 1 || (unsent.get(i).products.size() > 0 && rem)) {
                    AppCore.databaseBeginTransaction();
                    try {
                        String where = "id_order=" + unsent.get(i).id_order;

                        // The order leaves the list before the delete, and i steps back so the
                        // order that moved into slot i is not skipped.
                        unsent.remove(i--);

                        AppCore.dal().simpleDelete("tbl_order", where, null);
                        AppCore.databaseCommit();
                    } catch (Exception e) {
                        // A failed delete is rolled back and not reported to the caller.
                        AppCore.databaseRollback();
                    }
                }
            }
        }
    }


    /**
     * Builds a new list, unsent first and then receivable, so adding to or removing from it leaves
     * this object's lists unchanged; the orders in it are the same objects.
     */
    public List<order> getOpenOrders() {
        List<order> ord = new ArrayList<order>();

        for (order order : unsent) {
            ord.add(order);
        }

        for (order order : receivable) {
            ord.add(order);
        }

        return ord;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change what save() walks.
     */
    public List<order> getClosedOrders() {
        return closeds;
    }

    /**
     * Returns the live list, as getClosedOrders and getReceivable do.
     */
    public List<order> getUnsent() {
        return unsent;
    }

    public List<order> getReceivable() {
        return receivable;
    }

    /**
     * Returns the supplier's first unsent order when one exists, even with create false; sent
     * orders are never reused. With create it makes a novo order with its brand looked up and a
     * GUID id, and a zero id from getNextGUID means failure and gives null. Without create and
     * without a match, the result is null.
     */
    public order addNewOrder(long id_supplier, boolean create) {

        order order;

        for (int i = 0; i < unsent.size(); i++) {

            order = unsent.get(i);

            if (order.id_supplier == id_supplier) {
                return order;
            }
        }

        order = null;

        if (create) {
            order = new order();
            order.id_supplier = id_supplier;
            order.state = states.novo;
            order.brand = getBrand(id_supplier);
            order.amount = 0;
            order.value = 0;
            order.id_order = AppCore.dal().getNextGUID("tbl_order");
            if (order.id_order == 0) {
                Log.d(AppData.TAG_APP_NAME, "Order - addNewOrder(): Erro gerando guid");
                order = null;
            } else {
                unsent.add(order);
                order.position = unsent.indexOf(order);
            }
        }

        return order;
    }

    /**
     * Adds a novo line with amount_intended set and returns its packaging code. Negative results
     * are errors: -1 for an amount of 0 or less, -2 when the order already has a line for that
     * code (even one marked for deletion), and -3 when no line id could be generated. order.amount
     * is not recomputed here.
     */
    public long addNewProduct(order order, long id_product, long id_productCode, int amount) {

        if (amount > 0) {
            for (order_product pr : order.products) {
                if (pr.id_productCode == id_productCode) {
                    return -2;
                }
            }

            order_product prod = new order_product();
            prod.state = states.novo;
            prod.id_order_productCode = AppCore.dal().getNextGUID("tbl_order_productCode");
            if (prod.id_order_productCode == 0) {
                Log.d(AppData.TAG_APP_NAME, "Order - addNewProduct(): Erro gerando guid");
                return -3;
            }
            prod.id_product = id_product;
            prod.id_productCode = id_productCode;
            prod.amount_intended = amount;
            order.products.add(prod);
            prod.position = order.products.indexOf(prod);
            return id_productCode;
        } else
            return -1;
    }

    /**
     * Sets the wanted amount on the line for a product, matched by id_product (first line found),
     * and only on an unsent order. Returns false for a sent order or when a new line id can't be
     * generated. An unchanged amount does nothing, zero marks the line for deletion, and any other
     * amount updates it. Example: an existente line set from 4 to 0 becomes deletado, and then set
     * to 6 becomes alterado.
     */
    public boolean setAmountIntended(order order, long id_product, int amount_intended) {

        if (order.sended) return false;

        order_product prod = null;

        for (order_product pr : order.products) {
            if (pr.id_product == id_product) {
                prod = pr;
                break;
            }
        }

        if (prod == null) {

            prod = new order_product();
            prod.state = states.novo;
            prod.id_order_productCode = AppCore.dal().getNextGUID("tbl_order_productCode");
            if (prod.id_order_productCode == 0) {
                Log.d(AppData.TAG_APP_NAME, "Order - setAmountIntended(): Erro gerando guid");
                return false;
            }
            prod.id_product = id_product;
            // Can be -1 when the product has no packaging code, and the line is still added with
            // it.
            prod.id_productCode = getProductCode(id_product);
            prod.amount_intended = amount_intended;
            order.products.add(prod);
            prod.position = order.products.indexOf(prod);
            return true;

        } else {

            // Compares with amount_intended, so the branches below run only when the amount really
            // changes.
            if (getCodeAmount(prod) == amount_intended) {

                return true;

            } else
            if (amount_intended == 0) {
                if (prod.state == states.existente || prod.state == states.alterado)
                    prod.state = states.deletado;
                else
                    prod.state = states.removido;
                prod.amount_intended = 0;

                // Recomputes order.amount, which now leaves this line out.
                calcMinimumAmount(order);

                return true;

            } else
            if (prod.amount_intended != amount_intended) {
                // A line set to zero before and given an amount again is kept: written again when
                // it is in the database, inserted when it is not (any more).
                if (prod.state == states.existente || prod.state == states.deletado)
                    prod.state = states.alterado;
                else if (prod.state == states.removido)
                    prod.state = states.novo;

                prod.amount_intended = amount_intended;

                // Recomputes order.amount. The line's amount_minimum is unchanged, so only a
                // change of state can move that total.
                calcMinimumAmount(order);

                return true;
            }
        }

        return true;
    }

    /**
     * Same marking as setting the amount to zero, but finds the line by packaging code and does
     * not recompute order.amount. Returns false when no line has that code.
     */
    public boolean remAmountIntended(order order, long id_productCode) {

        order_product prod = getProductByIdCodeProduct(order, id_productCode);
        if (prod != null) {
            prod.amount_intended = 0;
            if (prod.state == states.existente || prod.state == states.alterado)
                prod.state = states.deletado;
            else
                prod.state = states.removido;

            return true;

        } else
            return false;
    }

    /**
     * Moves the order from unsent to receivable and stamps send_date; the sended flag is set by
     * setSended instead. Each line's minimum becomes what deliveries owe beyond current stock:
     * amount_fromOrder 5 with amount_inventory 2 gives 3, and 2 with stock 5 gives 0. Always
     * returns true.
     */
    public boolean sendOrder(order order, Date send_date) {

        receivable.add(order);
        order.position = receivable.indexOf(order);
        unsent.remove(order);
        order.send_date = send_date;
        if (order.state == states.existente) order.state = states.alterado;

        for (order_product prod : order.products) {
            if (prod.amount_fromOrder > prod.amount_inventory) {
                prod.amount_minimum = prod.amount_fromOrder - prod.amount_inventory;
                if (prod.state == states.existente) prod.state = states.alterado;
            } else {
                prod.amount_minimum = 0;
            }
        }

        return true;
    }

    /**
     * Clears send_date and sended and puts the order back at the end of unsent, so its position
     * becomes that new index. Line minimums set by sendOrder are left as they are.
     */
    public boolean unsendOrder(order order) {

        order.send_date = null;
        order.sended = false;

        receivable.remove(order);
        unsent.add(order);
        order.position = unsent.indexOf(order);

        if (order.state == states.existente) order.state = states.alterado;

        return true;
    }

    /**
     * True when the first tbl_inventory row for the code holds at least amount units, and false
     * when the code has no row. Example: stock 8 allows 8 but not 9.
     */
    private boolean verifyInventory(long id_productCode, int amount) {
        boolean canRem = false;

        String sql = "select amount from tbl_inventory where id_productCode=" + id_productCode;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            if (c.getCount() < 1) {
                c.close();
                return canRem;
            }

            c.moveToNext();
            int disp = c.getInt(c.getColumnIndex("amount"));
            if (disp >= amount) canRem = true;
        } finally {
            if (c != null) c.close();
        }

        return canRem;
    }

    /**
     * A line not yet received needs no stock check; a received one can be removed only if stock
     * still covers its amount_intended.
     */
    public boolean verifyCanRemCodeProduct(order_product prod) {
        if (prod.received == true)
            return verifyInventory(prod.id_productCode, prod.amount_intended);
        else
            return true;
    }

    /**
     * Any paid payment (paid_date set) blocks removal; unpaid ones don't.
     */
    private boolean verifyCanRemPayments(order order) {

        for (order_payment paym : order.payments) {
            if (paym.paid_date != null) return false;
        }

        return true;
    }

    /**
     * True when every line passes verifyCanRemCodeProduct, which includes an order with no lines.
     */
    public boolean verifyCanUnreceiveOrder(order order) {
        for (order_product prod : order.products) {
            if (!verifyCanRemCodeProduct(prod)) return false;
        }

        return true;
    }

    /**
     * Stricter check that needs no database: any line with more than zero units received blocks.
     * unreceiveOrder uses this check, not verifyCanUnreceiveOrder.
     */
    public boolean onlyVerifyCanUnreceiveOrder(order order) {
        for (order_product prod : order.products) {
            if (prod.amount_received > 0) return false;
        }

        return true;
    }

    /**
     * When no line has units received, clears the received flags of the order and its lines and
     * sets atualizaInventory on each line that was received. Returns false, changing nothing, when
     * onlyVerifyCanUnreceiveOrder refuses.
     */
    public boolean unreceiveOrder(order order) {
        if (onlyVerifyCanUnreceiveOrder(order)) {
            if (order.received == true) {
                order.received = false;
                if (order.state == states.existente) order.state = states.alterado;
            }

            for (order_product prod : order.products) {
                if (prod.received == true) {
                    prod.received = false;
                    prod.atualizaInventory = true;
                    if (prod.state == states.existente) prod.state = states.alterado;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Combines the stock check for each received line with the rule that no payment may be paid.
     */
    public boolean verifyCanRemOrder(order order) {
        return verifyCanUnreceiveOrder(order) && verifyCanRemPayments(order);
    }

    /**
     * Unreceives the order, then marks every line for deletion: stored lines become deletado and
     * unsaved ones removido. Fails, changing nothing, when unreceiveOrder refuses.
     */
    public boolean remProduct(order order) {
        if (!unreceiveOrder(order))  return false;

        for (order_product prod : order.products) {
            if (prod.state == states.existente || prod.state == states.alterado) prod.state = states.deletado;
            else prod.state = states.removido;
        }

        return true;
    }

    /**
     * Lowering an earlier receipt is refused when it would take stock below zero: received 10 with
     * stock 4 and a new amount of 3 gives 4 - 7 = -3 and false, while 8 gives 2 and goes ahead. An
     * unchanged amount changes nothing. Otherwise receivedNow makes save() write the receipt and
     * move stock by the difference, and clearing atualizaInventory keeps that receipt from being
     * reversed.
     */
    public boolean receiveProduct(order_product prod, Date receive_date, int amount) {
        // VERIFICAR orders - receiveProduct() se funcionando em caso de 0  ou amount -------

        if (prod.received == true) {
            int dif = amount - prod.amount_received;
            if (dif < 0) {
                int amountAtual = prod.amount_inventory + dif;
                if (amountAtual < 0) return false;
            }
        }

        if (amount != prod.amount_received) {
            prod.amount_received = amount;
            prod.receive_date = receive_date;
            prod.received = true;
            prod.receivedNow = true;
            prod.atualizaInventory = false;

            // A novo line keeps novo so that it is inserted; a stored one becomes alterado.
            if (prod.state == states.existente || prod.state == states.alterado)
                prod.state = states.alterado;
        }

        return true;
    }

    /**
     * Finds the line by packaging code and records the amount even when it is unchanged. The stock
     * check runs only when the line already has a receive_date, and it compares the new amount
     * with amount_intended rather than the earlier receipt: intended 10, stock 4 and amount 3 give
     * -3 and false. Returns false when no line has that code.
     */
    public boolean receiveProduct(order order, long id_productCode, Date receive_date, int amount) {

        order_product prod = getProductByIdCodeProduct(order, id_productCode);

        if (prod == null) return false;

        if (prod.receive_date != null) {
            int dif = amount - prod.amount_intended;
            if (dif < 0) {
                int amountAtual = prod.amount_inventory + dif;
                if (amountAtual < 0) return false;
            }
        }

        prod.amount_received = amount;
        prod.receive_date = receive_date;
        prod.received = true;
        prod.receivedNow = true;
        prod.atualizaInventory = false;

        if (prod.state == states.existente || prod.state == states.alterado)
            prod.state = states.alterado;

        return true;
    }

    /**
     * First line with that packaging code, or null; lines marked for deletion are included.
     */
    public order_product getProductByIdCodeProduct(order mOrder, long productCodeId) {

            for (order_product order_product : mOrder.products) {
                if (order_product.id_productCode == productCodeId) {
                    return order_product;
                }
            }

        return null;
    }

    /**
     * Dates are compared by reference, so an equal but different Date object still marks a stored
     * order alterado. setSendDate and setReceiveDate work the same way.
     */
    public void setForecastDate(order order, Date forecast_date) {
        if (order.forecast_date != forecast_date) {
            order.forecast_date = forecast_date;
            if (order.state == states.existente) order.state = states.alterado;
        }
    }

    public void setSendDate(order order, Date send_date) {
        if (order.send_date != send_date) {
            order.send_date = send_date;
            if (order.state == states.existente) order.state = states.alterado;
        }
    }

    /**
     * Acts only once. Lines with no intended amount take their minimum as amount_intended, and
     * stored lines and the order become alterado, so saveProducts rewrites each line together with
     * amount_minimum, which it stores only for sent orders.
     */
    public void setSended(order order) {
        if (!order.sended) {
            order.sended = true;
            if (order.state == states.existente) order.state = states.alterado;

            for (order_product prod : order.products) {
                if (prod.amount_intended == 0) prod.amount_intended = getCodeMinimumAmount(prod);
                if (prod.state == states.existente) prod.state = states.alterado;
            }
        }
    }

    public void setReceiveDate(order order, Date receive_date) {
        if (order.receive_date != receive_date) {
            order.receive_date = receive_date;
            if (order.state == states.existente) order.state = states.alterado;
        }
    }

    /**
     * Sets only the order's flag; line receipts are recorded by receiveProduct.
     */
    public void setReceived(order order) {
        if (!order.received) {
            order.received = true;
            if (order.state == states.existente) order.state = states.alterado;
        }
    }

    /**
     * Creates a novo payment with a new GUID, or returns null and adds nothing when no id can be
     * generated. The payment starts unpaid, with paid_value 0.
     */
    public order_payment addPayment(order order, long payment_form, int installments, Date due_date, long value) {

        order_payment paym = new order_payment();

        paym.id_orderPayment = AppCore.dal().getNextGUID("tbl_orderPayment");

        if (paym.id_orderPayment == 0) {
            Log.d(AppData.TAG_APP_NAME, "Orders - addPayment(): Erro gerando guid");
            paym = null;
        } else {
            paym.state = states.novo;
            paym.id_order = order.id_order;
            paym.due_date = due_date;
            paym.id_payment_form = payment_form;
            paym.installments = installments;

            paym.value = value;

            order.payments.add(paym);
            paym.position = order.payments.indexOf(paym);
        }

        return paym;
    }

    /**
     * Updates each field that differs and marks a stored payment alterado; due_date is compared by
     * reference, like the order dates. A call that changes nothing leaves the state alone.
     */
    public void changePayment(order_payment paym, long id_payment_form, int installments, Date due_date, long value) {
        if (paym.id_payment_form != id_payment_form) {
            paym.id_payment_form = id_payment_form;
            if (paym.state == states.existente) paym.state = states.alterado;
        }

        if (paym.installments != installments) {
            paym.installments = installments;
            if (paym.state == states.existente) paym.state = states.alterado;
        }

        if (paym.due_date != due_date) {
            paym.due_date = due_date;
            if (paym.state == states.existente) paym.state = states.alterado;
        }

        if (paym.value != value) {
            paym.value = value;
            if (paym.state == states.existente) paym.state = states.alterado;
        }
    }

    /**
     * Stored payments become deletado and are deleted by the next save, while unsaved ones become
     * removido and are never written. A paid payment is not refused here.
     */
    public void remPayment(order_payment paym) {
        if (paym.state == states.existente || paym.state == states.alterado)
            paym.state = states.deletado;
        else
            paym.state = states.removido;
    }

    /**
     * A null date means paid now, and a value of 0 or less keeps the old paid_value. Example:
     * setPaid(p, null, 0) on an unpaid payment with paid_value 0 does nothing, while setPaid(p,
     * null, 500) stamps the current time and stores 500.
     */
    public void setPaid(order_payment paym, Date paid_date, long value) {
        if (paym.paid_date != paid_date || paym.paid_value != value) {

            if (paid_date == null)
                paym.paid_date = new Date();
            else
                paym.paid_date = paid_date;

            if (value > 0) paym.paid_value = value;

            if (paym.state == states.existente) paym.state = states.alterado;
        }
    }

    /**
     * Clears only the date; paid_value is kept but no longer counted by getOrderAmountPaid.
     */
    public void setUnpaid(order_payment paym) {
        if (paym.paid_date != null) {
            paym.paid_date = null;
            if (paym.state == states.existente) paym.state = states.alterado;
        }
    }

    /**
     * Supplier of the product behind a packaging code, or -1 when the code matches no product row.
     */
    private long getSupplier(long id_productCode) {

        long id_supplier;

        String sql =
                "select id_supplier " +
                "from tbl_productCode pcode " +
                "inner join tbl_product prod on prod.id_product=pcode.id_product " +
                "where id_productCode=" + id_productCode;

        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            if (c.getCount() < 1) {
                c.close();
                return -1;
            }

            c.moveToNext();
            id_supplier = c.getLong(c.getColumnIndex("id_supplier"));
        } finally {
            if (c != null) c.close();
        }

        return id_supplier;
    }

    /**
     * Writes one line's receipt and moves stock with it. With an earlier receipt row, stock
     * changes by the difference: 6 stored and 10 now adds 4, 6 stored and 4 now subtracts 2, and
     * equal amounts subtract 0. Without one, the whole amount is added. The receipt row is then
     * inserted with a new GUID or updated. It runs inside save()'s transaction, so a false return
     * rolls back the stock change along with everything else.
     */
    private boolean saveReceiveProduct(order_product prod) {

        long id_receiveProduct = 0;

        // Creates an empty inventory row when the code has none; -1 means no id could be
        // generated.
        long id_inventory = getInventory(prod.id_productCode);

        if (id_inventory < 0) {
            Log.d(AppData.TAG_APP_NAME, "Orders - saveReceiveProduct(): Erro localizando inventory");
            return false;
        }

        String sql = "select id_receiveProduct, amount from tbl_receiveProduct where id_order_productCode=" + prod.id_order_productCode;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            if (c.getCount() > 0) {
                c.moveToNext();
                id_receiveProduct = c.getLong(c.getColumnIndex("id_receiveProduct"));

                int dif, amount = c.getInt(c.getColumnIndex("amount"));
                if ((dif = (prod.amount_received - amount)) > 0) {
                    sql = "update tbl_inventory set " +
                            "updated_at=" + UtilsDates.sqlServerDateTime() + ", " +
                            "amount=amount+" + dif +
                            " where id_inventory='" + id_inventory + "'";
                } else {
                    dif = -dif;
                    sql = "update tbl_inventory set " +
                            "updated_at=" + UtilsDates.sqlServerDateTime() + ", " +
                            "amount=amount-" + dif +
                            " where id_inventory='" +id_inventory + "'";
                }

                try {
                    // A failure here is only logged and saving continues; the same call in the
                    // branch below rethrows as RuntimeException.
                    AppCore.dal().setPathUpdated("tbl_inventory", id_inventory, UtilsDates.serverDateToString());
                } catch (Exception exc) {
                    UtilCore.crashlyticsLogException(exc);
                }

                AppCore.dal().DatabaseConnection.execSQL(sql);
            } else {

                try {
                    AppCore.dal().setPathUpdated("tbl_inventory", id_inventory, UtilsDates.serverDateToString());
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }


                sql = "update tbl_inventory set " +
                        "updated_at=" + UtilsDates.sqlServerDateTime() + ", " +
                        "amount=amount+" + prod.amount_received +
                        " where id_inventory='" + id_inventory + "'";
                AppCore.dal().DatabaseConnection.execSQL(sql);
            }
        } finally {
            if (c != null) c.close();
        }


        // receive_date is formatted without a null check, so the line must have a receive date by
        // this point.
        String dtrec = sdfDB.format(prod.receive_date);
        String dtupdt = UtilsDates.serverDateToString();


        ContentValues cv = new ContentValues(10);
        cv.put("id_order_productCode", prod.id_order_productCode);
        cv.put("id_inventory", id_inventory);
        cv.put("receive_date", dtrec);
        cv.put("amount", prod.amount_received);
        cv.put("updated_at", dtupdt);


        // Still 0 only when no receipt row was found above.
        if (id_receiveProduct == 0) {
            id_receiveProduct = AppCore.dal().getNextGUID("tbl_receiveProduct");
            if (id_receiveProduct == 0) {
                Log.d(AppData.TAG_APP_NAME, "Orders - saveReceiveProduct(): Erro gerando guid");
                return false;
            }

            cv.put("id_receiveProduct", id_receiveProduct);

            long ret = AppCore.dal().DatabaseConnection.insert("tbl_receiveProduct", null, cv);
            if (ret < 0) return false; // inserir entradaProduto

            try {
                AppCore.dal().setPathUpdated("tbl_receiveProduct", id_receiveProduct, cv.getAsString("updated_at"));
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }

        } else {
            // atualizar receiveProduct

            String where = "id_receiveProduct=" + id_receiveProduct;
            long ret = AppCore.dal().DatabaseConnection.update("tbl_receiveProduct", cv, where, null);
            if (ret < 1) return false;

            try {
                AppCore.dal().setPathUpdated("tbl_receiveProduct", id_receiveProduct, cv.getAsString("updated_at"));
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }
        }

        // Clearing the flag stops saveProducts from writing the same receipt again after
        // deleteProducts has already written it in this save.
        prod.receivedNow = false;

        return true;
    }

    /**
     * Reverses every receipt row of the line. While the line is flagged received, the row's amount
     * goes back into stock; otherwise, as after unreceiveOrder, it is taken out. Example: a row of
     * 5 against stock 12 leaves 7. Each row is deleted after its stock update, so a later call for
     * the same line finds nothing to reverse.
     */
    private void AtualizaInventory(order_product prod) {
        String sql = "select id_receiveProduct, id_inventory, amount from tbl_receiveProduct where id_order_productCode=" + prod.id_order_productCode;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

        try {
            while (c.moveToNext()) {
                int amount = c.getInt(c.getColumnIndex("amount"));
                long id_inventory = c.getLong(c.getColumnIndex("id_inventory"));
                long id_receiveProduct = c.getLong(c.getColumnIndex("id_receiveProduct"));

                if (prod.received) {
                    sql = "update tbl_inventory set " +
                            "updated_at=" + UtilsDates.sqlServerDateTime() + ", " +
                            "amount=amount+" + amount +
                            " where id_inventory=" + id_inventory;
                } else {
                    sql = "update tbl_inventory set " +
                            "updated_at=" + UtilsDates.sqlServerDateTime() + ", " +
                            "amount=amount-" + amount +
                            " where id_inventory=" + id_inventory;
                }

                AppCore.dal().DatabaseConnection.execSQL(sql);

                try {
                    AppCore.dal().setPathUpdated("tbl_inventory", id_inventory, UtilsDates.serverDateToString());
                } catch (Exception exc) {
                    UtilCore.crashlyticsLogException(exc);
                }

                String where = "id_receiveProduct=" + id_receiveProduct;
                AppCore.dal().simpleDelete("tbl_receiveProduct", where,null);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Runs before the order row is written. Any pending receipt is saved first; then each deletado
     * line has its stock reversed if flagged, its receipt rows and line row deleted, and becomes
     * removido. Delete counts are not checked, and the method returns false only when a receipt
     * save fails.
     */
    private boolean deleteProducts(order order) {

        for (order_product prod : order.products) {
            if (prod.receivedNow) {
                if (!saveReceiveProduct(prod)) return false;
            }

            if (prod.state == states.deletado) {
                if (prod.atualizaInventory) AtualizaInventory(prod);
                String where = "id_order_productCode=" + prod.id_order_productCode;
                AppCore.dal().simpleDelete("tbl_receiveProduct", where,null);
                AppCore.dal().simpleDelete("tbl_order_productCode", where,null);
                prod.state = states.removido;
            }
        }

        return true;
    }

    /**
     * Builds each line's row and writes it according to its state: novo is inserted with its id
     * and alterado is updated, both then becoming existente, and other states write nothing.
     * Pending receipts and flagged stock reversals are handled first for every line, whatever its
     * state. The first failed insert or update returns false, which save() turns into a rollback.
     */
    private boolean saveProducts(order order) {
        // ACERTAR **** saveProducts ***

        String aux, dtupdt = UtilsDates.serverDateToString();

        for (order_product prod : order.products) {

            if (prod.receivedNow) {
                if (!saveReceiveProduct(prod)) return false;
            }

            if (prod.atualizaInventory) AtualizaInventory(prod);

            ContentValues cv = new ContentValues(10);
            cv.put("id_order", order.id_order);
            cv.put("id_productCode", prod.id_productCode);
            cv.put("amount", prod.amount_intended);
            // amount_minimum is stored only for sent orders and 0 otherwise, which matches how the
            // loader reads it back.
            if (order.sended)
                cv.put("amount_minimum", prod.amount_minimum);
            else
                cv.put("amount_minimum", 0);

            cv.put("purchase_price", prod.purchase_price);

            if (prod.receive_date == null)
                aux = null;
            else
                aux = sdfDB.format(prod.receive_date);
            cv.put("receive_date", aux);

            if (prod.received)
                cv.put("received", 1);
            else
                cv.put("received", 0);

            cv.put("updated_at", dtupdt);

            String where;

            switch (prod.state) {
                case novo: {
                    cv.put("id_order_productCode", prod.id_order_productCode);
                    // insert returns the new rowid or -1, so anything below 1 counts as a failure
                    // here.
                    if (AppCore.dal().dbConn.insert("tbl_order_productCode", null, cv) < 1) return false;

                    try {
                        AppCore.dal().setPathUpdated("tbl_order_productCode", prod.id_order_productCode, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }

                    prod.state = states.existente;
                }
                break;

                case alterado: {
                    where = "id_order_productCode=" + prod.id_order_productCode;
                    // update returns the number of rows changed, so zero means the line row is
                    // missing and the save fails.
                    if (AppCore.dal().dbConn.update("tbl_order_productCode", cv, where, null) < 1) return false;

                    try {
                        AppCore.dal().setPathUpdated("tbl_order_productCode", prod.id_order_productCode, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }

                    prod.state = states.existente;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Deletes the rows of deletado payments and marks them removido. The delete count is not
     * checked, so this always returns true.
     */
    private boolean deletePayments(order order) {

        for (order_payment paym : order.payments) {
            if (paym.state == states.deletado) {
                String where = "id_orderPayment=" + paym.id_orderPayment;
                AppCore.dal().simpleDelete("tbl_orderPayment", where,null);

                paym.state = states.removido;
            }
        }

        return true;
    }

    /**
     * Follows the same pattern as saveProducts for payments: novo is inserted and alterado
     * updated, both then becoming existente. Unlike saveProducts, only an insert result below 0
     * counts as failure.
     */
    private boolean savePayments(order order) {
        // ATUALIZA PAGAMENTOS

        ContentValues cv;
        String dtupdt;
        String aux;

        dtupdt = UtilsDates.serverDateToString();

        for (order_payment paym : order.payments) {
            cv = new ContentValues(10);
            // id_order comes from the payment itself, set when it was created or loaded.
            cv.put("id_order", paym.id_order);
            cv.put("id_payment_form", paym.id_payment_form);
            cv.put("installments", paym.installments);

            if (paym.due_date != null)
                aux = sdfDB.format(paym.due_date);
            else
                aux = null;
            cv.put("due_date", aux);

            if (paym.paid_date != null)
                aux = sdfDB.format(paym.paid_date);
            else
                aux = null;
            cv.put("paid_date", aux);

            cv.put("paid_value", paym.paid_value);

            cv.put("value", paym.value);
            cv.put("updated_at", dtupdt);

            String where;
            switch (paym.state) {
                case novo: {
                    cv.put("id_orderPayment", paym.id_orderPayment);

                    if (AppCore.dal().DatabaseConnection.insert("tbl_orderPayment", null, cv) < 0) return false;

                    try {
                        AppCore.dal().setPathUpdated("tbl_orderPayment", paym.id_orderPayment, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }

                    paym.state = states.existente;
                }
                break;

                case alterado: {
                    where = "id_orderPayment=" + paym.id_orderPayment;
                    if (AppCore.dal().DatabaseConnection.update("tbl_orderPayment", cv, where,null) < 1) return false;

                    try {
                        AppCore.dal().setPathUpdated("tbl_orderPayment", paym.id_orderPayment, cv.getAsString("updated_at"));
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }

                    paym.state = states.existente;
                }
            }

        }

        return true;
    }

    /**
     * Writes one order in a fixed order. Line and payment deletions come first, so a deleted
     * order's child rows are gone before its own row; then the order row is written by state; then
     * lines and payments. A deletado order row must actually be deleted or the save fails. An
     * alterado order is updated but keeps the alterado mark.
     */
    private boolean saveOrder(order order) {

        if (!deleteProducts(order)) return false;
        if (!deletePayments(order)) return false;

        ContentValues cv = null;
        String where;
        String aux, dtupdt = UtilsDates.serverDateToString();

        cv = new ContentValues(10);
        cv.put("id_supplier", order.id_supplier);

        if (order.forecast_date != null)
            aux = sdfDB.format(order.forecast_date);
        else
            aux = null;
        cv.put("forecast_date", aux);

        if (order.send_date != null)
            aux = sdfDB.format(order.send_date);
        else
            aux = null;
        cv.put("send_date", aux);

        if (order.receive_date != null)
            aux = sdfDB.format(order.receive_date);
        else
            aux = null;
        cv.put("receive_date", aux);

        cv.put("sended", order.sended ? 1 : 0);
        cv.put("received", order.received ? 1 : 0);
        cv.put("value", order.value);
        cv.put("updated_at", dtupdt);

        where = "id_order=" + order.id_order;

        // existente and removido orders skip the row write but still have their lines and payments
        // saved below.
        switch (order.state) {
            case novo: {
                cv.put("id_order", order.id_order);
                if (AppCore.dal().dbConn.insert("tbl_order", null, cv) < 1) return false;

                try {
                    AppCore.dal().setPathUpdated("tbl_order", order.id_order, cv.getAsString("updated_at"));
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }

                order.state = states.existente;
            }
            break;

            case alterado: {
                if (AppCore.dal().dbConn.update("tbl_order", cv, where, null) < 1)
                    return false;

                try {
                    AppCore.dal().setPathUpdated("tbl_order", order.id_order, cv.getAsString("updated_at"));
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }
            }
            break;

            case deletado: {
                if (AppCore.dal().simpleDelete("tbl_order", where,null) > 0) {
                    order.state = states.removido;
                } else
                    return false;
            }
            break;
        }

        // salvar pedidos de produtos
        if (!saveProducts(order)) return false;

        // salvar formas de pagamento
        if (!savePayments(order)) return false;

        return true;
    }

    /**
     * Runs every list in one transaction. On the first failure endTransaction without
     * setTransactionSuccessful rolls back everything, and the lists and states are put back as
     * they were, so a later save() writes them again. Deleted orders are dropped from their lists.
     */
    public boolean save() {

        // What the writes below change in memory, put back by restore() when a failure rolls
        // them back: the lists, and the state of each order, line and payment.
        List<Object[]> before = new ArrayList<Object[]>();
        // Snapshot entries are arrays shaped for restore(): [list, copy of list], [order, state],
        // [line, state, receivedNow] and [payment, state].
        for (List<order> list : Arrays.asList(unsent, receivable, closeds)) {
            before.add(new Object[]{list, new ArrayList<order>(list)});
            for (order order : list) {
                before.add(new Object[]{order, order.state});
                for (order_product prod : order.products)
                    before.add(new Object[]{prod, prod.state, prod.receivedNow});
                for (order_payment paym : order.payments)
                    before.add(new Object[]{paym, paym.state});
            }
        }

        AppCore.dal().dbConn.beginTransaction();

        int pos;
        for (pos = 0; pos < unsent.size(); pos++) {
            if (!saveOrder(unsent.get(pos))) {
                AppCore.dal().dbConn.endTransaction();
                restore(before);
                return false;
            }
            // Orders saved as deleted leave the list, and pos steps back so the order that moved
            // into this slot is saved too.
            if (unsent.get(pos).state == states.removido || unsent.get(pos).state == states.deletado) unsent.remove(pos--);
        }

        for (pos = 0; pos < receivable.size(); pos++) {
            if (!saveOrder(receivable.get(pos))) {
                AppCore.dal().dbConn.endTransaction();
                restore(before);
                return false;
            }
            if (receivable.get(pos).state == states.removido || receivable.get(pos).state == states.deletado) receivable.remove(pos--);
        }

        for (pos = 0; pos < closeds.size(); pos++) {
            if (!saveOrder(closeds.get(pos))) {
                AppCore.dal().dbConn.endTransaction();
                restore(before);
                return false;
            }
            if (closeds.get(pos).state == states.removido || closeds.get(pos).state == states.deletado) closeds.remove(pos--);
        }

        // setTransactionSuccessful marks the work for commit, and endTransaction in finally then
        // commits it. An exception while marking is only logged, and true is still returned.
        try {
            // transaction started at the beginning of save()
            AppCore.dal().dbConn.setTransactionSuccessful();
        } catch (Exception exc) {

            Log.i(AppData.TAG_APP_NAME, "Orders set Commit Success: " + exc.getMessage());
        } finally {
            AppCore.dal().dbConn.endTransaction();
        }

        return true;
    }

    /**
     * Puts back what save() recorded before its writes, once a failure has rolled them back.
     */
    @SuppressWarnings("unchecked")
    private void restore(List<Object[]> before) {
        // Lists are refilled from their copies, while other entries get back only their state,
        // plus receivedNow for lines. Any entry that is not a list, order or line is a payment.
        for (Object[] was : before) {
            if (was[0] instanceof List) {
                ((List<order>) was[0]).clear();
                ((List<order>) was[0]).addAll((List<order>) was[1]);
            } else if (was[0] instanceof order) {
                ((order) was[0]).state = (states) was[1];
            } else if (was[0] instanceof order_product) {
                ((order_product) was[0]).state = (states) was[1];
                ((order_product) was[0]).receivedNow = (Boolean) was[2];
            } else {
                ((order_payment) was[0]).state = (states) was[1];
            }
        }
    }

    public long getOrderValue(order order) { return order.value; }
    /**
     * Marks a stored order alterado only when the value actually changes.
     */
    public void setOrderValue(order order, long value) {
        if (order.value != value) {
            order.value = value;
            if (order.state == states.existente) order.state = states.alterado;
        }
    }

    /**
     * Searches unsent, then receivable, then closeds, and returns null when the id is not held in
     * memory.
     */
    public order getOrder(long id_order) {
        for (order order : unsent) {
            if (order.id_order == id_order) return order;
        }

        for (order order : receivable) {
            if (order.id_order == id_order) return order;
        }

        for (order order : closeds) {
            if (order.id_order == id_order) return order;
        }

        return null;
    }

    /**
     * Returns the supplier's first unsent order, or else its first receivable one; closed orders
     * are skipped. With create it makes a novo unsent order without a brand lookup, so its brand
     * stays null. Returns null when create is false or no id could be generated.
     */
    public order getSupplierOrder(long id_supplier, boolean create) {

        for (order order : unsent) {
            if (order.id_supplier == id_supplier) return order;
        }

        for (order order : receivable) {
            if (order.id_supplier == id_supplier) return order;
        }

        if (create) {
            order order = new order();
            order.id_supplier = id_supplier;
            order.id_order = AppCore.dal().getNextGUID("tbl_order");
            if (order.id_order == 0) {
                Log.d(AppData.TAG_APP_NAME, "Orders - getSupplierOrder(): Erro gerando guid");
                return null;
            }
            order.state = states.novo;

            unsent.add(order);
            order.position = unsent.indexOf(order);

            return order;
        } else {
            return null;
        }
    }

    /**
     * Marks a stored line alterado even when the price is unchanged.
     */
    public void setPurchasePrice(order_product prod, long value) {
        // Corrigir valor atualizado no inventario é pricePrice no tbl_order??? *******

        prod.purchase_price = value;

        if (prod.state == states.existente) prod.state = states.alterado;
    }

    /**
     * Marks an unsent order and everything in it for deletion by the next save. Refused for a sent
     * order, when any payment is paid, or when any line has units received (checked through
     * remProduct). Stored items become deletado and unsaved ones removido, and save() then drops
     * the order from its list.
     */
    public boolean remOrder(order order) {

        if (order.sended) { return false; }
        if(!verifyCanRemPayments(order)) { return false; }
        if(!remProduct(order)) { return false; }

        for(order_payment paym : order.payments) {
            if (paym.state == states.existente || paym.state == states.alterado)
                paym.state = states.deletado;
            else
                paym.state = states.removido;
        }

        if (order.state == states.existente || order.state == states.alterado)
            order.state = states.deletado;
        else
            order.state = states.removido;

        return true;
    }

    public int getCodeMinimumAmount(order_product prod) {
        return prod == null ? 0 : prod.amount_minimum;
    }

    public int getCodeAmount(order_product prod) {
        return prod == null ? 0 : prod.amount_intended;
    }

    /**
     * The intended amount, or the minimum when nothing is intended: intended 0 with minimum 4
     * gives 4, and intended 6 gives 6.
     */
    public int getCodeAmountFull(order_product prod) {

        int qtd = 0;
        if (prod.amount_intended == 0) {
            if (prod.amount_minimum != 0) qtd = prod.amount_minimum;
        } else
            qtd = prod.amount_intended;

        return qtd;
    }

    /**
     * Units received, or 0 when the line is not flagged received, as after unreceiveOrder.
     */
    public int getCodeReceived(order_product prod) {
        return prod.received ? prod.amount_received : 0;
    }



    /**
     * Both getters recompute and store order.amount, so the value left in that field comes from
     * whichever getter ran last.
     */
    public int getOrderMinimumAmount(order order) {
        return calcMinimumAmount(order);
    }

    public int getOrderAmount(order order) {
        return calcAmountOrder(order);
    }

    /**
     * Checks whether deliveries owed from the supplier exceed what is on hand. available is stock
     * minus what deliveries take from stock, plus the intended amounts of this code in the
     * supplier's sent orders; need is fromBrand beyond that. Example: stock 5, fromInventory 3, a
     * sent line of 4 and fromBrand 10 give available 6 and need 4. With no need nothing changes.
     * Otherwise an existing unsent line is updated, or a new line goes into the supplier's unsent
     * order, which is created if none exists.
     */
    private void addSold(long id_supplier, long id_productCode, long id_product, int amount_inventory, int fromBrand, int fromInventory) {

        int available, need = 0;

        available = amount_inventory - fromInventory;
        for (order order : receivable) {
            if (order.id_supplier != id_supplier) continue;

            for (order_product prod : order.products) {
                if (prod.id_productCode != id_productCode) continue;
                available += getCodeAmount(prod);
            }
        }

        if (fromBrand > available) {
            need = fromBrand - available;
        } else
            return;

        order supOrder = null;

        // The matching line is searched for in every unsent order, not only the supplier's, and
        // the first match is updated. supOrder keeps the supplier's last unsent order seen.
        for (order order : unsent) {

            if (order.id_supplier == id_supplier) { supOrder = order; }

            order_product prod;
            for (int n = 0; n < order.products.size(); n++) {

                prod = order.products.get(n);
                if (prod.id_productCode != id_productCode) continue;

                prod.amount_fromOrder = fromBrand;
                prod.amount_fromInven = fromInventory;
                prod.amount_minimum = need;

                calcMinimumAmount(order);

                return;
            }
        }

        // A new order for the supplier, written as a novo row by the save() that ends the
        // constructor.
        if (supOrder == null) {
            supOrder = new order();
            supOrder.id_supplier = id_supplier;
            supOrder.id_order = AppCore.dal().getNextGUID("tbl_order");
            if (supOrder.id_order == 0) {
                Log.d(AppData.TAG_APP_NAME, "Orders - addSold() 1: Erro gerando guid");
                return;
            }

            supOrder.brand = getBrand(id_supplier);
            supOrder.state = states.novo;
            unsent.add(supOrder);
        }

        // The new line has no amount_intended; its quantity comes from amount_minimum, which
        // getCodeAmountFull falls back to.
        order_product prod = new order_product();
        prod.state = states.novo;
        prod.id_order_productCode = AppCore.dal().getNextGUID("tbl_order_productCode");
        if (prod.id_order_productCode == 0) {
            Log.d(AppData.TAG_APP_NAME, "Orders - addSold() 2: Erro gerando guid");
            return;
        }
        prod.id_productCode = id_productCode;
        prod.amount_inventory = amount_inventory;
        prod.id_product = id_product;
        prod.amount_fromOrder = fromBrand;
        prod.amount_fromInven = fromInventory;
        prod.amount_minimum = need;

        supOrder.products.add(prod);

        prod.position = supOrder.products.indexOf(prod);

        calcMinimumAmount(supOrder);
    }

    /**
     * Sums line minimums into order.amount, skipping lines marked deletado or removido, and
     * returns the sum: minimums 3 and 4 plus a deleted 5 give 7.
     */
    private int calcMinimumAmount(order order) {

        order.amount = 0;

        for (order_product prod : order.products) {
            if (prod.state == states.deletado || prod.state == states.removido) continue;
            order.amount += getCodeMinimumAmount(prod);
        }

        return order.amount;
    }

    /**
     * The same sum over getCodeAmountFull, so each line counts its intended amount or, when that
     * is 0, its minimum.
     */
    private int calcAmountOrder(order order) {

        order.amount = 0;

        for (order_product prod : order.products) {
            if (prod.state == states.deletado || prod.state == states.removido) continue;
            order.amount += getCodeAmountFull(prod);
        }

        return order.amount;
    }

    /**
     * Builds a Brand named from the supplier's fantasy_name, with the supplier id as text for its
     * code. Returns null when the supplier row is missing.
     */
    private Brand getBrand(long id_supplier) {

        Brand brand = new Brand();
        String sql = "select fantasy_name from tbl_supplier where id_supplier=" + id_supplier;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

        try {
        if (c.getCount() < 1) {
            c.close();
            return null;
        }

        c.moveToNext();
        brand.setName(c.getString(c.getColumnIndex("fantasy_name")));
        brand.setCode(""+id_supplier);
        } finally {
            if (c != null) c.close();
        }

        return brand;
    }

    /**
     * Reads the store id from AppData. A value of 0 or less sets the VerificaIDSTORE2 info to
     * false, calls updateDatabaseVersion.verificaIdStore and logs an exception report, but
     * id_store keeps that value and loading continues.
     */
    private void getStoreId() {

        id_store = AppData.getIdStore();

        if (id_store <= 0) {
            AppCore.dal().SetDBInfo("VerificaIDSTORE2", "false");
            updateDatabaseVersion.verificaIdStore();
            //TODO: ATUALIZAÇÃO - Criar campo de Reporte de erro

            Throwable exc = new Throwable("Orders.java - getStoreId erro");
            UtilCore.crashlyticsLogException(exc);
        }
    }

    /**
     * Newest packaging code of the product, by highest id, or -1 when it has none.
     */
    private long getProductCode(long id_product) {

        String sql =
                "select id_productCode "+
                "from tbl_productCode "+
                "where id_product="+id_product+" order by id_productCode DESC LIMIT 1";

        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

        try {
            if (c.getCount() < 1) {
                c.close();
                return -1;
            }

            c.moveToNext();
            return c.getLong(c.getColumnIndex("id_productCode"));
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Loads the payment forms; an empty table leaves pay_forms empty.
     */
    private void getPayForms() {

        String sql = "select id_payment_form, payment_form, max_times from tbl_payment_form order by payment_form";
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        // Não precisa estar dentro de uma transaction

        try {
            if (c.getCount() < 1) {
                c.close();
                return;
            }

            pay_form payf;
            while (c.moveToNext()) {

                payf = new pay_form();

                payf.id = c.getLong(c.getColumnIndex("id_payment_form"));
                payf.descrit = c.getString(c.getColumnIndex("payment_form"));
                // max_times is read as a short into qtd.
                payf.qtd = c.getShort(c.getColumnIndex("max_times"));

                pay_forms.add(payf);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    private long toLong(String val) {
        return UtilCore.getLongFromString(val);
    }

    /**
     * Treats a long as hundredths: 1250 gives 12.5.
     */
    private double toMoney(long val) {
        return val/100.0;
    }

    /**
     * Returns the inventory row id for the packaging code, creating an empty row (stock 0, this
     * store's id_store) when none exists. Returns -1 when no id could be generated.
     */
    private long getInventory(long id_productCode) {

        long id_inventory;

        String sql = "select id_inventory from tbl_inventory where id_productCode=" + id_productCode;
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            // With several rows for the code, the first one returned is used.
            if (c.getCount() >= 1) {
                c.moveToNext();
                id_inventory = c.getLong(c.getColumnIndex("id_inventory"));
                c.close();
                return id_inventory;
            }

            c.close();

            ContentValues cv;
            String dtupdt = UtilsDates.serverDateToString();

            cv = new ContentValues(10);

            id_inventory = AppCore.dal().getNextGUID("tbl_inventory");
            if (id_inventory == 0) {
                Log.d(AppData.TAG_APP_NAME, "Orders - getInventory(): Erro gerando guid");
                return -1;
            }

            cv.put("id_inventory", id_inventory);
            cv.put("id_store", id_store);
            cv.put("id_productCode", id_productCode);
            cv.put("amount", 0);
            cv.put("reserved", 0);
            cv.put("maximum", 0);
            cv.put("minimum", 0);
            cv.put("location", "");
            cv.put("updated_at", dtupdt);


            AppCore.dal().DatabaseConnection.insert("tbl_inventory", null, cv);
            try {
                AppCore.dal().setPathUpdated("tbl_inventory", id_inventory, cv.getAsString("updated_at"));
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }
        } finally {
            if (c != null) c.close();
        }
        return id_inventory;
    }
}
