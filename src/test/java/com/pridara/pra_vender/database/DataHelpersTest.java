/*
 * Runs the data helpers against the app's SQLite database under Robolectric. openDatabase resets
 * state through Backend, starts AppCore, fixes the device key at 12345 and keeps the shared
 * connection in db. The insert and count helpers and the GUID key assertions depend on that
 * connection and key. The link-check tests plant rows with raw inserts and read the JSON report.
 * The bill tests save Bill objects and reload them through Bills, and the GUID, crypto and
 * connection tests call their classes directly.
 */
package com.pridara.pra_vender.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.pridara.pra_vender.Utils.Bill;
import com.pridara.pra_vender.Utils.Bills;
import com.pridara.pra_vender.Utils.VerifyDataLinks;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.database.cripto.PVCrypt;
import com.pridara.pra_vender.database.guid.PVGuid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Utils.VerifyDataLinks, Utils.Bill / Bills, PVGuid and PVCrypt over the app's jDAL database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class DataHelpersTest {

    /**
     * The connection held by AppCore's DAL, shared with the code under test, so rows inserted here
     * are visible to it.
     */
    SQLiteDatabase db;

    @Before
    public void openDatabase() throws Exception {
        Backend.reset();
        AppCore.startUp(RuntimeEnvironment.getApplication());
        // GUIDs built without an explicit key embed this value, which the GUID test expects to
        // read back.
        AppData.setDeviceKey(12345);
        db = AppCore.dal().DatabaseConnection;
    }

    long insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        // pairs alternates a column name and a Long value; an odd length throws
        // ArrayIndexOutOfBoundsException and a non-Long value throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], (Long) pairs[i + 1]);
        return db.insert(table, null, cv);
    }

    /**
     * The report is an array of objects, each mapping a table name to its rows with id as a
     * string; this returns the first row with the given id, or null.
     */
    static JSONObject rowOf(JSONArray result, String table, String id) throws Exception {
        for (int i = 0; i < result.length(); i++) {
            JSONArray rows = result.getJSONObject(i).optJSONArray(table);
            for (int j = 0; rows != null && j < rows.length(); j++)
                if (rows.getJSONObject(j).getString("id").equals(id)) return rows.getJSONObject(j);
        }
        return null;
    }

    @Test
    public void verifyDataLinksReportsRowsWhoseForeignKeysPointNowhereAsJson() throws Exception {
        // Price row 9003 points at existing sale 9004, while brand 9001 and delivery 9002 point at
        // supplier 777 and stock 888, which do not exist.
        insert("tbl_sell", "id_sell", 9004L);
        insert("tbl_sell_productPrice", "id_sell_productPrice", 9003L, "id_sell", 9004L);
        insert("tbl_brands", "id_brands", 9001L, "id_supplier", 777L);
        insert("tbl_delivery", "id_delivery", 9002L, "id_sell_productPrice", 9003L, "id_inventory", 888L);

        JSONArray result = new JSONArray(new VerifyDataLinks(RuntimeEnvironment.getApplication().getResources()).getResult());

        // Only broken keys are reported: the delivery row lists id_inventory but not its valid
        // id_sell_productPrice, and the fully linked price row is absent.
        assertEquals("777", rowOf(result, "tbl_brands", "9001").getString("id_supplier"));
        JSONObject delivery = rowOf(result, "tbl_delivery", "9002");
        assertEquals("888", delivery.getString("id_inventory"));
        assertFalse(delivery.has("id_sell_productPrice"));
        assertEquals(null, rowOf(result, "tbl_sell_productPrice", "9003"));
    }

    @Test
    public void verifyDataLinksTakesANullForeignKeyAsNoLink() throws Exception {
        insert("tbl_sell", "id_sell", 9004L);
        insert("tbl_sell_productPrice", "id_sell_productPrice", 9003L, "id_sell", 9004L);
        insert("tbl_delivery", "id_delivery", 9002L, "id_sell_productPrice", 9003L);     // no stock row: from an order

        // With id_inventory left null, no key points nowhere, so the report is empty.
        assertEquals("", new VerifyDataLinks(RuntimeEnvironment.getApplication().getResources()).getResult());
    }

    @Test
    public void billsKeepReceivableAndPayableBillsWithInstallments() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = f.parse("2021-03-10 00:00:00"), d2 = f.parse("2021-04-10 00:00:00");
        Bill bill = new Bill();
        bill.setHistoric("Venda a prazo");
        bill.setDebtcredit(Bill.dbcr.credito);
        // Two installments of 1000 and 2000; after save, the bill id is a GUID whose table part is
        // 70.
        bill.addInstallment(d1, 1000);
        bill.addInstallment(d2, 2000);
        bill.save();
        long id = bill.getId_bill();
        assertEquals(70, new PVGuid(id).getTabela());

        Bill open = findBill(new Bills().getReceivable(), id);
        // The total adds up the installments, 1000 + 2000 = 3000, and a credit bill counts as
        // receivable, not payable.
        assertEquals(3000, open.getTotalValue());
        assertEquals(null, findBill(new Bills().getPayable(), id));

        // setPaid marks an installment by its due date; paying both removes the bill from
        // receivables and fills paid_date on both tbl_billPayment rows.
        open.setPaid(d1, 1, d1, 1000);
        open.setPaid(d2, 1, d2, 2000);
        open.save();
        assertEquals(null, findBill(new Bills().getReceivable(), id));
        assertEquals(2, count("select * from tbl_billPayment where id_bill=" + id + " and paid_date<>''"));

        Bill payable = new Bill();
        payable.setDebtcredit(Bill.dbcr.debito);
        payable.addInstallment(d1, 500);
        payable.save();
        Bill loaded = findBill(new Bills().getPayable(), payable.getId_bill());
        // remBill followed by save deletes the installments and records the deletion in tbl_delete
        // under table number 70.
        loaded.remBill();
        loaded.save();
        assertEquals(0, count("select * from tbl_billPayment where id_bill=" + payable.getId_bill()));
        assertEquals(1, count("select * from tbl_delete where table_number=70 and id_deleted=" + payable.getId_bill()));
    }

    @Test
    public void billSaveNeedsCreditOrDebitAndUnknownIdsGiveAnEmptyBill() {
        try {
            // A bill with neither credit nor debit set cannot be saved, and the exception message
            // says so.
            new Bill().save();
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("crédito ou débito"));
        }
        // Loading an unknown id yields a bill whose id is -1.
        assertEquals(-1, new Bill(424242).getId_bill());
    }

    @Test
    public void billSavedAgainKeepsOneRowPerInstallmentAndUpdatesIt() throws Exception {
        Date due = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2021-03-10 00:00:00");
        Bill bill = new Bill();
        bill.setDebtcredit(Bill.dbcr.debito);
        bill.addInstallment(due, 700);
        bill.save();
        bill.setPaid(due, 1, due, 700);
        // The second save updates the existing installment row instead of adding another.
        bill.save();
        assertEquals(1, count("select * from tbl_billPayment where id_bill=" + bill.getId_bill()));
        assertEquals(1, count("select * from tbl_billPayment where id_bill=" + bill.getId_bill() + " and paid_date<>''"));
    }

    static Bill findBill(java.util.List<Bill> bills, long id) {
        for (Bill b : bills) if (b.getId_bill() == id) return b;
        return null;
    }

    int count(String sql) {
        // try-with-resources closes the cursor after counting.
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void guidPacksDeviceTableKeyAndSequenceWithinTheirBits() throws Exception {
        long guid = new PVGuid((short) 3, 12345).getGuid((short) 70, 5);
        // Device starts at bit 60 (3 bits), table at bit 52 (8 bits), key at bit 22 (30 bits), and
        // the sequence takes the low 22 bits; new PVGuid(long) splits them back.
        assertEquals((3L << 60) | (70L << 52) | (12345L << 22) | 5, guid);
        PVGuid parts = new PVGuid(guid);
        assertEquals(3, parts.getDevice());
        assertEquals(70, parts.getTabela());
        assertEquals(12345, parts.getChave());
        assertEquals(5, parts.getSequencia());

        // The largest value of every part sets all 63 low bits, which gives Long.MAX_VALUE.
        PVGuid max = new PVGuid((short) 7, (short) 255, 1073741823, 4194303);
        assertEquals(Long.MAX_VALUE, max.getGuid());
        assertEquals(4194303, new PVGuid(Long.MAX_VALUE).getSequencia());

        // The no-argument constructor takes its key from AppData, so the table passed to getGuid
        // and the key 12345 both read back.
        long withDeviceKey = new PVGuid().getGuid((short) 26);
        assertEquals(26, new PVGuid(withDeviceKey).getTabela());
        assertEquals(12345, new PVGuid(withDeviceKey).getChave());
    }

    @Test
    public void guidRejectsPartsOutOfBounds() {
        PVGuid g = new PVGuid((short) 3, 1);
        // Each part one past its range throws IllegalArgumentException: table 256, sequence
        // 4194304 or -1, device 8, key 1073741824.
        for (Runnable bad : Arrays.<Runnable>asList(
                () -> g.getGuid((short) 256, 0),
                () -> g.getGuid((short) 1, 4194304),
                () -> g.getGuid((short) 1, -1),
                () -> new PVGuid((short) 8, 1),
                () -> new PVGuid((short) 1, 1073741824))) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // getGuid with no arguments throws on a PVGuid built from a device and a key.
            g.getGuid();
            fail();
        } catch (Exception expected) {
        }
        // A device key past the 30-bit range makes the no-argument PVGuid return -1 from getGuid
        // instead of throwing.
        AppData.setDeviceKey(1073741824L);
        try {
            assertEquals(-1, new PVGuid().getGuid((short) 26));
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    @Test
    public void cryptDecryptsWhatItEncrypts() throws Exception {
        // The bytes mix ASCII with accented UTF-8 characters, so the round trip covers multi-byte
        // input.
        byte[] clear = "Senha: ação 1234567890 abcdefghij".getBytes("UTF-8");
        PVCrypt crypt = new PVCrypt();
        byte[] hidden = crypt.encrypt(clear);
        assertFalse(Arrays.equals(clear, hidden));
        assertArrayEquals(clear, crypt.decrypt(hidden));

        // New keys change the ciphertext, but the same instance still decrypts it.
        crypt.setPriv("outra chave");
        crypt.setPubl("x");
        byte[] other = crypt.encrypt(clear);
        assertFalse(Arrays.equals(hidden, other));
        assertArrayEquals(clear, crypt.decrypt(other));
    }

    @Test
    public void theSharedConnectionOutlivesItsOpenerAndIsOpenedAgainAfterTheFileIsDeleted() throws Exception {
        DAL opener = AppCore.dal();
        opener.finalize();   // what the collector runs once that instance is gone
        // The shared connection stays open after its opener's finalize, so other holders of the
        // connection are unaffected.
        assertTrue(db.isOpen());

        // After the database file is deleted, constructing a DAL opens a new database, which
        // carries the V311_corrigeGUID marker as Done.
        DAL.deletePVDB();
        new DAL(RuntimeEnvironment.getApplication());
        assertTrue(DAL.isDALOpen());
        assertEquals("Done", DAL.GetDBInfo("V311_corrigeGUID"));   // a new database
    }
}
