/*
 * Robolectric tests that drive Venda, VendaDelivery and Inventory without any screen and check the
 * results in the database. Each test signs in first, builds a sale with SalesScreensTest.sale,
 * changes it in memory and calls save(). It then reads tbl_sell_productPrice, tbl_sell_payment,
 * tbl_delivery or tbl_inventory back through Backend.query, or reloads the sale with new
 * Venda(id). The deliveries helper turns every delivery row into one comparable string.
 */
package com.pridara.pra_vender.sales;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.pridara.pra_vender.Utils.*;
import com.pridara.pra_vender.database.models.Estoque;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import static com.pridara.pra_vender.Backend.query;
import static com.pridara.pra_vender.sales.SalesScreensTest.sale;
import static org.junit.Assert.*;

/** The money and stock rules the sale screens rest on (Venda, VendaDelivery, Inventory). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class SalesRulesTest {

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each one starts signed in and synchronised.
        Backend.signInAndSynchronise();
    }

    @Test
    public void discountInReaisOrPercentIsSharedOverTheLines() {
        Venda venda = sale("Ana Souza", 0);
        // s is fetched while the sale has no lines and is read again after each change, so these
        // asserts rely on summary() handing back the object the sale keeps updating.
        Venda.sellSummary s = venda.summary();
        venda.addProduct(901, 1000, 0, 1);
        venda.addProduct(902, 1000, 0, 2);   // lines of 10.00 and 20.00
        // Lines of 1000 and 2000 cents total 3000; 450 of 3000 is 15 %, returned in hundredths of
        // a percent as 1500.
        assertEquals(1500, s.realToPercent(450));
        // 5000 is more than the 3000 total, so the result is held at 10000, which is 100 %.
        assertEquals(10000, s.realToPercent(5000));   // at most the total
        // The last call sets the discount back to 10 %, and 10 % of 3000 is 300 cents.
        assertEquals(300, s.percentToReal(1000));
        assertTrue(venda.changeGlobalDiscount(null));
        // 300 is shared by line value: 1000/3000 of it (100) goes to the first line and 200 to the
        // second.
        assertEquals(100, s.products.get(0).discount);
        assertEquals(1000, s.discount_percent);
        assertFalse(venda.changeGlobalDiscount(null));   // applied once
        venda.addProduct(903, 1000, 0, 1);
        // The third line makes the total 4000. Moving from 300 to 400 adds 100, shared by line
        // value as 1000, 2000 and 1000 out of 4000, which gives 25, 50 and 25.
        s.realToPercent(400);   // +100 by line share: 25, 50, 25
        venda.changeGlobalDiscount(null);
        assertEquals(100 + 25, s.products.get(0).discount);
        // 351 takes 49 back off the 400, shared by each line's current discount (125, 250 and 25
        // of 400). Rounded down this gives 15, 30 and 3, a sum of 48, so the one cent left over is
        // taken from the first line.
        s.realToPercent(351);   // -49 by discount share: -15, -30, -3, and the 1 left off the first
        venda.changeGlobalDiscount(null);
        assertEquals(125 - 15 - 1, s.products.get(0).discount);
        assertEquals(250 - 30, s.products.get(1).discount);
        assertEquals(4000 - 351, s.balance_value);
        venda.save();
        // 109 cents on the first line is stored as the decimal text 1.09.
        assertEquals("1.09", query("select discount from tbl_sell_productPrice where id_productPrice = 901"));
        assertEquals(351, new Venda(s.id_sell).summary().discount_value);
    }

    @Test
    public void installmentsAreCappedByThePaymentForm() {
        // Two units at 49.90 make a 9980 total.
        Venda venda = sale("Ana Souza", 2);
        Venda.pay_form boleto = venda.PayForms().get(0), credito = venda.PayForms().get(1);
        // A payment of zero is refused.
        assertFalse(venda.addPayment(0, null, credito, (short) 2));
        // Eight installments are asked for, but the credit form stores at most six.
        venda.addPayment(3000, null, credito, (short) 8);
        // Form 3 keeps only one installment even though three are asked for.
        venda.addPayment(1000, null, venda.PayForms().get(3), (short) 3);
        assertEquals(6, venda.summary().payments.get(0).installments);
        assertEquals(1, venda.summary().payments.get(1).installments);
        assertEquals(9980 - 4000, venda.summary().balance_value);
        venda.save();
        Venda again = new Venda(venda.summary().id_sell);
        Venda.sell_payment card = again.getPayment(venda.summary().payments.get(0).id_sell_payment);
        assertEquals(6, card.installments);
        // Value 0 leaves the stored 3000 as it is; with boleto the four installments become 1, as
        // the final query shows.
        again.changePayment(card, 0, null, boleto, (short) 4);   // a one-time form; the value stays
        again.remPayment(venda.summary().payments.get(1).id_sell_payment);
        assertEquals(9980 - 3000, again.summary().balance_value);   // the removed 10.00 no longer counts
        again.save();
        assertEquals("3000|174|1", SalesScreensTest.payment());
    }

    @Test
    public void deliveriesSplitBetweenStockAndOrderAndReserveThenReleaseStock() throws Exception {
        // Five units of code 601 are put in stock before the sale takes them.
        new Estoque().addEstoque(5, 601);
        Venda venda = sale("Ana Souza", 7);   // 5 from stock (reserved), 2 on order
        long line = venda.summary().products.get(0).id_sell_productPrice;
        // Each part is amount|source|undelivered: five from stock (source 0) and two on order
        // (source 1), none of them delivered yet.
        assertEquals("5|0|1,2|1|1", deliveries());
        assertEquals(0, new Inventory(501).getAvailable());

        VendaDelivery deliveries = new VendaDelivery();
        // Passed every row of the line, the availability check answers false; only the reserved
        // row is used below.
        assertFalse(deliveries.verificaDisponibilidadeLista(null, deliveries.getDeliveriesFromIdSellProductPrice(line), "true", null));
        VendaDelivery.Delivery stock = null;
        // Keeps the last reserved row of the line.
        for (VendaDelivery.Delivery row : deliveries.getDeliveriesFromIdSellProductPrice(line))
            stock = row.reservado ? row : stock;
        stock.quantidade = 2;   // two of the five units delivered: the row splits
        assertTrue(stock.mudarEntrega(null, true, "true", null, null));
        assertEquals("3", query("select amount from tbl_inventory"));
        // The reserved row keeps 3 and a new delivered row of 2 takes stock from 5 down to 3. The
        // 3 still reserved keep availability at 0.
        assertEquals("3|0|1,2|0|0,2|1|1", deliveries());
        assertEquals(0, new Inventory(501).getAvailable());
        // Reads the delivered row again by its delivery id, so the next change acts on the row as
        // saved.
        stock = deliveries.getDeliveriesFromIdDelivery(stock.getId_delivery()).get(0);
        assertTrue(stock.mudarEntrega(null, true, "false", null, null));   // taken back: stock returns
        assertEquals("5", query("select amount from tbl_inventory"));

        venda = new Venda(venda.summary().id_sell);
        // Four units fit in the five in stock, so the order row goes and one unit becomes free.
        venda.changeSellAmout(venda.getSellProduct(line), 4);   // fewer units: all from stock
        venda.save();
        assertEquals("4|0|1", deliveries());
        assertEquals(1, new Inventory(501).getAvailable());
        venda.remProduct(line);
        venda.save();
        assertEquals(5, new Inventory(501).getAvailable());
    }

    @Test
    public void theSameTotalLeavesThePricesAsTheyAre() {
        Venda venda = sale("Ana Souza", 0);
        venda.addProduct(901, 1000, 0, 1);
        venda.addProduct(902, 2000, 0, 1);
        // The new total equals the current 3000, so the call succeeds and every unit price stays
        // as it was.
        assertTrue(venda.changeValue(null, 3000));
        assertEquals(1000, venda.summary().products.get(0).unit_value);
        venda.save();
        venda = new Venda(venda.summary().id_sell);
        // One extra cent is shared by value: 1×1000/3000 and 1×2000/3000 both round down to 0, so
        // the first line takes it.
        venda.changeValue(null, 3001);   // both shares round to 0: the cent goes to the first line
        venda.save();
        assertEquals(3001, new Venda(venda.summary().id_sell).summary().total_value);
    }

    @Test
    public void aFreeItemCanBeAdded() {
        Venda venda = sale("Ana Souza", 0);
        assertTrue(venda.addProduct(903, 0, 0, 1) > 0);
        assertEquals(0, venda.summary().total_value);
    }

    @Test
    public void theSameAmountAgainAddsNoDeliveries() {
        Venda venda = sale("Ana Souza", 3);   // no stock: 3 on order
        // Setting the line to the amount it already has must not plan a second set of deliveries.
        venda.changeSellAmout(venda.summary().products.get(0), 3);
        venda.save();
        assertEquals("3|1|1", deliveries());
    }

    @Test
    public void twoDeliveriesOfACodeWithNoStockRowQueueOneRow() {
        Venda venda = sale("Ana Souza", 0);
        long line = venda.addProduct(901, 1000, 0, 2);
        venda.addDelivery(line, Venda.origem.pedido, 1, null, null);
        venda.addDelivery(line, Venda.origem.pedido, 1, null, null);
        venda.save();
        // Both order deliveries need code 601 and it has no inventory row yet; only one row may be
        // created for it.
        assertEquals("1", query("select count(*) from tbl_inventory where id_productCode = 601"));
    }

    @Test
    public void removedNewOrChangedDeliveriesAreNotSaved() {
        Venda venda = sale("Ana Souza", 0);
        long line = venda.addProduct(901, 1000, 0, 2);
        venda.addDelivery(line, Venda.origem.pedido, 2, null, null);
        Venda.sell_product prod = venda.getSellProduct(line);
        // The delivery was never saved, so removing it leaves nothing to write.
        venda.remDelivery(prod, prod.deliveries.get(0));
        venda.save();
        assertEquals(null, deliveries());
        venda.addDelivery(line, Venda.origem.pedido, 2, null, null);
        venda.save();
        venda = new Venda(venda.summary().id_sell);
        prod = venda.getSellProduct(line);
        // The delivery is changed and then removed before save; the removal wins and the saved row
        // is deleted.
        venda.changeDelivery(line, prod.deliveries.get(0).id_delivery, Venda.origem.pedido, 2, new Date(), null);
        venda.remDelivery(prod, prod.deliveries.get(0));
        venda.save();
        assertEquals(null, deliveries());
    }

    @Test
    public void aSmallerUnscheduledDeliveryLeavesTheRestOnOrder() {
        Venda venda = sale("Ana Souza", 3);   // no stock: 3 on order
        long line = venda.summary().products.get(0).id_sell_productPrice;
        venda = new Venda(venda.summary().id_sell);
        long id = venda.getSellProduct(line).deliveries.get(0).id_delivery;
        // Cutting an undated order row of 3 down to 1 keeps the other 2 on order in a row of their
        // own.
        assertTrue(venda.changeDelivery(line, id, Venda.origem.pedido, 1, null, null));
        venda.save();
        assertEquals("2|1|1,1|1|1", deliveries());
    }

    @Test
    public void aDeliveredDeliveryRemovedTwiceReturnsItsStockOnce() {
        new Estoque().addEstoque(5, 601);
        Venda venda = sale("Ana Souza", 0);
        long line = venda.addProduct(901, 1000, 0, 2);
        // Delivered now from stock, which takes 5 down to 3 when saved.
        venda.addDelivery(line, Venda.origem.estoque, 2, null, new Date());
        venda.save();
        assertEquals("3", query("select amount from tbl_inventory"));
        venda = new Venda(venda.summary().id_sell);
        Venda.sell_product prod = venda.getSellProduct(line);
        venda.remDelivery(prod, prod.deliveries.get(0));
        // Removing the line removes the already removed delivery once more; the stock must come
        // back once, to 5, not to 7.
        venda.remProduct(line);   // removes that delivery again
        venda.save();
        assertEquals("5", query("select amount from tbl_inventory"));
    }

    @Test
    public void aDeliverySaveThatCannotTakeTheStockEndsItsTransaction() {
        Venda venda = sale("Ana Souza", 0);
        long line = venda.addProduct(901, 1000, 0, 1);
        // Delivered now from stock, but code 601 has no units.
        venda.addDelivery(line, Venda.origem.estoque, 1, null, new Date());   // delivered, no stock
        assertFalse(venda.save());
        // The failed save must not leave a database transaction open.
        assertFalse(AppCore.database().inTransaction());
    }

    @Test
    public void markingDuplicateDeliveryRowsDeliveredMergesThemFirst() {
        new Estoque().addEstoque(2, 601);
        Venda venda = sale("Ana Souza", 0);
        long line = venda.addProduct(901, 1000, 0, 2);
        Date day = new Date();
        // Two rows of one unit on the same day with the same source.
        venda.addDelivery(line, Venda.origem.estoque, 1, day, null);
        venda.addDelivery(line, Venda.origem.estoque, 1, day, null);
        venda.save();
        // Marking the day's grouped deliveries as done joins the two rows into one delivered row
        // of 2.
        assertTrue(new VendaDelivery().getResumedDeliveries(venda.summary().id_sell).get(0).setJaEntreguei(null, true, true));
        assertEquals("2|0|0", deliveries());
    }

    static String deliveries() {
        // Each row becomes amount|source|1 while undelivered (0 once delivered). Rows are sorted
        // by amount, largest first, then by source, and joined with commas. With no rows, SQLite's
        // group_concat returns null, which is what the tests compare against.
        return query("select group_concat(amount || '|' || source || '|' || (delivery_date is null)) from (select * from tbl_delivery order by amount desc, source)");
    }
}
