package com.pridara.pra_vender.database.dal;

import android.database.Cursor;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.database.guid.PVGuid;
import com.pridara.pra_vender.database.models.Estoque;

import java.util.ArrayList;
import java.util.List;

/**
 * Repairs applied to a database made by an earlier version of the app, run on the way into the
 * menu. Each one-off step is marked done in tbl_dbinfo. It runs on the caller's thread, like
 * DBSynchro.execute(). The stock repairs are also called on their own by the screens that find
 * the problem.
 */
public class updateDatabaseVersion {

    // "Done" once the tbl_guid sequences were moved past the keys this device already made;
    // DAL writes it for a database created from scratch.
    private static final String V311_CORRIGE_GUID = "V311_corrigeGUID";
    // "true" once the store id was checked against tbl_store; callers write "false" to ask again.
    private static final String VERIFICA_ID_STORE = "VerificaIDSTORE2";
    // o dia da data de sincronismo codifica o id da funcao (veja AppData.forceBackupDateSynchro)
    private static final int FUNCAO_SYNCHRO_ID_STORE = 3;

    public updateDatabaseVersion() {
    }

    /**
     * Each step stands alone: a failure is logged and the next step still runs, so entering the
     * menu never depends on it.
     */
    public void execute() {
        try {
            criaTabelasDaVersao();
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }

        try {
            corrigeGUID();
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }

        if (!"true".equals(AppCore.dal().GetDBInfo(VERIFICA_ID_STORE))) {
            verificaIdStore();
        }
    }

    /**
     * Only when the app version changed since the last run: creates the tables of R.array.jDAL
     * that the database lacks, with their tbl_guid rows, then stores the current version.
     */
    private void criaTabelasDaVersao() {
        if (AppData.getAppOldVersion() == AppData.getAppVersion())
            return;

        DAL dal = AppCore.dal();
        String[] tabelas = AppData.getContext().getResources().getStringArray(R.array.jDAL);
        for (String tabela : tabelas) {
            dal.createTable(Integer.parseInt(tabela.split("\\|")[1]));
        }

        AppData.setAppOldVersion(AppData.getAppVersion());
        AppCore.SavePreferences();
    }

    /**
     * Moves each tbl_guid sequence past the largest key this device already made in that table
     * (the GUID holds device 3, the table number, the device key and the sequence), so that
     * getNextGUID does not walk through used keys. Needs the device key from the login.
     */
    private void corrigeGUID() {
        if ("Done".equals(AppCore.dal().GetDBInfo(V311_CORRIGE_GUID)))
            return;

        if (AppData.getDeviceKey() <= 0)
            return;

        DAL dal = AppCore.dal();
        PVGuid guid = new PVGuid((short) 3, (int) AppData.getDeviceKey());
        Cursor c = dal.DatabaseConnection.rawQuery("select nutab, ulseq, name, pkname from tbl_guid", null);
        try {
            while (c.moveToNext()) {
                int nutab = c.getInt(0);
                int ulseq = c.getInt(1);
                String nome = c.getString(2);
                String pk = c.getString(3);
                try {
                    long menor = guid.getGuid((short) nutab, 0);
                    long maior = guid.getGuid((short) nutab, 4194303);
                    Cursor cmax = dal.DatabaseConnection.rawQuery(
                            "select max(cast(" + pk + " as integer)) from " + nome +
                            " where cast(" + pk + " as integer) between ? and ?",
                            new String[]{"" + menor, "" + maior});
                    try {
                        if (cmax.moveToFirst() && !cmax.isNull(0)) {
                            int seq = new PVGuid(cmax.getLong(0)).getSequencia();
                            if (seq >= ulseq) {
                                dal.setGuidSeq(nutab, seq + 1, null, null);
                            }
                        }
                    } finally {
                        if (cmax != null)
                            cmax.close();
                    }
                } catch (Exception e) {
                    Log.e(AppData.TAG_APP_NAME, "corrigeGUID tabela " + nome + ": " + e.getMessage());
                    UtilCore.crashlyticsLogException(e);
                }
            }
        } finally {
            if (c != null)
                c.close();
        }

        DAL.SetDBInfo(V311_CORRIGE_GUID, "Done");
    }

    /**
     * Does nothing once VerificaIDSTORE2 is "true". Otherwise it takes the store from tbl_store
     * (the one in AppData when it is there, else the largest id, as Venda does), puts it in
     * AppData and the preferences, gives it to the inventory rows saved without a store, and marks
     * the check done. With no store row it asks a full synchronisation, unless one is running or
     * is already due as mandatory; the flag then stays unset so the next call checks again.
     */
    public static void verificaIdStore() {
        try {
            DAL dal = AppCore.dal();
            if ("true".equals(DAL.GetDBInfo(VERIFICA_ID_STORE)))
                return;

            long idStore = 0;
            Cursor c = dal.DatabaseConnection.rawQuery(
                    "select id_store from tbl_store order by (id_store = ?) desc, 1 desc",
                    new String[]{"" + AppData.getIdStore()});
            try {
                if (c.moveToFirst())
                    idStore = c.getLong(0);
            } finally {
                if (c != null)
                    c.close();
            }

            if (idStore == 0) {
                Log.e(AppData.TAG_APP_NAME, "verificaIdStore: tbl_store sem loja");
                if (!AppData.getIsSynchroRunning()
                        && AppData.getHasUpdateOnServer() != AppData.UPDT.obrigatorio) {
                    AppData.setForceSynchro(FUNCAO_SYNCHRO_ID_STORE);
                }
                return;
            }

            if (AppData.getIdStore() != idStore) {
                AppData.setIdStore(idStore);
                AppCore.SavePreferences();
            }

            dal.DatabaseConnection.execSQL(
                    "update tbl_inventory set id_store = ?, updated_at = ? where id_store is null or id_store <= 0",
                    new Object[]{idStore, UtilsDates.serverDateToString()});

            DAL.SetDBInfo(VERIFICA_ID_STORE, "true");
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Called when a product's deliveries join no inventory row of that product. It first merges
     * duplicate inventory rows, then points every delivery whose id_inventory is missing, or
     * belongs to another product code, to the inventory row of its sale item's product code,
     * creating that row with amount 0 when there is none. Amounts are not changed.
     */
    public void acertaIntegridadeEstoque() {
        acertaInventoryProductCodeDuplicado();

        try {
            DAL dal = AppCore.dal();
            List<long[]> erradas = new ArrayList<>();
            Cursor c = dal.DatabaseConnection.rawQuery(
                    "select d.id_delivery, p.id_productCode from tbl_delivery d " +
                    "inner join tbl_sell_productPrice s on s.id_sell_productPrice = d.id_sell_productPrice " +
                    "inner join tbl_productPrice p on p.id_productPrice = s.id_productPrice " +
                    "left join tbl_inventory i on i.id_inventory = d.id_inventory " +
                    "where i.id_inventory is null or i.id_productCode <> p.id_productCode", null);
            try {
                while (c.moveToNext())
                    erradas.add(new long[]{c.getLong(0), c.getLong(1)});
            } finally {
                if (c != null)
                    c.close();
            }

            String agora = UtilsDates.serverDateToString();
            for (long[] delivery : erradas) {
                Estoque estoque = new Estoque();
                long id_inventory = estoque.getInventoryIdFromProductCodeID(delivery[1]);
                if (id_inventory <= 0) {
                    estoque.setIdProductCode(delivery[1]);
                    estoque.insertEstoque();
                    id_inventory = estoque.getInventoryIdFromProductCodeID(delivery[1]);
                }
                if (id_inventory <= 0) {
                    Log.e(AppData.TAG_APP_NAME, "acertaIntegridadeEstoque: sem estoque para id_productCode " + delivery[1]);
                    continue;
                }
                dal.DatabaseConnection.execSQL(
                        "update tbl_delivery set id_inventory = ?, updated_at = ? where id_delivery = ?",
                        new Object[]{id_inventory, agora, delivery[0]});
                dal.setPathUpdated("tbl_delivery", delivery[0], agora);
            }
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Merges the tbl_inventory rows that share a product code into the first one: it gets the
     * summed amount, the deliveries and receipts of the others point to it, and the others are
     * deleted through simpleDelete (so the server deletes them too). One transaction per product
     * code; a failure rolls that code back and is logged.
     */
    public static void acertaInventoryProductCodeDuplicado() {
        List<Long> codigos = new ArrayList<>();
        try {
            Cursor c = AppCore.dal().DatabaseConnection.rawQuery(
                    "select id_productCode from tbl_inventory group by id_productCode having count(*) > 1", null);
            try {
                while (c.moveToNext())
                    codigos.add(c.getLong(0));
            } finally {
                if (c != null)
                    c.close();
            }
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
            return;
        }

        for (long id_productCode : codigos) {
            AppCore.databaseBeginTransaction();
            try {
                juntaInventarios(id_productCode);
                AppCore.databaseCommit();
            } catch (Exception e) {
                AppCore.databaseRollback();
                Log.e(AppData.TAG_APP_NAME, "acertaInventoryProductCodeDuplicado id_productCode " + id_productCode + ": " + e.getMessage());
                UtilCore.crashlyticsLogException(e);
            }
        }
    }

    private static void juntaInventarios(long id_productCode) throws Exception {
        DAL dal = AppCore.dal();
        long manter = 0;
        int soma = 0;
        List<Long> remover = new ArrayList<>();

        Cursor c = dal.DatabaseConnection.rawQuery(
                "select id_inventory, ifnull(amount, 0) from tbl_inventory where id_productCode = ? order by rowid",
                new String[]{"" + id_productCode});
        try {
            while (c.moveToNext()) {
                if (c.isFirst())
                    manter = c.getLong(0);
                else
                    remover.add(c.getLong(0));
                soma += c.getInt(1);
            }
        } finally {
            if (c != null)
                c.close();
        }

        if (remover.isEmpty())
            return;

        String agora = UtilsDates.serverDateToString();
        for (long id_inventory : remover) {
            mudaInventario("tbl_delivery", id_inventory, manter, agora);
            mudaInventario("tbl_receiveProduct", id_inventory, manter, agora);
            dal.simpleDelete("tbl_inventory", "id_inventory = ?", new String[]{"" + id_inventory});
        }

        dal.DatabaseConnection.execSQL(
                "update tbl_inventory set amount = ?, updated_at = ? where id_inventory = ?",
                new Object[]{soma, agora, manter});
        dal.setPathUpdated("tbl_inventory", manter, agora);
    }

    private static void mudaInventario(String tabela, long de, long para, String agora) {
        AppCore.dal().DatabaseConnection.execSQL(
                "update " + tabela + " set id_inventory = ?, updated_at = ? where id_inventory = ?",
                new Object[]{para, agora, de});
    }
}
