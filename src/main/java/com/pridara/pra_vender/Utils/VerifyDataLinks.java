/*
 * Checks stored tables for foreign key values that point to missing rows. Each entry of the jDAL
 * string array is split on "|", with field 0 naming the table and field 3 holding its column and
 * constraint text. getSelect turns that text into a left-join query, verifyTable runs it and
 * writes each broken row as JSON-like text, and the constructor wraps the results per table.
 * getResult returns the whole report, which is empty when nothing is broken.
 */
package com.pridara.pra_vender.Utils;

import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.database.dal.DAL;

import org.json.JSONArray;

public class VerifyDataLinks {

  public VerifyDataLinks(Resources res) {
      resuGlobal="";
      resources=res;

      db = AppCore.dal();
      String[] tables = resources.getStringArray(R.array.jDAL);

      for (int ix = 0; ix < tables.length; ix++) {
          String[] partes = tables[ix].split("\\|");
          // Each entry needs at least four "|"-separated fields; with fewer, partes[3] throws.
          String sql = getSelect(partes[0].trim(), partes[3].trim());

          // Tables without any FOREIGN KEY clause give an empty query and are not checked.
          if (!sql.equals("")) {
              resuTable = verifyTable(sql);
              if (!resuTable.equals("")) {
                  if (resuGlobal.length() == 0) {
                      resuGlobal += "[ ";
                  } else {
                      resuGlobal += ", ";
                  }

                  // The report shape is [ {"T":[ {...}, {...} ]}, {"U":[ ... ]} ], listing only
                  // tables that have broken rows.
                  resuGlobal += "{\"" + partes[0] + "\":[ " + resuTable + " ]}";
              }
              Log.i("BemVendi-Verify", "Erros: " + resuTable);
          }
      }

      if (resuGlobal.length() > 0) {
          resuGlobal += " ]";
      }
  }

  // variaveis
  String json;
  JSONArray jCreates = null;
  JSONArray jDeletes = null;
  String erro = "";
  DAL db;
  private String resuTable = "";
  private String resuGlobal = "";
  Resources resources;

  public String getErro() {return erro;}

    // Monta um SELECT com left joins que retorna as linhas cujas chaves estrangeiras não têm registro correspondente
    private String getSelect(String tbbas, String cols) {
        String foreign = "FOREIGN KEY(";
        String referen = "REFERENCES ";
        int pos = 0;
		
        // The column text must start with the primary key name followed by a space; without a
        // space, ixfim is -1 and substring throws.
        int ixfim = cols.indexOf(" "); // pego pk
        String id = cols.substring(0,ixfim);
        String sql = "SELECT " + tbbas + "." + id;
        String joins = "";
        String wheres = "WHERE ";
		
        while (true) {
			
            // Example: table T with "id INTEGER, cid INTEGER, FOREIGN KEY(cid) REFERENCES C(id)"
            // gives "SELECT T.id, T.cid, C.id FROM T left join C on C.id=T.cid WHERE (C.id is null
            // and T.cid is not null)".
            ixfim = cols.indexOf(foreign, pos);
            if (ixfim < 0) {
				
                break;
            } else {
                sql += ", ";
                ixfim += foreign.length();
                int ixini = cols.indexOf(")", ixfim);
                String idbas = cols.substring(ixfim, ixini);
				
                ixfim = cols.indexOf(referen, ixini);
                ixfim += referen.length();
                ixini = cols.indexOf("(", ixfim);
                // The referenced table name is the text between "REFERENCES " and the next "(".
                String tbfor = cols.substring(ixfim, ixini);
				
                ixfim = ixini + 1;
                ixini = cols.indexOf(")", ixfim);
                String idfor = cols.substring(ixfim, ixini);
                // Moves the search past this constraint's closing parenthesis so the next loop
                // pass finds the following FOREIGN KEY.
                pos = ixini + 1;
				
                joins += "left join " + tbfor + " on " + tbfor + "." + idfor + "=" + tbbas + "." + idbas + " ";
                sql += tbbas + "." + idbas + ", " + tbfor + "." + idfor;
				
                if (wheres.length() > "WHERE ".length()) {
                    wheres += " OR ";
                }
                // Key conditions are joined with OR, so a row appears if any one of its references
                // is missing. A null key refers to nothing, so it is not missing.
                wheres += "(" + tbfor + "." + idfor + " is null and " + tbbas + "." + idbas + " is not null)";
            }
			
        }
		
        // The result is empty when no join was built, which the constructor treats as "nothing to
        // check".
        return (joins.length() < 1) ? "" : sql + " FROM " + tbbas + " " + joins + wheres;
    }
	
    private String verifyTable(String sql) {
        Cursor c = db.DatabaseConnection.rawQuery(sql, null);
        String fails = "";
        int qtcol = 0;
		
        // Column 0 is the primary key, followed by one pair per foreign key, local column then
        // referenced column, in the order getSelect wrote them.
        while(c.moveToNext()) {
            if (fails.length() == 0) {
                // The column count is read once, on the first row, and reused for every later row.
                qtcol = c.getColumnCount();
            } else {
                fails += ", ";
            }
            fails += "{\"id\":\""+c.getString(0)+"\",";
			
            // Walks the column pairs; a null referenced value marks a non-null local column as
            // broken and its value is reported.
            for (int ix = 1; ix < qtcol; ix+=2) {
                String aux = c.getString(ix+1);
				
                // An empty referenced value also counts as missing, so each pair whose local key
                // is set but has no match is reported.
                if ((aux == null || aux.equals("")) && c.getString(ix) != null) {
                    // Right after the id field the text already ends with ",", so the first broken
                    // column adds no separator and later ones add ", ". A row renders as
                    // {"id":"7","cid":"42"}.
                    if (!fails.endsWith(",")) {
                      fails += ", ";
                    }
                    // The report uses the cursor's column name for the local key.
                    aux = c.getColumnName(ix);
                    fails += "\""+aux+"\":\""+ c.getString(ix)+"\"";
                }
            }
			
            fails += "}";
        }
        // The cursor is closed only after a normal pass; an exception while reading rows leaves it
        // open.
        c.close();
		
        return fails;
    }

    public String getResult() {
		return resuGlobal;
    }

}
