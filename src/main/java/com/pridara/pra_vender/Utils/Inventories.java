/*
 * Collects one Inventory for each product that has at least one inventory row with a positive
 * amount. It also gives two store-wide totals queried straight from the inventory table. The list
 * is built once in the constructor, and each total runs its own query on every call.
 */
package com.pridara.pra_vender.Utils;

import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;

import java.util.ArrayList;
import java.util.List;

public class Inventories 
{
	
	//########################################### métodos e propriedades relacionados à instância #################

	private List <Inventory> inventories = new ArrayList<Inventory>();
	
	public Inventories()
	{
		String sql = "select distinct pc.id_product from tbl_inventory as inv " +
				"inner join Tbl_productCode as pc on inv.id_productCode = pc.id_productCode " +
				"where inv.amount>0";
		
		Cursor c = AppCore.dal().DatabaseConnection.rawQuery(sql, null);

		try{
			while (c.moveToNext()) 
			{
				// A failure while reading or building one product ends the constructor and keeps
				// only the products added so far.
				try
				{
					final long id_product = c.getLong(c.getColumnIndex("id_product"));
					Inventory inventory= new Inventory(id_product);
					inventories.add(inventory);
				}
				catch(Exception e)
				{
					Log.i(AppData.TAG_APP_NAME, "situação impossivel. Provavel corrupcao do DB");
					return;
				}
			}
		}finally{
			if (c!=null){
				c.close();
			}
		}
		
	}
	
	public List <Inventory> getInventories()
	{
		return inventories;
	}
	
	// obtém o valor financeiro
	public double getTotalValue(){
		
		double totalValue = 0.0;
		// Sums selling price times amount for each inventory row with a positive amount. The price
		// column is read as text and converted by UtilCore.getDoubleFromString.
		Cursor c = AppCore.tableCursor("select ps.selling_price as price, i.amount "
				+ "from  tbl_inventory i "
				+ "left join tbl_productsearch ps on i.id_productCode = ps.id_productCode "
				+ "where i.amount > 0 group by i.id_inventory");
		
		try{
			while (c.moveToNext()) {
					totalValue += UtilCore.getDoubleFromString(c.getString(0))
										* c.getInt(1);
			}
		}finally{
			if (c!=null){
				c.close();
			}
		}
		
		return totalValue;
		
	}
	
	// obtém o saldo
	public int getTotalAmount(){
		
		int totalAmount= 0;
		// Unlike getTotalValue, this sums every row, including zero and negative amounts. It stays
		// 0 when the cursor has no row.
		Cursor c = AppCore.tableCursor("select sum(amount) from tbl_inventory");
		
		try{
			if (c.moveToFirst()) {
				totalAmount =  c.getInt(0);
			} 
		}finally{
			if (c!=null){
				c.close();
			}
		}

		return totalAmount;
		
	}
	
	
}
