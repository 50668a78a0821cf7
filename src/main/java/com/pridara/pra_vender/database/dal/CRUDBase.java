/*
 * Builds and runs single-table SQL for subclasses that set tableName, sqlWhere and fieldsNames.
 * Get, Update and Delete add objectId straight after sqlWhere, so sqlWhere must end just before
 * the key value: tableName "tbl_a", sqlWhere "id = " and 5 give "SELECT * FROM tbl_a WHERE id =
 * 5;". Get passes the row it finds to CursorToMemory. Insert and Update build statements with one
 * "?" per field and pass them to WriteTable, so WriteTable must bind values in fieldsNames order.
 * Delete goes through DAL.simpleDelete, which records the deleted keys in tbl_delete.
 */
package com.pridara.pra_vender.database.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridara.pra_vender.Application.AppCore;

import java.util.List;

public class CRUDBase {
	
	protected String tableName = "";
	protected String sqlWhere = "";
	protected List<String> fieldsNames = null;
	
	/**
	 * Taken from AppCore.database() once, when the object is created.
	 */
	public SQLiteDatabase DatabaseConnection = AppCore.database();
	
	protected void WriteTable(String sqlCommand) {
		// to be overloaded by derivation classes
	}

	protected void CursorToMemory(Object dbCursor) {
		// to be overloaded by derivation classes
	}

	/**
	 * Leaves the fields untouched when no row matches, so callers should call ClearFields first if
	 * stale values matter.
	 */
	public void Get(long objectId) {
		String sqlQuery = "SELECT * FROM " + tableName + " WHERE " +
				sqlWhere + objectId + ";";
		Cursor thisTableCursor = AppCore.tableCursor(sqlQuery);
		try {
			if (thisTableCursor.getCount() <= 0)
				return;
			thisTableCursor.moveToFirst();
			CursorToMemory(thisTableCursor);
		} finally {
			if (thisTableCursor != null)
				thisTableCursor.close();
		}
	}

	/**
	 * sqlFilter is appended as given, such as "WHERE ..." or empty. The caller owns the returned
	 * cursor and must close it.
	 */
	public Cursor GetMany(String sqlFilter) {
		String sqlQuery = "SELECT * FROM " + tableName + " " + sqlFilter;
		return AppCore.tableCursor(sqlQuery);
	}
	
	/**
	 * Fields a and b give "INSERT OR REPLACE INTO t (a,b) VALUES (?,?);", so an existing row with
	 * the same key is replaced.
	 */
	public void Insert() {
		String sqlCommand = "INSERT OR REPLACE INTO " + tableName + " (";
		for (int i=0; i<fieldsNames.size();i++) {
			sqlCommand += fieldsNames.get(i);
			if (i+1 < fieldsNames.size())
				sqlCommand += ",";
		}
		sqlCommand += ") VALUES (";
		for (int i=0; i<fieldsNames.size();i++) {
			sqlCommand += "?";
			if (i+1 < fieldsNames.size())
				sqlCommand += ",";
		}
		sqlCommand += ");";
		WriteTable(sqlCommand);
	}

	/**
	 * Fields a and b give "UPDATE t SET a= ?,b= ? WHERE id = 5", with the key value written into
	 * the SQL.
	 */
	public void Update(long objectId) {
		String sqlCommand = "UPDATE " + tableName + " SET ";
		for (int i=0; i<fieldsNames.size();i++) {
			sqlCommand += fieldsNames.get(i) + "= ?";
			if (i+1 < fieldsNames.size())
				sqlCommand += ",";
		}
		sqlCommand += " WHERE " + sqlWhere + objectId;
		WriteTable(sqlCommand);
	}

	public void Delete(long objectId) {
		AppCore.dal().simpleDelete(tableName, sqlWhere + objectId, null);
	}
	public void ClearFields() {
		// to be overloaded by derivation classes
	}
	
}
