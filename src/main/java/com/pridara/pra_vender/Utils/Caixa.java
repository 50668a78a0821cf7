/*
 * Builds a cash statement for a date period from sale payments (credits) and supplier order
 * payments (debits) in the database. setPeriodo drives it: it clears the shared state, lets
 * lancamentosVenda and then lancamentosPedido fill the shared lancamentos list and their own prior
 * and final subtotals, then adds a balance brought forward and sorts the list by date. Payments
 * with several installments are split into monthly entries by calculaParcelas.
 * getPrimeiroLancamento and saldos query the payment tables directly. Amounts are stored in the
 * tables as cents and divided by 100 here.
 */
package com.pridara.pra_vender.Utils;

import android.database.Cursor;

import com.pridara.pra_vender.Application.AppCore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Caixa {

	/**
	 * Created once per Caixa. Its list is reused by every setPeriodo call.
	 */
	public ContaCorrente contaCorrente = new ContaCorrente();

	/**
	 * Running state for one statement period. setPeriodo fills the list and balances, and
	 * getLancamentos returns the same list instance, which the next setPeriodo call clears.
	 */
	public class ContaCorrente {
		/**
		 * Balance brought forward to the start of the period: the older totals from saldos plus
		 * both prior subtotals.
		 */
		public double saldoAnteriror;
		/**
		 * Sum of sale installment entries dated in the year before the period's first day.
		 */
		public double saldoAnterirorVenda;
		/**
		 * Same as the sale subtotal but for order entries. These values are already negative,
		 * because they are debits.
		 */
		public double saldoAnterirorPedido;
		/**
		 * Balance brought forward plus the sale and order amounts inside the period.
		 */
		public double saldoFinal;
		public double saldoFinalVenda;
		public double saldoFinalPedido;
		/**
		 * Entries of both kinds. tipo 0 marks a sale entry and tipo 1 an order entry. After
		 * setPeriodo, the list also holds one brought-forward entry whose tipo stays at -1.
		 */
		public List<Lancamentos> lancamentos;

		public ContaCorrente() {
			clearContaCorrente();
		}

		void clearContaCorrente() {
			saldoAnteriror = 0.0;
			saldoFinal = 0.0;
			saldoAnterirorVenda = 0.0;
			saldoFinalVenda = 0.0;
			saldoAnterirorPedido = 0.0;
			saldoFinalPedido = 0.0;
			// Keeps the existing list instance, so any caller that holds a reference from
			// getLancamentos sees it emptied.
			if (lancamentos == null) {
				lancamentos = new ArrayList<Lancamentos>();
			} else {
				lancamentos.clear();
			}
		}

		public void setPeriodo(Date initialDate, Date finalDate) {
			// Order matters only for the clearing step. Each filler's cleanup loop touches only
			// its own tipo, so sale and order entries never disturb each other's subtotals.
			clearContaCorrente();
			lancamentosVenda(initialDate, finalDate);
			lancamentosPedido(initialDate, finalDate);

			// acerta datas
			Calendar cal = Calendar.getInstance();
			cal.setTime(initialDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Moves back one year from midnight of the start day. That is the same point where the
			// entry queries begin, so saldos covers everything older than the window the entry
			// lists read.
			cal.add(Calendar.YEAR, -1);
			Date previousDate = cal.getTime();

			// calcula saldo anterior
			saldoAnteriror = saldos(previousDate);
			// Adds the installments from the year before the period, which the two fillers removed
			// from the list, onto the older raw totals.
			saldoAnteriror += saldoAnterirorVenda + saldoAnterirorPedido;
			saldoFinal = saldoAnteriror + saldoFinalVenda + saldoFinalPedido;

			// saldo inicial
			Lancamentos mLancamento = new Lancamentos();
			mLancamento.valor = saldoAnteriror;
			mLancamento.descricao = "Saldo anterior...";
			cal.setTime(initialDate);
			// One month back, then the actual maximum gives the last day of that month, keeping the
			// time of day of initialDate. For a mid-March start, the entry is dated the last day of
			// February, so after sorting it always comes before every period entry.
			cal.add(Calendar.MONTH, -1);
			cal.set(Calendar.DAY_OF_MONTH,
					cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			mLancamento.data = cal.getTime();
			lancamentos.add(mLancamento);

			//ordena
			Collections.sort(lancamentos);

		}

		/**
		 * Returns the earliest sale payment date or order paid date, whichever is earlier, or null
		 * when neither table gives a parsable date.
		 */
		public Date getPrimeiroLancamento() {
			
			Cursor c = null;
			String sql;
			Date dateVenda;
			Date datePedido;
			
			try{
				// verifica se ha primeira venda
				
				sql = "select payment_date from tbl_sell_payment "
						+ "order by payment_date";
				c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
				
				c.moveToFirst();
				SimpleDateFormat formatDateFull = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// An empty table or a null first value makes the read or the parse throw. That is
				// caught here and leaves dateVenda null.
				try {
					dateVenda = formatDateFull.parse(c.getString(c
							.getColumnIndex("payment_date")));
				} catch (Exception e) {
					e.printStackTrace();
					dateVenda = null;
				}
				// Closed before the cursor variable is reused. The finally block then closes only
				// the second cursor.
				c.close();
				
				// verifica se há primeiro pedido
				sql = "select paid_date from tbl_orderPayment "
						+ "where paid_date is not null order by paid_date";
				c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
				
				c.moveToFirst();
				try {
					// Payments not paid yet have no paid date and are left out. An empty result
					// still throws on the read, and the catch below turns that into null.
					if (c.isNull(c.getColumnIndex("paid_date"))) {
						datePedido = null;
					} else {
						datePedido = formatDateFull.parse(c.getString(c
								.getColumnIndex("paid_date")));
					}
				} catch (Exception e) {
					e.printStackTrace();
					datePedido = null;
				}
			
			}finally{
				if (c!=null){
					c.close();
				}
			}

			if (dateVenda != null && datePedido != null) {
				// On equal dates the sale date is returned.
				if (dateVenda.compareTo(datePedido) <= 0) {
					return dateVenda;
				} else {
					return datePedido;
				}
			} else if (dateVenda != null) {
				return dateVenda;
			} else if (datePedido != null) {
				return datePedido;
			} else {
				return null;
			}

		}

		public List<Lancamentos> getLancamentos() {
			return lancamentos;
		}

		/**
		 * Net of all sale payments minus all order payments dated strictly before finalDate's day,
		 * in currency units. Whole payment amounts are used here, not installment splits.
		 */
		private double saldos(Date finalDate) {

			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			String finDate = UtilsDates.convertDateToString(finalDate,
					mSimpleDateFormat);
			// ################################### total da venda
			String sql = "select sum(spay.amount) as amount from tbl_sell_payment spay where strftime('%Y-%m-%d',spay.payment_date)<strftime('%Y-%m-%d','"
					+ finDate + "')";
			Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
			double totalVenda;
			try{
				c.moveToFirst();
				// Converts the summed cents to currency units. For example, 12345 gives 123.45.
				totalVenda = c.getDouble(c.getColumnIndex("amount")) / 100.0;
				c.close();
			
				// ################################### total de pagamento de pedidos
				sql = "select sum(opay.paid_value) as amount from tbl_orderPayment opay where strftime('%Y-%m-%d',opay.paid_date)<strftime('%Y-%m-%d','"
						+ finDate + "')";
				c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
			
				c.moveToFirst();
				double totalPedido = c.getDouble(c.getColumnIndex("amount")) / 100.0;
			
				// ################################### saldo anterior
				return (totalVenda - totalPedido);
			}finally{
				if (c!=null){
					c.close();
				}
			}
			
		}

		/**
		 * Adds one entry per installment to lancamentos, with the values stored as positive
		 * amounts and then negated for tipo 1. Installment i is dated i-1 months after the
		 * payment. The loop stops at the first installment after mFinalDate, because every later
		 * one falls later still.
		 */
		private void calculaParcelas(String descricao, int installments, Lancamentos mLancamento,Date mFinalDate) {
		
			// Rounding remainder, computed on the first pass and kept for the last one.
			double resto = 0.0;
			Calendar cal = Calendar.getInstance();
			for (int i = 1; i <= installments; i++) {
			
				Lancamentos tempLanc = new Lancamentos();
				tempLanc.tipo = mLancamento.tipo;
				// Each pass copies the original date and value, so the month offset and the split
				// are always taken from the full payment and never accumulate.
				tempLanc.data = mLancamento.data;
				tempLanc.valor = mLancamento.valor;

				String parcelas = "";
		
				if (installments > 1) {
					parcelas = " " + i + "/" + installments;
					if (i == 1) {
						// Example: 100.00 over 3 gives 3333 cents and resto 100 - 99.99 =
						// 0.01. Installments 1 and 2 are then 33.33 and installment 3 is 33.34,
						// which adds up to 100.00.
						int cents = (int) (tempLanc.valor * 100.0 / installments);
						resto = tempLanc.valor - ((double) cents * installments / 100.0);
					}
					if (i == installments) {
						tempLanc.valor = ((tempLanc.valor - resto) / installments) + resto;
					} else {
						tempLanc.valor = (tempLanc.valor - resto) / installments;
					}
					if (i > 1) {
						cal.setTime(tempLanc.data);
						cal.add(Calendar.MONTH, i - 1);
						tempLanc.data = cal.getTime();
						if (tempLanc.data.compareTo(mFinalDate) > 0) {
							// The first installment is never cut here. The cleanup loops in the
							// callers drop it when it is after mFinalDate.
							return;
						}
					}
			
				}

				// A single installment gets no "i/n" suffix and keeps its full value.
				tempLanc.descricao = descricao + parcelas;
		
				switch (mLancamento.tipo) {
					case (0):
						break;
					case (1):
						// Order payments become negative, so the balances can simply add entries
						// of both kinds.
						tempLanc.valor = -tempLanc.valor;
						break;
				}
				lancamentos.add(tempLanc);
			}

		}
		
		/**
		 * Loads sale payments from a window that starts 12 months before the period's first day
		 * and ends on finalDate. It splits them into installments, then moves every sale entry
		 * before the period into saldoAnterirorVenda and drops it from the list. This lets
		 * installments of older sales that fall inside the period stay in the list.
		 */
		private void lancamentosVenda(Date initialDate, Date finalDate) {
			// acerta as datas
			Calendar cal = Calendar.getInstance();
			cal.setTime(initialDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Midnight of the first day. Entries at or after this point count toward the period.
			Date mInitialDate = cal.getTime();

			cal.add(Calendar.MONTH, -12);
			Date previousDate = cal.getTime();

			cal.setTime(finalDate);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			// The last moment of the last day, which is the cutoff used by calculaParcelas and the
			// cleanup loop.
			Date mFinalDate = cal.getTime();
			
			// pagamento de venda é lançado a crédito
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			String iniDate = UtilsDates.convertDateToString(previousDate,
					mSimpleDateFormat);
			String endDate = UtilsDates.convertDateToString(finalDate,
					mSimpleDateFormat);
			// ################################### Le lancamentos
			String sql = "select contacts.name, spay.id_sell_payment, pform.payment_form, spay.amount, spay.installments, spay.payment_date from tbl_sell_payment spay "
					+ "inner join tbl_sell sell on spay.id_sell=sell.id_sell "
					+ "inner join tbl_contacts contacts on contacts.id=sell.id_customer "
					+ "inner join tbl_payment_form pform on spay.id_payment_form=pform.id_payment_form "
					+ "where strftime('%Y-%m-%d',spay.payment_date)>=strftime('%Y-%m-%d','"
					+ iniDate
					+ "') "
					+ "and strftime('%Y-%m-%d',spay.payment_date)<=strftime('%Y-%m-%d','"
					+ endDate + "') " + "order by spay.payment_date";

			Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

			try{
				while (c.moveToNext()) {
					Lancamentos mLancamento = new Lancamentos();
					mLancamento.valor = c.getLong(c.getColumnIndex("amount"));
					// Payments with zero or negative amounts are skipped entirely and affect no
					// balance.
					if (mLancamento.valor > 0) {
						mLancamento.valor /= 100.0;
						String clientName = c.getString(c.getColumnIndex("name"));
						String paymentForm = c.getString(c.getColumnIndex("payment_form"));
						int installments = c.getInt(c.getColumnIndex("installments"));
						SimpleDateFormat formatDateFull = new SimpleDateFormat(
		    		    		"yyyy-MM-dd HH:mm:ss");
						try {	
							mLancamento.data = formatDateFull.parse(c.getString(c.getColumnIndex("payment_date")));
						} catch (ParseException e) {
							e.printStackTrace();
							// A row whose date cannot be parsed is skipped.
							continue;
						}
						mLancamento.tipo = 0;

						String descricao = "Venda - " + clientName + "\n"
								+ paymentForm;
						calculaParcelas(descricao, installments, mLancamento,mFinalDate);
					}
				}
			}finally{
				if (c!=null){
					c.close();
				}
			}
			
			// saldo anterior (venda)
			saldoAnterirorVenda = 0.0;
			saldoFinalVenda = 0.0;
			// há alguma coisa no vetor, zeri os anteriores a
			// initialDate
			for (int pos = 0; pos < lancamentos.size(); pos++) {
				if (lancamentos.get(pos).tipo != 0) {
					continue;
				}
				// tentando jogar algum lançamento futuro??????
				if (lancamentos.get(pos).data.compareTo(mFinalDate) > 0) {
					lancamentos.remove(pos);
					pos--;
					continue;
				}
				if (lancamentos.get(pos).data.compareTo(mInitialDate) >= 0) {
					saldoFinalVenda += lancamentos.get(pos).valor;
				}
				if (lancamentos.get(pos).data.compareTo(mInitialDate) < 0) {
					saldoAnterirorVenda += lancamentos.get(pos).valor;
					lancamentos.remove(pos);
					pos--;
				}
			}
		}
		
		/**
		 * Mirrors lancamentosVenda for supplier order payments, which are entered with tipo 1 and
		 * therefore as negative values. The subtotals are kept apart from the sale ones so that
		 * each cleanup loop handles only its own entries.
		 */
		private void lancamentosPedido(Date initialDate, Date finalDate) {
			// acerta as datas
			Calendar cal = Calendar.getInstance();
			cal.setTime(initialDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date mInitialDate = cal.getTime();

			cal.add(Calendar.MONTH, -12);
			Date previousDate = cal.getTime();

			cal.setTime(finalDate);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			Date mFinalDate = cal.getTime();

			// pagamento de pedido é lançado a débito
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			String iniDate = UtilsDates.convertDateToString(previousDate,
					mSimpleDateFormat);
			String endDate = UtilsDates.convertDateToString(finalDate,
					mSimpleDateFormat);
			// ################################### Le lancamentos
			String sql = "select supp.fantasy_name, pform.payment_form, opay.paid_value, opay.installments, opay.paid_date "
					+ "from tbl_orderPayment opay "
					+ "inner join tbl_order ord on opay.id_order=ord.id_order "
					+ "inner join tbl_supplier supp on ord.id_supplier=supp.id_supplier "
					+ "inner join tbl_payment_form pform on opay.id_payment_form=pform.id_payment_form "
					+ "where strftime('%Y-%m-%d',opay.paid_date)>=strftime('%Y-%m-%d','"
					+ iniDate
					+ "') "
					+ "and strftime('%Y-%m-%d',opay.paid_date)<=strftime('%Y-%m-%d','"
					+ endDate + "') " + "order by opay.paid_date";
			Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);
			
			try{
				while (c.moveToNext()) {
					Lancamentos mLancamento = new Lancamentos();
					// Read in cents. Non-positive values are skipped, as on the sale side.
					mLancamento.valor = c.getLong(c.getColumnIndex("paid_value"));
					if (mLancamento.valor > 0) {
						mLancamento.valor /= 100.0;
						String brandName = c.getString(c
								.getColumnIndex("fantasy_name"));
						String paymentForm = c.getString(c
								.getColumnIndex("payment_form"));
						int installments = c.getInt(c
								.getColumnIndex("installments"));
						SimpleDateFormat formatDateFull = new SimpleDateFormat(
		    		    		"yyyy-MM-dd HH:mm:ss");
						try {
							mLancamento.data = formatDateFull.parse(c.getString(c
									.getColumnIndex("paid_date")));
						} catch (ParseException e) {
							e.printStackTrace();
							continue;
						}
						// Set before calculaParcelas, which copies it and negates the value for
						// this type.
						mLancamento.tipo = 1;
				
						String descricao = "Pedido - " + brandName + "\n"
								+ paymentForm;
						calculaParcelas(descricao, installments, mLancamento,mFinalDate);
					}
				}
			}finally{
				if (c!=null){
					c.close();
				}
			}
			
			// saldo anterior (pedido) - tem que ser separado para que pagar
			// pedido nao impacte em pagamento de venda
			saldoAnterirorPedido = 0.0;
			saldoFinalPedido = 0.0;
			// há alguma coisa no vetor, zeri os anteriores a initialDate
			for (int pos = 0; pos < lancamentos.size(); pos++) {
				if (lancamentos.get(pos).tipo != 1) {
					continue;
				}
				// tentando jogar algum lançamento futuro??????
				if (lancamentos.get(pos).data.compareTo(mFinalDate) > 0) {
					lancamentos.remove(pos);
					pos--;
					continue;
				}
				if (lancamentos.get(pos).data.compareTo(mInitialDate) >= 0) {
					saldoFinalPedido += lancamentos.get(pos).valor;
				}
				if (lancamentos.get(pos).data.compareTo(mInitialDate) < 0) {
					saldoAnterirorPedido += lancamentos.get(pos).valor;
					lancamentos.remove(pos);
					pos--;
				}
			}
		}

	}

	/**
	 * One statement line. Ordering is only by data, so entries on the same instant keep no defined
	 * relative order beyond what Collections.sort's stable merge gives.
	 */
	public class Lancamentos implements Comparable<Lancamentos> {
		
		// propriedades do lancamento
		public String descricao = " ";
		public double valor = 0.0;
		public Date data = null;
		/**
		 * -1 is the default. It stays on the brought-forward entry added by setPeriodo.
		 */
		public int tipo = -1;

		public String getDescricao() {
			return descricao;
		}

		public double getValor() {
			return valor;
		}

		public Date getDateTime() {
			return data;
		}

		public void setDateTime(Date datetime) {
			this.data = datetime;
		}

		@Override
		public int compareTo(Lancamentos o) {
			
			// Throws if either entry has a null date. Every entry that setPeriodo adds to the list
			// gets a date.
			return this.getDateTime().compareTo(o.getDateTime());
		
		}

	}
}
