/*
 * Builds lists of sales for display. The constructor reads every sale id from Tbl_sell, newest
 * first, and gets each sale's totals from Venda.summary. Sales with neither products nor payments
 * are deleted, and the rest are copied into Sell records and sorted into open or closed lists. The
 * getters return those same lists.
 */
package com.pridara.pra_vender.Utils;

import android.database.Cursor;

import com.pridara.pra_vender.Application.AppCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Vendas {
    int max_list;
    private List<Sell> open_sells = new ArrayList<Sell>();
    private List<Sell> closed_sells = new ArrayList<Sell>();

    public Vendas(int max_list) {
        this.max_list = max_list;

        // primeiro pedido deve ser o mais novo
        String sql;
        sql = "select id_sell from Tbl_sell order by datetime_sell desc";
        Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
        try {
            while(c.moveToNext() ) {
                long id_sell= c.getLong(0);
                Venda venda=new Venda(id_sell);

                Venda.sellSummary suma=venda.summary();
                // A sale without a summary is skipped and left in storage.
                if (suma == null) {
                    continue;
                }

                // vendas sem produtos nem pagamentos são removidas
                if (suma.products.size()<1 && suma.payments.size()<1) {
                    // Venda.Remove deletes the empty sale; the loop carries on with the next id
                    // from the cursor.
                    venda.Remove();
                    continue;
                }

                Sell sell=new Sell();
                sell.id_sell=id_sell;
                sell.id_customer=suma.id_customer;
                // Total items are those delivered plus those still to deliver.
                sell.total_quantity=suma.delivered_quantity+suma.balance_quantity;
                sell.balance_quantity=suma.balance_quantity;
                sell.total_value=suma.total_value;
                // The discounted total is derived here rather than read from the summary.
                sell.total_value_whith_discount=suma.total_value-suma.discount_value;
                sell.balance_value=suma.balance_value;
                sell.sell_date=suma.soldAt;
                // A sale is closed only when nothing remains to deliver and nothing is owed; a
                // negative balance_value, such as an overpayment, also counts as closed.
                if (sell.balance_quantity==0 && sell.balance_value<=0) {
                    closed_sells.add(sell);
                } else {
                    open_sells.add(sell);
                }
            }

        } finally {
            // The finally block closes the cursor even when a summary or removal throws.
            if (c != null) {
                c.close();
            }
        }
    }

    public List<Sell> getOpenSells() {
        return open_sells;
    }

    public List<Sell> getClosedSells() {
        return closed_sells;
    }

    /**
     * Plain record of one sale's totals; as a non-static inner class, each instance is tied to its
     * Vendas object.
     */
    public class Sell {
        public long id_sell;
        public Date sell_date;
        public long id_customer;
        public int total_quantity;
        public int balance_quantity;
        public long total_value;
        public long total_value_whith_discount;
        public long balance_value;
        public Date closure_date;
    }
}
