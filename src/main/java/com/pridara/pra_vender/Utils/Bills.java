/*
 * Builds lists of unpaid bills: each query picks the ids in tbl_bill with a given debit/credit
 * code and paid flag 'N', then loads each id into a full Bill, which reads its row and
 * installments again.
 */
package com.pridara.pra_vender.Utils;

import android.database.Cursor;

import com.pridara.pra_vender.Application.AppCore;

import java.util.ArrayList;
import java.util.List;

public class Bills {
    private List<Bill> bills=null;

   /**
    * Credit bills ('C') are the receivables. A bill that fails to load is still added, reset to an
    * empty one with id -1.
    */
   public List<Bill> getReceivable ()  {
        bills=new ArrayList<Bill>();
        String sql="select id_bill from tbl_bill where debtcredit='C' and paid='N'";
        Cursor c=AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        while (c.moveToNext()) {
            long id_bill=c.getLong(c.getColumnIndex("id_bill"));
            Bill bill=new Bill(id_bill);
            bills.add(bill);
        }
        c.close();
        return bills;
    }

    public List<Bill> getPayable ()  {
        // A new list replaces the field on each call, so a list returned earlier keeps its
        // contents.
        bills=new ArrayList<Bill>();
        // 'D' selects payables.
        String sql="select id_bill from tbl_bill where debtcredit='D' and paid='N'";
        Cursor c=AppCore.dal().DatabaseConnection.rawQuery(sql,null);
        while (c.moveToNext()) {
            long id_bill=c.getLong(c.getColumnIndex("id_bill"));
            Bill bill=new Bill(id_bill);
            bills.add(bill);
        }
        c.close();
        return bills;
    }


    }
