/*
 * Loads a list of deliveries grouped by sale, filtered by the State given to the constructor. It
 * reads a sale summary for each one and keeps only the groups whose summed delivery amount is
 * positive. Pending means rows with neither a delivery date nor a scheduled date, giving one group
 * per sale. Scheduled means rows not yet delivered, and closed means rows already delivered. Both
 * of those are grouped per sale and per scheduled day. getList returns the list built once in the
 * constructor.
 */
package com.pridara.pra_vender.Utils;

import android.database.Cursor;

import com.pridara.pra_vender.Application.AppCore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Entregas {

	public enum State {
		agendada, pendente, fechada
	}

	int max_list;

	private List<Entrega> entregas = new ArrayList<Entrega>();

	public Entregas(State state, int max_list) {

		this.max_list = max_list;

		Cursor c = null;

		String sql = "";
		// Placed into "delivery_date is ... null". A single space gives IS NULL for scheduled, and
		// " not " gives IS NOT NULL for closed.
		String isAgendada = " ";
		if (state == State.agendada) {
			isAgendada = " ";
		} else {
			isAgendada = " not ";
		}

		if (state == State.pendente) {
			sql = "select sell.id_sell "
					+ "from tbl_delivery deli inner join tbl_sell_productPrice spprice on deli.id_sell_productPrice=spprice.id_sell_productPrice "
					+ "inner join tbl_sell sell on spprice.id_sell=sell.id_sell "
					+ "where deli.delivery_date is null and deli.scheduled_date is null group by sell.id_sell";
		} else {
			sql = "select sell.id_sell, deli.scheduled_date from tbl_delivery deli inner join tbl_sell_productPrice spprice on deli.id_sell_productPrice=spprice.id_sell_productPrice "
					+ "inner join tbl_sell sell on spprice.id_sell=sell.id_sell where deli.delivery_date is"
					+ isAgendada
					+ "null group by sell.id_sell, strftime('%Y-%m-%d',deli.scheduled_date) order by deli.scheduled_date";
		}
		
		try {
			c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

			while (c.moveToNext()) {

				long id_sell = c.getLong(c.getColumnIndex("id_sell"));
				
				Entrega mEntrega = new Entrega();
				mEntrega.venda = new Venda(id_sell);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
				if (state == State.pendente) {
					// Pending rows have no scheduled date, so the current time is used as their
					// date.
					mEntrega.deliveryDate = new Date();
				} else {
					try {
						mEntrega.deliveryDate = sdf.parse(c.getString(c.getColumnIndex("scheduled_date")));
					} catch (Exception e){
						mEntrega.deliveryDate = null;
					}
				}

				// For scheduled and closed groups, a missing or unparsable scheduled date drops
				// the group.
				if (state != State.pendente) {
					if (mEntrega.deliveryDate==null) {
						continue;
					}
				}
				
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				String scheduledDate = "";
				if (mEntrega.deliveryDate!=null) {
					scheduledDate = UtilsDates.convertDateToString(
						mEntrega.deliveryDate, mSimpleDateFormat);
				}

				Venda.sellSummary suma = mEntrega.venda.summary();

				mEntrega.id_sell = id_sell;
				mEntrega.id_customer = suma.id_customer;
				// Total is delivered plus still-open quantity, taken from the Venda summary.
				mEntrega.total_quantity = suma.delivered_quantity
						+ suma.balance_quantity;
				mEntrega.total_value = suma.total_value;
				mEntrega.total_value_whith_discount = suma.total_value
						- suma.discount_value;
				mEntrega.balance_value = suma.balance_value;
				mEntrega.sell_date = suma.soldAt;

				// Sums the amount for the same filter as the outer row. For non-pending groups, it
				// also limits the sum to the same sale and scheduled day, so one sale scheduled on
				// two days yields two entries.
				if (state == State.pendente) {
					sql = "select sum(deli.amount) as amount from tbl_delivery deli inner join tbl_sell_productPrice spprice on deli.id_sell_productPrice=spprice.id_sell_productPrice "
							+ "inner join tbl_sell sell on spprice.id_sell=sell.id_sell "
							+ "where deli.delivery_date is null and deli.scheduled_date is null and sell.id_sell="
							+ id_sell;
				} else {
					sql = "select sum(deli.amount) as amount from tbl_delivery deli inner join tbl_sell_productPrice spprice on deli.id_sell_productPrice=spprice.id_sell_productPrice "
							+ "inner join tbl_sell sell on spprice.id_sell=sell.id_sell where deli.delivery_date is"
							+ isAgendada
							+ "null and sell.id_sell="
							+ id_sell
							+ " and strftime('%Y-%m-%d',deli.scheduled_date)=strftime('%Y-%m-%d','"
							+ scheduledDate + "')";
				}

				Cursor d = null;
				
				try{
					d = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
					d.moveToFirst();
					mEntrega.balance_quantity = d.getInt(d
							.getColumnIndex("amount"));
				}finally{
					if (d!=null){
						d.close();
					}
				}
				

				if (state == State.agendada) {
					mEntrega.state = State.agendada;
				} else if (state == State.fechada) {
					mEntrega.state = State.fechada;
				} else {
					mEntrega.state = State.pendente;
				}
				
				// Groups whose summed amount is zero or less are left out.
				if (mEntrega.balance_quantity>0) {
					entregas.add(mEntrega);
				}
				
			}
			
		}finally{
			if (c!= null){
				c.close();
			}
		}
	}
	


	// entrega
	public class Entrega {

		public Date deliveryDate = null;

		public Venda venda;

		public long id_sell;
		public long id_customer;
		public int total_quantity;
		public int balance_quantity;
		public long total_value;
		public long total_value_whith_discount;
		public long balance_value;
		public Date sell_date;
		public State state;

		public void setDate(Date date) {
			deliveryDate = date;
		}

		public Date getDate() {
			return deliveryDate;
		}

	}

	public List<Entrega> getList() {
		return entregas;
	}

}
