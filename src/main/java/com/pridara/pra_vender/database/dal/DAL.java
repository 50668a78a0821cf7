/*
 * Opens the "pvdb" SQLite database through one static shared connection (dbConn) that all
 * instances and the static helpers use. Table definitions come from the R.array.jDAL string array:
 * each entry is split on "|" into the table name (0), the table number (1) and the column
 * definitions (3). The first constructor rebuilds the whole database when tbl_contacts is missing.
 * tbl_guid keeps one key sequence per table number, which getNextGUID advances and simpleDelete
 * uses when it logs deleted keys in tbl_delete. tbl_dbinfo is a key/value store, and
 * createSearchProductTable rebuilds an FTS3 product search table.
 */
package com.pridara.pra_vender.database.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.guid.PVGuid;

public class DAL extends SQLiteOpenHelper {

	/**
	 * Shared by every instance; the constructor opens it only while it is null, and close() and
	 * deletePVDB reset it to null.
	 */
	public static SQLiteDatabase dbConn = null;
	public static Context mContext;
	/**
	 * Per-instance alias of the shared connection; CreateAllTables replaces it with a reopened
	 * connection.
	 */
	public SQLiteDatabase DatabaseConnection;

	/**
	 * Created on the first getNextGUID call from the device key, then reused by all instances.
	 */
	static PVGuid guid;

	/**
	 * Only the first instance, while dbConn is null, checks and rebuilds the schema; later
	 * instances just take the shared connection.
	 */
	public DAL(Context context) {
		super(context, "pvdb", null, 1);
		Log.i("PraVenderAPP", "DAL construtor ");
		if (dbConn == null) {
			Log.i("PraVenderAPP", "DAL construtor dbConn nulo");
			dbConn = this.getWritableDatabase();
			mContext = context;
			DatabaseConnection = dbConn;
			// consulta a tabela de contatos para saber se o banco existe
			try {
				Cursor tableCursor;
				tableCursor = dbConn
						.rawQuery("pragma table_info(tbl_contacts)", null);
				try {
					if (tableCursor.getCount() <= 0) { // tabela inexistente,
														// recria todo o banco
						dbConn.close();
						// The file is deleted so CreateAllTables starts from an empty database,
						// and setBornNow(true) flags the database as newly created.
						context.deleteDatabase("pvdb");
						dbConn = this.getWritableDatabase();
						DatabaseConnection = dbConn;
						CreateAllTables();
						AppCore.dal();
						DAL.SetDBInfo("V311_corrigeGUID", "Done");
						AppData.setBornNow(true);
						AppCore.SavePreferences();
					} else {
						AppData.setBornNow(false);
						AppCore.SavePreferences();
					}
				} finally {
					if (tableCursor != null)
						tableCursor.close();
				}
			} catch (Exception e) {
				// If the probe itself fails, the tables are created in place without deleting the
				// file.
				CreateAllTables();
				AppCore.dal();
				DAL.SetDBInfo("V311_corrigeGUID", "Done");
				AppData.setBornNow(true);
				AppCore.SavePreferences();
			}
		} else {
			DatabaseConnection = dbConn;
			mContext = context;
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		try {
			db.execSQL("PRAGMA foreign_keys=0;");
			db.execSQL("PRAGMA ignore_check_constraints=1;");
			db.setForeignKeyConstraintsEnabled(false);
		} catch (Exception ex) {
			throw new RuntimeException("DAL onConfigure():" + ex.getMessage());
		}
	}

	public static boolean isDALOpen() {
		return dbConn != null && dbConn.isOpen();
	}

	@Override
	public void close() {
		dbConn.close();
		dbConn = null;
	}

	@Override
	public void finalize() {
		try {
			// The helper's own connection is closed only once it is no longer the shared one.
			if (DatabaseConnection != dbConn)
				super.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null both for a missing key and for any error, so SetDBInfo treats a failed lookup
	 * as a missing key and inserts.
	 */
	public static String GetDBInfo(String keyName) {
		try {
			try {
				String sqlGet = "SELECT keyValue FROM tbl_dbinfo WHERE keyname = ?";
				Cursor cursorGet = dbConn.rawQuery(sqlGet, new String[] { keyName });
				try {
					if (cursorGet.getCount() <= 0)
						return null;

					cursorGet.moveToFirst();
					return cursorGet.getString(0);
				} finally {
					if (cursorGet != null)
						cursorGet.close();
				}
			} catch (SQLiteException ex) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Needs mContext, which the constructor sets. The next DAL construction then finds no
	 * tbl_contacts and rebuilds everything.
	 */
	public static void deletePVDB() {
		dbConn.close();
		dbConn = null;
		mContext.deleteDatabase("pvdb");
	}

	/**
	 * Upsert: an existing key is updated and a missing one is inserted, with the arguments ordered
	 * to match each statement.
	 */
	public static void SetDBInfo(String keyName, String keyValue) {
		String sqlQuery;
		Object[] sqlArgs;
		if (GetDBInfo(keyName) != null) {
			sqlQuery = "UPDATE tbl_dbinfo SET keyValue = ? WHERE keyName = ?";
			sqlArgs = new Object[] { keyValue, keyName };
		} else {
			sqlQuery = "INSERT INTO tbl_dbinfo (keyName, keyValue) VALUES(?, ?)";
			sqlArgs = new Object[] { keyName, keyValue };
		}
		dbConn.execSQL(sqlQuery, sqlArgs);
	}

	public static void DelDBInfo(String keyName) {
		dbConn.delete("tbl_dbinfo", "keyname = '" + keyName + "'", null);
	}

	public static String findPKName(String tabela) {
		String ret = null;
		Cursor cinf = null;
		String sql = "pragma table_info( " + tabela + " );";
		cinf = dbConn.rawQuery(sql, null);
		try {
			while (cinf.moveToNext()) {
				if (cinf.getInt(cinf.getColumnIndex("pk")) == 1) {
					ret = cinf.getString(cinf.getColumnIndex("name"));
					break;
				}
			}
		} finally {
			if (cinf != null)
				cinf.close();
		}
		return ret;
	}

	public void setPathUpdated(String nomeTabela, long idRegistro, String pathVar) throws Exception {
		// Stamps the row's updated_at, which the upload compares with the last synchronisation
		// date, so the row goes up with the next sync.
		String pk = findPKName(nomeTabela);
		if (pk == null)
			return;
		// A non-empty pathVar is written as the date; otherwise the current server date string is
		// used. Tables without a primary key are skipped.
		String updatedAt = TextUtils.isEmpty(pathVar) ? UtilsDates.serverDateToString() : pathVar;
		dbConn.execSQL("UPDATE " + nomeTabela + " SET updated_at = ? WHERE " + pk + " = ?",
				new Object[] { updatedAt, idRegistro });
	}

	private boolean verifySafeDelete(String idTabela, long idPosicao) {
		Cursor cinf;
		String[] tabelas = mContext.getResources().getStringArray(
				R.array.jDAL);
		for (int ix = 0; ix < tabelas.length; ++ix) {
			String partes[] = tabelas[ix].split("\\|");
			cinf = dbConn.rawQuery("pragma table_info(" + partes[0] + ");",
					null);
			while (cinf.moveToNext()) {
				if (cinf.getString(cinf.getColumnIndex("name")).toUpperCase()
						.equals(idTabela.toUpperCase())) {
					String campo = cinf.getString(cinf.getColumnIndex("from"));
					String sql = "select * from " + partes[0] + " where "
							+ campo + "=" + idPosicao;
					Cursor cver = dbConn.rawQuery(sql, null);
					if (cver.getCount() > 0) {
						cinf.close();
						cver.close();
						return false;
					}
					cver.close();
				}
			}
			cinf.close();
		}
		return true;
	}

	/**
	 * Selects the primary key of every row matching the filter (an empty whereClause matches all
	 * rows), writes one tbl_delete row for each, and then deletes. Returns the number of rows
	 * deleted.
	 */
	public int simpleDelete(String nometabela, String whereClause,
			String[] whereArgs) {
		int ret = 0;
		String nomePK = findPKName(nometabela);
		Cursor dados = null;
		try {
			String sql = "select " + nomePK + " from " + nometabela;
			if (!TextUtils.isEmpty(whereClause)) {
				sql += " WHERE " + whereClause;
			}
			dados = dbConn.rawQuery(sql, whereArgs);
			while (dados.moveToNext()) {
				sql = "INSERT INTO tbl_delete VALUES(";
				// Each log row gets its own key, the table number, the deleted key and a
				// timestamp. getTableNumber throws for a table missing from tbl_guid, which stops
				// the call before any row is deleted.
				sql += "'" + getNextGUID("tbl_delete") + "'"; // iddelete
				sql += ", '" + getTableNumber(nometabela) + "'"; // nometabela
				sql += ", '" + dados.getLong(dados.getColumnIndex(nomePK)) + "'"; // iddeletado
				sql += ", " + UtilsDates.sqlServerDateTime(); // dhdelete
				sql += ")";
				dbConn.execSQL(sql);
			}
		} finally {
			if (dados != null)
				dados.close();
		}
		ret = dbConn.delete(nometabela, whereClause, whereArgs);
		return ret;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// as tabelas são criadas em CreateAllTables
		if (DatabaseConnection == null)
			DatabaseConnection = database;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * With both name and pkname, the whole tbl_guid row is written through replace. Otherwise only
	 * ulseq of an existing row is updated, and no row is created.
	 */
	public void setGuidSeq(int nutab, int seq, String name, String pkname) {
		if (name != null && pkname != null) {
			ContentValues cv = new ContentValues(3);
			cv.put("nutab", nutab);
			cv.put("ulseq", seq);
			if (name != null)
				cv.put("name", name);
			if (pkname != null)
				cv.put("pkname", pkname);
			dbConn.replace("tbl_guid", null, cv);
		} else {
			dbConn.execSQL("update tbl_guid set ulseq='" + seq
					+ "' where nutab='" + nutab + "'");
		}
	}

	/**
	 * Returns -1 when the table number has no row, or after logging a failure; callers treat any
	 * negative value as "start at 0".
	 */
	public int getGuidSeq(int nutab) {
		int ret = -1;
		Cursor c = null;
		String sql = "select ulseq from tbl_guid where nutab=" + nutab + ";";
		c = dbConn.rawQuery(sql, null);
		try {
			if (c.getCount() < 1)
				return ret;
			c.moveToNext();
			ret = c.getInt(c.getColumnIndex("ulseq"));
		} catch (Exception e) {
			UtilCore.crashlyticsLogException(e);
		} finally {
			if (c != null)
				c.close();
		}
		return ret;
	}

	/**
	 * Creates every jDAL table, then registers each in tbl_guid and keeps any sequence it already
	 * has. It then migrates old sequences kept in tbl_dbinfo.
	 */
	public void CreateAllTables() {
		String[] tabelas = mContext.getResources()
				.getStringArray(R.array.jDAL);
		int ix;
		for (ix = 0; ix < tabelas.length; ++ix) {
			String partes[] = tabelas[ix].split("\\|");
			String script = "CREATE TABLE IF NOT EXISTS " + partes[0] + "("
					+ partes[3] + ");";
			DatabaseConnection.execSQL(script);
		}
		DatabaseConnection.close();
		DatabaseConnection = this.getWritableDatabase();
		// The reopened connection becomes the shared one, so the static helpers use it from here
		// on.
		dbConn = DatabaseConnection;

		for (ix = 0; ix < tabelas.length; ++ix) {
			String partes[] = tabelas[ix].split("\\|");
			int nutab = Integer.parseInt(partes[1]);
			int seq = getGuidSeq(nutab);
			if (seq < 0)
				seq = 0;
			// The key column is the second space-separated token of the definitions: " id_x
			// INTEGER PRIMARY KEY, ..." splits into "", "id_x", ... and gives id_x.
			setGuidSeq(nutab, seq, partes[0], partes[3].split(" ")[1]);
		}
		populaTblGuidFromDbinfo();
		criaIndexBD();
	}

	/**
	 * Any existing index on tbl_product is taken to mean the indexes were already built, and the
	 * method returns early. Otherwise it creates idx_<table> on each jDAL table's primary key.
	 */
	public static void criaIndexNasChavesPrimarias() {

		Cursor c = null;
		c = AppCore.tableCursor("Pragma index_list(tbl_product)");

		try {
			if (c.getCount() > 0) {
				return;
			}

			String[] tabelas = AppData.getContext().getResources()
					.getStringArray(R.array.jDAL);

			for (int ix = 0; ix < tabelas.length; ++ix) {
				String partes[] = tabelas[ix].split("\\|");
				String script = "CREATE INDEX idx_" + partes[0] + " ON "
						+ partes[0] + "(" + findPKName(partes[0]) + ");";
				AppCore.database().execSQL(script);
			}

		} finally {
			if (c != null)
				c.close();
		}

	}

	public static void criaIndexBD() {
	}

	/**
	 * Moves keys such as "TBL12SEQ" from tbl_dbinfo into tbl_guid. Only rows already in tbl_guid
	 * are updated, because setGuidSeq gets null names.
	 */
	private void populaTblGuidFromDbinfo() {
		Cursor c = null;
		int nutab;
		String keyName;
		int keyValue;
		c = dbConn.rawQuery(
				"select * from tbl_dbinfo where keyname like 'TBL%SEQ'", null);
		try {
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					keyName = c.getString(c.getColumnIndex("keyName"));
					keyValue = c.getInt(c.getColumnIndex("keyValue"));
					Log.i(AppData.TAG_APP_NAME, "table " + keyName
							+ " seq " + keyValue);
					// An 8-character key takes two digits after "TBL" ("TBL12SEQ" gives 12); any
					// other length takes one ("TBL5SEQ" gives 5).
					nutab = keyName.length() == 8 ? Integer.parseInt(keyName
							.substring(3, 5)) : Integer.parseInt(keyName
							.substring(3, 4));
					setGuidSeq(nutab, keyValue, null, null);
				}
				// Removing the migrated keys makes the migration run only once.
				dbConn.delete("tbl_dbinfo", "keyname like 'TBL%SEQ'", null);
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Looks the name up in sqlite_master; returns false on any error.
	 */
	public boolean tableExists(String nomeTabela) {
		Cursor c = null;
		try {
			String SqlTableExists = "select DISTINCT tbl_name from sqlite_master where tbl_name="
					+ "'" + nomeTabela + "'";
			c = DatabaseConnection.rawQuery(SqlTableExists, null);
			if (c.getCount() > 0)
				return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (c != null)
				c.close();
		}
		return false;
	}
	
	public void verifyProductSearch(){
		if (!tableExists("tbl_productsearch"))
			createSearchProductTable();
	}

	// Cria a tabela de apoio à busca de produtos a partir dos produtos mais
	// atualizados de cada revista
	public boolean createSearchProductTable() {
		Cursor c = null;
		String flds = "";
		String sql;
		// One transaction covers the whole rebuild. Each failure path ends it without
		// setTransactionSuccessful, which rolls back the DROP and returns false.
		DatabaseConnection.beginTransaction();
		sql = "DROP TABLE IF EXISTS tbl_productsearch";
		DatabaseConnection.execSQL(sql);
		// When inventory holds the product code, status and activity_flag become 'True', so
		// stocked items pass the filter below whatever their campaign or product flags say.
		String sqlSelect = "SELECT camp.id_campaign, camp.cycle, camp.year, cState.id_campaign_state, mag.name AS magazine, mPage.page_number, "
				+ "s.id_supplier, s.fantasy_name, p.id_product, p.name, (p.amount || ' ' ||  p.unit) as unit, pCode.code, pCode.id_productCode, "
				+ "pLine.line, pLine.subline, pDesc.description, (sImg.address || s.id_supplier || '/' || pImg.name) as image, "
				+ "pPrice.purchase_price, pPrice.selling_price , "
				+ "(case when inv.amount is not null then 'True' else camp.status end) as status, "
				+ "(case when inv.amount is not null then 'True' else p.activity_flag end) as activity_flag "
				+ "FROM Tbl_campaign AS camp "
				+ "INNER JOIN Tbl_campaign_state AS cState ON cState.id_campaign = camp.id_campaign "
				+ "INNER JOIN tbl_magazine AS mag ON (mag.id_campaign_state = cState.id_campaign_state) "
				+ "INNER JOIN tbl_magazinePage AS mPage ON (mPage.id_magazine = mag.id_magazine  AND mPage.id_product = p.id_product) "
				+ "INNER JOIN Tbl_supplier AS s ON camp.id_supplier = s.id_supplier "
				+ "INNER JOIN tbl_product AS p ON camp.id_supplier = p.id_supplier "
				+ "INNER JOIN Tbl_productCode AS pCode ON pCode.id_product = p.id_product "
				+ "LEFT JOIN tbl_pdtLine AS pLine ON p.id_pdtLine = pLine.id_pdtLine "
				+ "LEFT JOIN Tbl_pdtDescription AS pDesc ON pDesc.id_product = p.id_product "
				+ "LEFT JOIN Tbl_productImg AS pImg ON pImg.id_product = p.id_product "
				+ "LEFT JOIN tbl_serverImg AS sImg ON sImg.id_serverImg = pImg.id_serverImg "
				+ "INNER JOIN Tbl_productPrice AS pPrice ON (pPrice.id_campaign_state = cState.id_campaign_state AND pPrice.id_productCode = pCode.id_productCode) "
				+ "LEFT JOIN tbl_inventory AS inv ON inv.id_productCode = pCode.id_productCode ";

		// Joins code, supplier name, product name, line, subline and description, swaps accented
		// vowels and ç for plain letters, then lowercases, so "Açaí" becomes "acai". Only
		// description is wrapped in ifnull, so a NULL in any other part makes the whole search
		// text NULL.
		String sqlSearch = "lower("
				+ " replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace("
				+ " replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace("
				+ " (a.code || ' ' || a.fantasy_name || ' ' || a.name || ' ' || a.line || ' ' || a.subline || ' ' || ifnull(a.description, '')) "
				+ " , 'á','a'), 'ã','a'), 'â','a'), 'à','a'), 'é','e'), 'ê','e'), 'í','i'), 'ó','o') "
				+ " ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') "

				+ " , 'Á','A'), 'Ã','A'), 'Â','A'), 'À','A'), 'É','E'), 'Ê','E'), 'Í','I'), 'Ó','O') "
				+ " ,'Õ','O') ,'Ô','O'),'Ú','U'), 'Ç','C') "
				+ " ) as [search] ";

		try {
			DatabaseConnection.execSQL("DROP TABLE IF EXISTS tempProduct");
			DatabaseConnection.execSQL("CREATE TEMPORARY TABLE tempProduct as select distinct * from ("
					+ sqlSelect
					+ ") where status = 'True' and activity_flag = 'True'");
		} catch (Exception ex) {
			Log.i(AppData.TAG_APP_NAME, "Falha criando tempProduct: "
					+ ex.getMessage());
			DatabaseConnection.endTransaction();
			return false;
		}

		// The FTS column types come from the first row of the unfiltered query. A column that is
		// NULL in that row gets no type.
		c = DatabaseConnection.rawQuery(sqlSelect, null);
		try {
			if (c.moveToFirst()) {
				for (int icol = 0; icol < c.getColumnCount(); icol++) {
					if (flds.length() != 0)
						flds += ",";
					flds += c.getColumnName(icol);
					switch (c.getType(icol)) {
					case Cursor.FIELD_TYPE_STRING:
						flds += " VARCHAR";
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						flds += " INTEGER";
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						flds += " FLOAT";
						break;
					}
				}
				sql = "create virtual table tbl_productsearch using fts3(" + flds + ", search VARCHAR )";
				
				try {
					DatabaseConnection.execSQL(sql);
				} catch (Exception ex) {
					
					Log.i(AppData.TAG_APP_NAME, "Falha criando productsearch: "
							+ ex.getMessage());
					DatabaseConnection.endTransaction();
					return false;
				}
			}
		} finally {
			if (c != null)
				c.close();
		}

		// When the query returns no rows, flds stays empty, no search table is created, and the
		// method still commits and returns true, so verifyProductSearch will build it again later.
		if (!flds.isEmpty()) {
			sql = "Insert into tbl_productsearch select a.*, " ;
			sql += sqlSearch;
			sql +=  "from tempProduct a left join tempProduct b ";
			// Keeps, for each product, only the row from the latest campaign. Cycles are padded to
			// three digits so the text comparison matches the numeric order: 2023/5 gives
			// "2023005", which sorts below "2023012" for 2023/12, so the 2023/5 row has a later
			// match and is dropped.
			sql +=  "on a.id_product = b.id_product and (a.year || substr('000' || a.cycle, -3)) < ";
			sql +=  "(b.year || substr('000' || b.cycle, -3)) ";
			sql +=  "where b.cycle is null order by a.year desc, a.cycle desc";

			
			try {
				DatabaseConnection.execSQL(sql);
			} catch (Exception ex) {
				Log.i(AppData.TAG_APP_NAME,
						"Falha populando productsearch: " + ex.getMessage());
				DatabaseConnection.endTransaction();
				return false;
			}
		}

		try {
			DatabaseConnection.execSQL("DROP TABLE IF EXISTS tempProduct");
		} catch (Exception ex) {
			DatabaseConnection.endTransaction();
			return false;
		}
		DatabaseConnection.setTransactionSuccessful();
		DatabaseConnection.endTransaction();
		return true;
	}

	/**
	 * Matches the name case-insensitively and throws IllegalArgumentException when the table is
	 * not registered in tbl_guid.
	 */
	public int getTableNumber(String nomeTabela) {
		int ret = -1;
		Cursor c = null;
		String where = " where lower(name)=lower('" + nomeTabela + "')";
		c = DatabaseConnection.rawQuery("select * from tbl_guid" + where, null);
		try {
			if (c.getCount() <= 0) {
				throw new IllegalArgumentException(
						"nome da tabela do guid invalido");
			}
			c.moveToFirst();
			ret = c.getInt(c.getColumnIndex("nutab"));
		} finally {
			if (c != null)
				c.close();
		}
		return ret;
	}

	public long getNextGUID(String nomeTabela) {

        // Needs a positive device key before the first call; the generator then keeps that key for
        // every later call.
        if (guid==null){
            if (AppData.getDeviceKey() <= 0) // precisa do valor da chave
                throw new IllegalArgumentException("valor da chave do guid invalido");
            guid = new PVGuid((short) 3, (int) AppData.getDeviceKey());
        }

        	long ret = -1;
		int ulSeq;
		Cursor c = null;
		String where = " where lower(name)=lower('" + nomeTabela + "')";
		c = DatabaseConnection.rawQuery("select * from tbl_guid" + where, null);
		try {
			if (c.getCount() <= 0) {
				throw new IllegalArgumentException(
						"nome da tabela do guid invalido");
			}
			c.moveToFirst();
			short nuTab = c.getShort(c.getColumnIndex("nutab"));
			ulSeq = c.getInt(c.getColumnIndex("ulseq"));
			String pk = c.getString(c.getColumnIndex("pkname"));
			// If the candidate key is already in the table, the sequence moves on until a free key
			// is found. With ulseq 7, if the key from 7 is taken and the key from 8 is free, 8's
			// key is returned and 9 is stored.
			ret = guid.getGuid(nuTab, ulSeq);
			++ulSeq;
			int retry = 0;
			while (retry < 500000) {
				Cursor c2 = DatabaseConnection.rawQuery("select " + pk + " from "
						+ nomeTabela + " where " + pk + "='" + ret + "'", null);
				try {
					if (c2.getCount() < 1)
						break;
					ret = guid.getGuid(nuTab, ulSeq);
					++ulSeq;
					++retry;
				} finally {
					if (c2 != null)
						c2.close();
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		DatabaseConnection.execSQL("update tbl_guid set ulseq = " + (ulSeq) + where);

		return ret;
	}

	/**
	 * Creates only the jDAL table with this number. Tables numbered 90 or above get no tbl_guid
	 * row; any other table is registered with sequence 0 when it has none.
	 */
	public void createTable(int nuTabela) {

		String[] tabelas = mContext.getResources()
				.getStringArray(R.array.jDAL);
		int ix;
		for (ix = 0; ix < tabelas.length; ++ix) {
			String partes[] = tabelas[ix].split("\\|");
			if (Integer.parseInt(partes[1]) != nuTabela)
				continue;
			String script = "CREATE TABLE IF NOT EXISTS " + partes[0] + "("
					+ partes[3] + ");";
			DatabaseConnection.execSQL(script);
			if (nuTabela >= 90)
				break; // nutabela 90 ou maior não usam sequencia
			if (getGuidSeq(nuTabela) < 0) {
				int seq = getGuidSeq(nuTabela);
				if (seq < 0)
					seq = 0;
				setGuidSeq(nuTabela, seq, partes[0], partes[3].split(" ")[1]);
			}
			break;
		}
	}

	/**
	 * True when tbl_brands has at least one row.
	 */
	public boolean testaTblBrands() {
		int cont = 0;
		Cursor c = null;
		c = DatabaseConnection.rawQuery("select * from tbl_brands", null);
		try {
			cont = c.getCount();
		} finally {
			if (c != null)
				c.close();
		}
		return cont > 0;
	}

	/**
	 * True when at least one brand's selected value equals "true" in any letter case.
	 */
	public boolean testaTblBrandsSeSelecionada() {
		int cont = 0;
		Cursor c = null;
		c = DatabaseConnection.rawQuery("select * from tbl_brands where lower(selected)='true'", null);
		try {
			cont = c.getCount();
		} finally {
			if (c != null)
				c.close();
		}
		return cont > 0;
	}

}
