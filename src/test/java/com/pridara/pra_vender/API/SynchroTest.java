package com.pridara.pra_vender.API;

import android.database.Cursor;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Menu synchronisation against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class SynchroTest {

    static long count(String sql) {
        Cursor c = AppCore.tableCursor(sql);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void signInAndMenuSyncFillTheCatalog() throws Exception {
        long t0 = System.currentTimeMillis();
        Backend.signInAndSynchronise();
        System.out.println("signInAndSynchronise took " + (System.currentTimeMillis() - t0) + " ms");
        assertTrue(count("select count(*) from tbl_productsearch") > 0);
        assertEquals(1, count("select count(*) from tbl_store where id_store = " + AppData.getIdStore()));
        assertEquals(4, count("select count(*) from tbl_supplier"));
    }
}
