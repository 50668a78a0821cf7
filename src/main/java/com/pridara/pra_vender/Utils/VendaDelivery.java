/*
 * Reads, merges and rewrites the delivery rows of a sale kept in tbl_delivery, joined to
 * tbl_sell_productPrice, and keeps the product inventory in step with them. The loaders fill
 * mListDeliveries with Delivery objects for a sale, a sale line or one delivery, always merging
 * duplicate rows first. getResumedDeliveries(long) groups a sale's deliveries by day and shares
 * its payments out across the groups. Changes go through mudarEntregaList or
 * Delivery.mudarEntregaGenerico: stock is checked by verificaDisponibilidadeLista, which can open
 * a dialog on the given fragment, and then each row is rewritten in a transaction, split when only
 * part of it changes, with stock moved. mId_sell is shared by all of these and is set by the
 * loaders, so a load must run before ResumedDelivery methods or getIdSell.
 */
package com.pridara.pra_vender.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.database.dal.updateDatabaseVersion;
import com.pridara.pra_vender.database.models.Estoque;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.fragments.EstoqueDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VendaDelivery {

    /**
     * Sale whose deliveries are being handled. A value of 0 makes ResumedDelivery.setJaEntreguei
     * return false. getGenericDeliveries overwrites it with the id_sell of every row it reads, and
     * getResumedDeliveries(long) sets it directly.
     */
    public long mId_sell = 0;
    /**
     * Stays null until the first resumed load. After that the same list is cleared and refilled on
     * each load, so a list a caller already holds also shows the new content.
     */
    public List<ResumedDelivery> mListResumedDeliveries = null;
    /**
     * Reused by getGenericDeliveries, which clears and refills it on every call.
     */
    public List<Delivery> mListDeliveries = null;
    /**
     * Sum of tbl_sell_payment amounts for the sale. It is filled by getResumedDeliveries(long) and
     * read by getRestaPagar.
     */
    public long valorTotalPago = 0;
    /**
     * Sum of valorTotal over the resumed groups that have a delivery date. It is reset to 0 and
     * rebuilt only when the grouped query returns rows.
     */
    public long valorTotalJaEntregue = 0;

    /**
     * One group of a sale's deliveries that share a scheduled day and a delivered day. It is an
     * inner class, so it works on the outer mId_sell.
     */
    public class ResumedDelivery {

        public Date scheduled_date = null;
        public int quantidade = 0;
        public long valorTotal = 0;
        /**
         * The part of valorTotal still unpaid after payments are shared out over the groups in
         * query order.
         */
        public long valorAReceber = 0;
        public boolean jaEntreguei = false;

        /**
         * Finds this group's rows that are not yet in the requested state, loads each one as a
         * Delivery and hands the list to mudarEntregaList. execute false only checks stock. The
         * stock check runs only when marking rows as delivered, because taking back a delivery
         * returns stock and needs no check.
         */
        public boolean setJaEntreguei(Fragment fragment, boolean execute, boolean mJaEntreguei) {

            boolean resultado;

            if (mId_sell == 0) {
                return false;
            }

            String sql = "select d.id_delivery " +
                    "from tbl_delivery d " +
                    "inner join tbl_sell_productPrice s " +
                    "on d.id_sell_productPrice = s.id_sell_productPrice " +
                    "where s.id_sell = '" + mId_sell + "' ";

            // Marking as delivered picks rows with no delivery_date, and unmarking picks rows that
            // have one, so rows already in the target state are left alone.
            if (mJaEntreguei)
                sql += "and d.delivery_date is null ";
            else
                sql += "and d.delivery_date is not null ";

            // Days are compared through strftime so the time of day is ignored. A null scheduled
            // date needs "is null" because an equality test against null never matches in SQL.
            if (scheduled_date == null)
                sql += "and d.scheduled_date is null";
            else
                sql +=
                        "and strftime('%Y-%m-%d',d.scheduled_date) = " +
                                "strftime('%Y-%m-%d','" +
                                UtilsDates.sdfDB.format(scheduled_date) + "')";

            // Duplicate rows are merged before the ids are read, so the lookups below delete none
            // of the rows this cursor returns.
            limpaDeliveries();
            Cursor c = AppCore.tableCursor(sql);

            List<Delivery> deliveries = new ArrayList<>();

            try {
                while (c.moveToNext()) {

                    // Each call reloads mListDeliveries and runs limpaDeliveries again, so the
                    // single Delivery is taken out with get(0) before the next call replaces the
                    // list.
                    deliveries.add(getDeliveriesFromIdDelivery(c.getLong(c.getColumnIndex("id_delivery"))).get(0));
                }
            } finally {
                if (c != null)
                    c.close();
            }

            // executa a lista no seu modo default se true (sem gravar se false, mas verificando a disponibilidade)
            resultado = mudarEntregaList(fragment, deliveries, mJaEntreguei, execute,
                    mJaEntreguei ? "true" : "false",
                    null, null);


            return resultado;
        }


        /**
         * Always writes, with no fragment and no stock check, and clears the delivery date of this
         * group's delivered rows.
         */
        public boolean setNaoEntreguei() {

            return setJaEntreguei(null, true, false);
        }
    }

    /**
     * Merges the list by id_delivery and can check stock for the whole merged list at once. It
     * then applies the change to each item and stops at the first failure. Each item commits its
     * own transaction, so items already done stay changed. With verifica false the check is
     * skipped, and with executa false nothing is written. An empty list returns true.
     */
    public boolean mudarEntregaList(
            Fragment fragment,
            List<Delivery> mDeliveries, boolean verifica, boolean executa,
            String mJaEntreguei, String mReservado, Date mData) {

        List<Delivery> agrupadas = agrupaDeliveries(mDeliveries);

        boolean ret = true;
        if (verifica)
            ret = verificaDisponibilidadeLista(fragment, agrupadas, mJaEntreguei, mReservado);

        if (ret && executa) {

            for (int i = 0; i < agrupadas.size(); i++) {
                // Each item is passed false for its own check because the list was checked
                // together, and checking one item at a time would miss the combined demand on the
                // same product.
                ret = agrupadas.get(i).mudarEntregaGenerico(
                        fragment, false, mJaEntreguei, mReservado, mData);

                if (!ret)
                    break;
            }
        }
        return ret;
    }

    /**
     * Copies every delivery and adds up quantidade for copies with the same id_delivery; the
     * inputs are not changed. For example, unit copies with ids 7, 7 and 9, each of quantidade 1,
     * become [7 with quantidade 2, 9 with quantidade 1]. An empty input gives an empty list.
     */
    public List<Delivery> agrupaDeliveries(List<Delivery> mDeliveries) {

        List<Delivery> agrupadas = new ArrayList<>();

        for (int n = 0; n < mDeliveries.size(); n++) {

            Delivery delivery = new Delivery(mDeliveries.get(n));

            if (n == 0) { // coloca a primeira no array
                agrupadas.add(delivery);
            } else {

                boolean existe = false;

                // verifica se existe na lista um id_delivery igual para somar a quantidade
                for (int i = 0; i < agrupadas.size(); i++) {

                    // An id is added to agrupadas only when it is not already there, so this test
                    // matches at most one entry even without a break.
                    if (delivery.id_delivery == agrupadas.get(i).id_delivery) {

                        agrupadas.get(i).quantidade += delivery.quantidade;
                        existe = true;
                    }
                }
                if (!existe) {
                    agrupadas.add(delivery);
                }
            }
        }

        return agrupadas;
    }

    /**
     * Scans the whole tbl_delivery table, not just the current sale, for rows that share sale
     * line, inventory, source, scheduled day and delivered day. In each such group it keeps the
     * row whose id_delivery the query returned and deletes the rest. It then writes the group's
     * summed amount to the kept row. For example, rows with amount 2 and 3 become one row with
     * amount 5.
     */
    public void limpaDeliveries() {

        String sql = "SELECT id_delivery, id_sell_productPrice, id_inventory, " +
                "sum(amount) as amount, source, scheduled_date, delivery_date, " +
                "updated_at, count(id_sell_productPrice) " +
                "FROM tbl_delivery " +
                "group by id_sell_productPrice, id_inventory, source, " +
                "strftime('%Y-%m-%d',scheduled_date), strftime('%Y-%m-%d',delivery_date) " +
                "having (count(id_sell_productPrice)>1 and count(id_inventory)>1 and " +
                "count(source)>1 and " +
                "count(case when scheduled_date is null then '' " +
                "else strftime('%Y-%m-%d',scheduled_date) end)>1 and " +
                "count(case when delivery_date is null then '' " +
                "else strftime('%Y-%m-%d',delivery_date) end)>1)";

        // In a grouped SQLite query, bare columns such as id_delivery and the dates come from one
        // of the group's rows. That row is the one that survives.
        Cursor c = AppCore.tableCursor(sql);
        try {

            if (c.getCount() > 0) {

                while (c.moveToNext()) {

                    String where =
                            "id_delivery <> '" + c.getString(c.getColumnIndex("id_delivery")) +
                                    "' and id_sell_productPrice = '" +
                                    c.getString(c.getColumnIndex("id_sell_productPrice")) +
                                    "' and id_inventory = '" +
                                    c.getString(c.getColumnIndex("id_inventory")) +
                                    "' and source = '" + c.getString(c.getColumnIndex("source")) + "' ";

                    String scheduled_date =
                            c.getString(c.getColumnIndex("scheduled_date"));
                    String delivery_date =
                            c.getString(c.getColumnIndex("delivery_date"));

                    // Null dates are matched with "is null", since strftime on null gives null and
                    // an equality test with null matches nothing.
                    if (scheduled_date == null)
                        where += "and scheduled_date is null ";
                    else
                        where += "and strftime('%Y-%m-%d',scheduled_date) = " +
                                "strftime('%Y-%m-%d', '" +
                                c.getString(c.getColumnIndex("scheduled_date")) + "') ";

                    if (delivery_date == null)
                        where += "and delivery_date is null ";
                    else
                        where += "and strftime('%Y-%m-%d',delivery_date) = " +
                                "strftime('%Y-%m-%d', '" +
                                c.getString(c.getColumnIndex("delivery_date")) + "') ";

                    // apaga os registros duplicados, exceto aquele que vai receber a soma
                    AppCore.dal().simpleDelete("tbl_delivery", where, null);

                    // atualiza o registro que sobrou com a soma
                    AppCore.database().execSQL("update tbl_delivery " +
                            "set amount = " + c.getString(c.getColumnIndex("amount")) +
                            ", updated_at = " + UtilsDates.sqlServerDateTime() +
                            " where id_delivery = '" +
                            c.getString(c.getColumnIndex("id_delivery")) + "'");
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Filters by id_sell and splits every row into units of quantidade 1.
     */
    public List<Delivery> getIndividualDeliveries(long id_sell) {

        return getGenericDeliveries(id_sell, "deliveryIndividual");
    }

    /**
     * Filters by sale line and keeps one Delivery per row, with its full amount.
     */
    public List<Delivery> getDeliveriesFromIdSellProductPrice(long idSelProductPrice) {

        return getGenericDeliveries(idSelProductPrice, "deliveryFromIdSPP");
    }

    /**
     * Filters by sale line and splits every row into units.
     */
    public List<Delivery> getDeliveriesFromIdSPIndividual(long idSelProductPrice) {

        return getGenericDeliveries(idSelProductPrice, "deliveryFromIdSPPIndividual");
    }


    /**
     * Returns the single row with this id_delivery, or an empty list when there is none.
     */
    public List<Delivery> getDeliveriesFromIdDelivery(long idDelivery) {

        return getGenericDeliveries(idDelivery, "delivery");
    }

    // este método devolve os detalhes da entrega.
    // as formas de consultar é através do id_delivery, id_sell_productPrice OU
    // id_sell ; o que vem dentro de mListDelivery é sempre uma lista de deliveries;
    // nos tipos individuais cada delivery representa quantidade 1 (ou seja, se têm 2 unidades
    // para um mesmo produto, são retornadas 2 no array).

    public List<Delivery> getGenericDeliveries(long id, String tipo) {

        if (mListDeliveries == null)
            mListDeliveries = new ArrayList<>();

        // Cleared in place, so a list returned by an earlier call on this object changes too.
        mListDeliveries.clear();

        // Duplicate rows are merged before reading, so each row seen here is a distinct delivery
        // and the amounts are totals.
        limpaDeliveries();

        String filterColumn = "";

        switch (tipo) {

            case "deliveryFromIdSPP":
            case "deliveryFromIdSPPIndividual":
                filterColumn = "d.id_sell_productPrice";
                break;

            case "delivery":
                filterColumn = "d.id_delivery";
                break;

            case "resumo":
            case "deliveryIndividual":
                filterColumn = "s.id_sell";
                break;
        }

        // Sorted by scheduled day with the newest first, then by sale line, then with undelivered
        // rows before delivered ones, then by delivered day with the newest first.
        String sql =
                "select s.id_sell, s.id_productPrice, " +
                        "d.id_sell_productPrice, " +
                        "d.id_delivery, d.id_inventory, " +
                        "d.scheduled_date, d.delivery_date, " +
                        "d.source, d.amount " +
                        "from tbl_delivery d " +
                        "inner join tbl_sell_productPrice s " +
                        "on d.id_sell_productPrice = s.id_sell_productPrice " +
                        "where " + filterColumn + " = '" + id + "' " +
                        "order by strftime('%Y-%m-%d',d.scheduled_date) desc, " +
                        "d.id_sell_productPrice, delivery_date is null desc, " +
                        "strftime('%Y-%m-%d',d.delivery_date) desc";

        Cursor c = AppCore.tableCursor(sql);

        try {

            if (c.getCount() > 0) {

                while (c.moveToNext()) {

                    Delivery temp = new Delivery();

                    // Set from every row. A query by id_delivery or by sale line therefore also
                    // records which sale the rows belong to.
                    mId_sell = c.getLong(c.getColumnIndex("id_sell"));
                    temp.id_delivery = c.getLong(c.getColumnIndex("id_delivery"));
                    temp.id_inventory = c.getLong(c.getColumnIndex("id_inventory"));

                    temp.id_sell_productPrice = c.getLong(c.getColumnIndex("id_sell_productPrice"));

                    try {
                        // A missing or unparsable scheduled date becomes null, which means
                        // unscheduled.
                        temp.data = UtilsDates.convertStringToDateDefault(
                                c.getString(c.getColumnIndex("scheduled_date")));

                    } catch (Exception e) {
                        temp.data = null;
                    }

                    try {
                        // Holds the delivery date; null means not yet delivered.
                        temp.jaEntreguei = UtilsDates.convertStringToDateDefault(
                                c.getString(c.getColumnIndex("delivery_date")));
                    } catch (Exception e) {
                        temp.jaEntreguei = null;
                    }

                    // Source 0 marks a reserved row. mudarEntregaGenerico writes 0 for reserved
                    // and 1 otherwise, and getEstoqueDisponivel subtracts only source 0 rows that
                    // are not yet delivered.
                    temp.reservado = (c.getInt(c.getColumnIndex("source")) == 0 ? true : false);
                    temp.quantidadeOriginal = c.getInt(c.getColumnIndex("amount"));
                    temp.mProduto = Product.getProductFromProductPriceId(c.getLong(c.getColumnIndex("id_productPrice")));
                    temp.id_productCode = temp.mProduto.getLongProductCodeId();
                    // Available stock at load time only. It is not refreshed when other rows
                    // change.
                    temp.estoqueDisponivel = getEstoqueDisponivel(temp.id_productCode);

                    switch (tipo) {

                        case "deliveryIndividual":
                        case "deliveryFromIdSPPIndividual":

                            // A row with amount 3 gives three copies, each with quantidade 1 and
                            // quantidadeOriginal 3, all sharing the id_delivery. An amount of 0
                            // adds nothing.
                            for (int i = 0; i < temp.quantidadeOriginal; i++) {
                                Delivery individual = new Delivery(temp);
                                individual.quantidade = 1;
                                mListDeliveries.add(individual);
                            }
                            break;

                        default:

                            // In the aggregate modes the object acts on the whole row.
                            temp.quantidade = temp.quantidadeOriginal;
                            mListDeliveries.add(temp);
                            break;
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mListDeliveries;
    }

    /**
     * Same as the two-argument form with tries false, so one repair and one retry are allowed.
     */
    public int getEstoqueDisponivel(long id_productCode) {

        return getEstoqueDisponivel(id_productCode, false);
    }

    /**
     * Inventory amount minus the reserved, undelivered amounts of this product's delivery rows.
     * For example, inventory 10 with pending reserved deliveries of 2 and 3 and a delivered one of
     * 4 gives 10 - 5 = 5. The result can be negative. An aggregate query with no GROUP BY returns
     * one row even when nothing joins, and its value is then null.
     */
    public int getEstoqueDisponivel(long id_productCode, boolean tries) {


        int disponivel = 0;

        String sql = "select (i.amount - sum(case when " +
                "d.source = 0 and d.delivery_date is null then d.amount else 0 end)) " +
                "as disponivel " +
                "from tbl_delivery d " +
                "inner join tbl_inventory i on d.id_inventory = i.id_inventory " +
                "where i.id_productCode = '" + id_productCode + "'";

        Cursor c = AppCore.tableCursor(sql);

        try {

            if (c.getCount() > 0) {

                c.moveToFirst();
                // A null result means no delivery row is linked to this product's inventory.
                if (c.isNull(0)) {

                    if (tries) {
                        // não conseguiu ser resolvido, mesmo após tentar acertar, então sai para não entrar em loop
                        String erro = "Informação de estoque não compatível " +
                                "na delivery não corrigido, id_sell:" +
                                mId_sell + "id_productCode: " + id_productCode;

                        UtilCore.crashlyticsLogException(new Throwable(erro));
                        Log.e(AppData.TAG_APP_NAME, erro);
                        return disponivel;
                    }

                    // informações de estoque não compatíveis na delivery;
                    // vamos tentar acertar
                    String erro = "Informação de estoque não compatível na delivery, id_sell:" +
                            mId_sell + "id_productCode: " + id_productCode;

                    UtilCore.crashlyticsLogException(new Throwable(erro));
                    Log.e(AppData.TAG_APP_NAME, erro);

                    updateDatabaseVersion uV = new updateDatabaseVersion();
                    uV.acertaIntegridadeEstoque();
                    // Retries after the repair with tries true. The recursion is therefore at most
                    // one level deep, and a second null returns 0.
                    return getEstoqueDisponivel(id_productCode, true);
                }

                disponivel = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return disponivel;
    }

    /**
     * Checks stock only for changes that take stock away, meaning a "true" request for reserved or
     * delivered, and only for items not yet reserved. It sums those items per product code,
     * compares each sum with getEstoqueDisponivel and lists every shortfall. For example, two
     * units of one product with 1 available gives one EstoqueInsuficiente with quantidadeAdicionar
     * 1 and estoqueDisponivel 1, and the method returns false.
     */
    public boolean verificaDisponibilidadeLista(Fragment fragment,
                                                List<Delivery> listaVerificar,
                                                String mJaEntreguei, String mReservado) {

        List<EstoqueInsuficiente> estoqueInsuficiente;
        List<Delivery> dispUnit;

        // Vai filtrar apenas as necessidades desse fragment e do status de
        // entregas para que seja validado (diminuição e ou aumento de estoque)
        List<Delivery> apenasNecessarias = new ArrayList<>();

        // When both requests are null nothing is selected, and the method returns true.
        if (mJaEntreguei != null || mReservado != null) {

            for (int i = 0; i < listaVerificar.size(); i++) {

                Delivery unit = new Delivery(listaVerificar.get(i));

                // Requests of "false" give stock back, so they never need a check.
                if (
                        (mReservado != null && mReservado.equalsIgnoreCase("true")) ||
                                (mJaEntreguei != null && mJaEntreguei.equalsIgnoreCase("true"))) { // necessário diminuir quantidade em estoque

                    // Reserved items are already subtracted inside getEstoqueDisponivel, so
                    // counting them here would take them twice.
                    if (!unit.reservado)     // só interessa se antes não estava reservado
                        apenasNecessarias.add(unit);
                }
            }
        }

        boolean estoqueSuficiente = false;

        if (apenasNecessarias.size() <= 0)
            estoqueSuficiente = true;
        else {

            // agrupando os itens com productCode e source iguais
            dispUnit = new ArrayList<>();

            // Groups by product code and reservado. A product is added only when it is absent, so
            // each key appears once and the quantities for it are added up.
            for (int n = 0; n < apenasNecessarias.size(); n++) {

                Delivery unitDelivery = new Delivery(apenasNecessarias.get(n));

                if (n == 0) // coloca a primeira no array
                    dispUnit.add(unitDelivery);
                else {                 // verifica se existe

                    boolean existe = false;

                    for (int i = 0; i < dispUnit.size(); i++) {

                        // se encontrar na lista dispUnit com productCode e source iguais
                        if (unitDelivery.id_productCode == dispUnit.get(i).id_productCode &&
                                unitDelivery.reservado == dispUnit.get(i).reservado) {

                            // somar a quantidade naquele item
                            dispUnit.get(i).quantidade += unitDelivery.quantidade;
                            existe = true;
                        }
                    }
                    if (!existe)
                        dispUnit.add(unitDelivery);
                }
            }
            // a partir daqui a lista dispUnit tem um item para cada produto e source

            estoqueInsuficiente = new ArrayList<>();

            for (int i = 0; i < dispUnit.size(); i++) {

                if (!dispUnit.get(i).reservado) { // é preciso verificar disponibilidade

                    int disponivel = getEstoqueDisponivel(dispUnit.get(i).id_productCode);

                    // The shortfall is the grouped demand minus what is available, for example 3
                    // wanted with 1 available gives 2 to add.
                    if (disponivel < dispUnit.get(i).quantidade) {

                        EstoqueInsuficiente falta = new EstoqueInsuficiente();
                        falta.setInfoProductFromIdProductCode(dispUnit.get(i).id_productCode);
                        falta.quantidadeAdicionar = dispUnit.get(i).quantidade - disponivel;
                        falta.estoqueDisponivel = disponivel;
                        estoqueInsuficiente.add(falta);
                    }
                }
            }

            // Without a fragment the shortfall is only reported through the false return value.
            if (fragment != null) {

                // só avisa se existe o fragment que vai receber o retorno
                if (estoqueInsuficiente.size() > 0) {

                    // não tem estoque, avisar usuário
                    ListEstoqueInsuficiente listEstoqueInsuficiente =
                            new VendaDelivery.ListEstoqueInsuficiente(estoqueInsuficiente);

                    showEditEstoqueDialog(fragment, listEstoqueInsuficiente);
                }
            }

            // True only when no product is short.
            estoqueSuficiente = estoqueInsuficiente.size() == 0;
        }
        return estoqueSuficiente;
    }

    /**
     * One tbl_delivery row, or a unit slice of one. quantidade is how much this object acts on,
     * and quantidadeOriginal is the row's stored amount. It reads the outer mId_sell and calls the
     * outer verificaDisponibilidadeLista.
     */
    public class Delivery {

        private long id_delivery = -1;
        private long id_sell_productPrice = -1;
        private long id_inventory = -1;
        private long id_productCode = -1;
        public Product mProduto = null;
        /**
         * True when the row has source 0, meaning it is reserved.
         */
        public boolean reservado = false;
        public int quantidadeOriginal = 0;
        public int quantidade = 0;
        public int estoqueDisponivel = 0;

        /**
         * Delivery date; null means not delivered.
         */
        private Date jaEntreguei = null;
        /**
         * Scheduled date; null means unscheduled.
         */
        public Date data = null;

        // só para quando estiver uma lista dessas selecionando ou não

        private boolean selected = false;

        public Delivery() {

        }

        /**
         * Copies field by field. mProduto and the Date objects are shared by reference, not
         * duplicated.
         */
        public Delivery(Delivery outro) {

            this.id_delivery = outro.id_delivery;
            this.id_sell_productPrice = outro.id_sell_productPrice;
            this.id_inventory = outro.id_inventory;
            this.id_productCode = outro.id_productCode;
            this.mProduto = outro.mProduto;
            this.reservado = outro.reservado;
            this.quantidadeOriginal = outro.quantidadeOriginal;
            this.quantidade = outro.quantidade;
            this.estoqueDisponivel = outro.estoqueDisponivel;

            this.jaEntreguei = outro.jaEntreguei;
            this.data = outro.data;
            this.selected = outro.selected;
        }

        public boolean getJaEntreguei() {

            return this.jaEntreguei != null;
        }

        /**
         * Copies the argument; the object it is called on plays no part.
         */
        public Delivery copyDelivery(Delivery copy) {

            return new Delivery(copy);
        }

        public String getStringDate() {

            return this.data == null ? "" : UtilsDates.convertDateToStringDDMMYYYY(this.data);
        }

        public Date getDate() {

            return this.data;
        }

        /**
         * Returns the outer object's current sale, which is whatever was loaded last, not a value
         * stored on the delivery.
         */
        public long getIdSell() {
            return mId_sell;
        }

        public long getId_delivery() {

            return id_delivery;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setIsSelected(boolean mSelected) {
            this.selected = mSelected;
        }

        // este método só pode ser usado para um registro de delivery específico (não agregado
        // pois precisa ter o id_delivery)
        public boolean verificaDisponibilidade(Fragment fragment, String mJaEntreguei, String mReservado) {

            // The check uses this object's own quantidade, so a unit slice asks for only its own
            // units.
            List<Delivery> disponiveis = new ArrayList<>();
            disponiveis.add(this);

            return VendaDelivery.this.verificaDisponibilidadeLista(fragment, disponiveis,
                    mJaEntreguei, mReservado);
        }

        /**
         * The flag named executa is passed as verifica. false therefore skips the stock check, and
         * the row is still written.
         */
        public boolean mudarEntrega(Fragment fragment, boolean executa,
                                    String mJaEntreguei,
                                    String mReservado, Date mData) {

            return mudarEntregaGenerico(fragment, executa,
                    mJaEntreguei,
                    mReservado, mData);
        }

        /**
         * Rejects a request larger than the row. It can check stock, then applies the new
         * scheduled date and reservation and builds the full row state. Inside a transaction it
         * handles delivered or undelivered changes and moves stock. When anything changed, a
         * partial quantity is split into a new row and the original keeps the rest; otherwise the
         * original row is rewritten. It returns false on a failed check or an exception, and true
         * even when nothing changed.
         */
        public boolean mudarEntregaGenerico(Fragment fragment, boolean verifica,
                                            String mJaEntreguei,
                                            String mReservado, Date mData) {

            boolean temModificacao = false;
            boolean resultado;

            // a quantidade pedida é maior do que a da delivery;
            // a chamada está errada, então sair fora.

            if (this.quantidade > this.quantidadeOriginal)
                return false;

            if (verifica)
                resultado = verificaDisponibilidade(fragment, mJaEntreguei, mReservado);
            else
                resultado = true;

            if (resultado) { // a mudança pode acontecer; pois as premissas foram validadas

                if (mData != null)
                    if (this.data != mData) { // só entra aqui se for diferente
                        this.data = mData;
                        temModificacao = true;
                    }

                // Only "true" means reserved; any other non-null text means not reserved.
                if (mReservado != null) {
                    if (this.reservado != mReservado.equalsIgnoreCase("true")) { // só entra aqui se for diferente
                        this.reservado = !this.reservado;
                        temModificacao = true;
                    }
                }

                // Holds every column, so the split-off row inserted below gets a complete record.
                ContentValues cv = new ContentValues(8);

                cv.put("id_sell_productPrice", this.id_sell_productPrice);
                cv.put("id_inventory", this.id_inventory);
                cv.put("amount", this.quantidade);
                cv.put("source", this.reservado ? 0 : 1);

                if (this.data == null)
                    cv.putNull("scheduled_date");
                else
                    cv.put("scheduled_date", UtilsDates.convertDateToStringDefault(this.data));

                if (this.jaEntreguei == null)
                    cv.putNull("delivery_date");
                else
                    cv.put("delivery_date", UtilsDates.convertDateToStringDefault(this.jaEntreguei));

                cv.put("updated_at", UtilsDates.serverDateToString());

                try {

                    AppCore.databaseBeginTransaction();

                    if (mJaEntreguei != null) {

                        // Delivery time is now. A missing scheduled date, or one later than now,
                        // is moved to now, so the schedule never comes after the delivery. For
                        // example, a row scheduled for tomorrow and delivered today gets today as
                        // its scheduled date. The row becomes source 0 and its quantidade leaves
                        // inventory.
                        if (!this.getJaEntreguei() && mJaEntreguei.equalsIgnoreCase("true")) { // só entra aqui se for diferente

                            this.jaEntreguei = new Date();
                            cv.put("delivery_date", UtilsDates.convertDateToStringDefault(this.jaEntreguei));
                            if (this.data == null || this.data.compareTo(this.jaEntreguei) > 0) {
                                this.data = this.jaEntreguei;
                                cv.put("scheduled_date", UtilsDates.convertDateToStringDefault(this.data));
                            }
                            // The delivered row now has a delivery_date, so it drops out of the
                            // reserved sum in getEstoqueDisponivel. The inventory reduction below
                            // takes its place.
                            this.reservado = true;
                            cv.put("source", 0);

                            movimentaEstoque(-this.quantidade);
                            temModificacao = true;

                        } else if (this.getJaEntreguei() &&
                                mJaEntreguei.equalsIgnoreCase("false")) { // só entra aqui se for diferente

                            // Returns the units to inventory. The source stays as it was, so a row
                            // delivered through this method has source 0, and once its date is
                            // cleared it counts as reserved again in getEstoqueDisponivel.
                            cv.putNull("delivery_date");
                            movimentaEstoque(this.quantidade);

                            // obs: não mexe no scheduled_date, só marca que não foi entregue
                            temModificacao = true;
                        }
                    }

                    if (temModificacao) {

                        long idDeliveryOriginal = this.id_delivery;
                        // Example: a row of 5 with quantidade 2 marked delivered gives a new row
                        // of 2 that carries the change, and the original row keeps 3 with its
                        // other fields unchanged.
                        if (this.quantidade < this.quantidadeOriginal) {

                            // quantidade parcial: insere uma nova delivery com a quantidade alterada
                            this.id_delivery = AppCore.dal().getNextGUID("tbl_delivery");

                            cv.put("id_delivery", this.id_delivery);
                            AppCore.database().insert("tbl_delivery", null, cv);
                            AppCore.dal().setPathUpdated("tbl_delivery",
                                    this.id_delivery, cv.getAsString("updated_at"));

                            cv.clear(); // a original fica apenas com a quantidade restante
                            cv.put("amount", this.quantidadeOriginal - this.quantidade);
                            cv.put("updated_at", UtilsDates.serverDateToString());
                        }

                        // Without a split this writes the whole new state to the original row.
                        // With a split it writes only the remaining amount and updated_at.
                        String where = "id_delivery" + "=" + idDeliveryOriginal;
                        AppCore.database().update("tbl_delivery", cv, where, null);
                        AppCore.dal().setPathUpdated("tbl_delivery",
                                idDeliveryOriginal, cv.getAsString("updated_at"));
                    }

                    // Commits only when no step threw. Any exception rolls back and is logged.
                    AppCore.databaseCommit();

                } catch (Exception e) {
                    AppCore.databaseRollback();
                    UtilCore.crashlyticsLogException(e);
                    resultado = false;
                }
            }
            return resultado;
        }

        /**
         * A positive quantity adds stock for mProduto's product code and a negative one removes
         * it.
         */
        public boolean movimentaEstoque(int quantidade) {

            Estoque estoque = new Estoque();
            return estoque.addEstoque(quantidade, Long.parseLong(mProduto.getProductCodeId()));
        }
    }

    /**
     * Describes one product short of stock. quantidadeAdicionar is the demand minus
     * estoqueDisponivel.
     */
    public class EstoqueInsuficiente {

        public long id_productCode = -1;
        public String productCode = "";
        public String productName = "";
        public int estoqueDisponivel = 0;
        public int quantidadeAdicionar = 0;

        EstoqueInsuficiente() {
        }

        /**
         * Fills the code and name from the product found by this product code id.
         */
        public void setInfoProductFromIdProductCode(long mId_productCode) {

            this.id_productCode = mId_productCode;
            Product product = Product.getProductFromProductCodeId(this.id_productCode);
            this.productCode = product.getCode();
            this.productName = product.getName();
        }
    }

    /**
     * Holds the shortfall list as one object, so it can be posted on the EventBus.
     */
    public class ListEstoqueInsuficiente {
        private List<VendaDelivery.EstoqueInsuficiente> EstoqueWrapper;

        ListEstoqueInsuficiente(List<VendaDelivery.EstoqueInsuficiente> listEstoqueWrapper) {

            this.setListEstoqueWrapper(listEstoqueWrapper);
        }

        public List<VendaDelivery.EstoqueInsuficiente> getListEstoqueWrapper() {
            return EstoqueWrapper;
        }

        public void setListEstoqueWrapper(List<VendaDelivery.EstoqueInsuficiente> listEstoqueWrapper) {
            EstoqueWrapper = listEstoqueWrapper;
        }
    }

    /**
     * Posts the list as a sticky event so EstoqueDialogFragment can receive it after it is
     * created. It sets the fragment as target with request code 300 so the dialog's result goes
     * back to it. The fragment must be attached to an activity.
     */
    private void showEditEstoqueDialog(Fragment fragment,
                                       ListEstoqueInsuficiente adicionarList) {

        EventBus.getDefault().postSticky(adicionarList);
        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();

        EstoqueDialogFragment estoqueDialogFragment =
                new EstoqueDialogFragment();

        estoqueDialogFragment.setTargetFragment(fragment, 300);
        estoqueDialogFragment.show(fm, "estoqueDialogFragment");
    }

    // devolve uma lista de ResumedDelivery
    public List<ResumedDelivery> getResumedDeliveries() {

        // Loads only while the list is still null, using the current mId_sell. An empty result is
        // returned as null, not as an empty list.
        if (mListResumedDeliveries == null)
            getResumedDeliveries(mId_sell);

        return (mListResumedDeliveries.size() <= 0 ? null : mListResumedDeliveries);
    }

    /**
     * Delivered value minus payments. For example, 150 delivered and 100 paid gives 50; the value
     * is negative when payments run ahead of deliveries.
     */
    public long getRestaPagar() {

        if (mListResumedDeliveries == null || mListResumedDeliveries.size() <= 0)
            mListResumedDeliveries = getResumedDeliveries();

        return (valorTotalJaEntregue - valorTotalPago);
    }

    /**
     * Sets the sale and sums its payments. It then groups its deliveries by scheduled day and
     * delivered day, with quantity and value per group, and shares the payments out across the
     * groups in order.
     */
    public List<ResumedDelivery> getResumedDeliveries(long id_sell) {

        if (mListResumedDeliveries == null)
            mListResumedDeliveries = new ArrayList<>();

        mId_sell = id_sell;
        mListResumedDeliveries.clear();

        String sql = "select SUM(amount) as amount from tbl_sell_payment where id_sell = " + mId_sell;

        Cursor c = AppCore.tableCursor(sql);

        try {

            if (c.getCount() > 0) {

                c.moveToFirst();
                valorTotalPago = c.getLong(c.getColumnIndex("amount"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Value per group is (unit price - discount per unit) × delivered amount, rounded to two
        // places. For example, a price of 10 with a discount of 4 over 2 units and 1 unit
        // delivered gives 8. SQLite sorts nulls last in descending order, so delivered groups come
        // first and take the payments before pending ones.
        sql =
                "select d.scheduled_date, d.delivery_date, " +
                        "SUM(d.amount) as quantidade, " +
                        "ROUND(SUM((s.sell_price - " +
                        "(cast(s.discount as float) / s.amount)) * d.amount),2) as valorTotal " +
                        "from tbl_delivery d " +
                        "inner join tbl_sell_productPrice s " +
                        "on d.id_sell_productPrice = s.id_sell_productPrice " +
                        "where s.id_sell = '" + mId_sell + "' " +
                        "group by strftime('%Y-%m-%d',d.scheduled_date), " +
                        "strftime('%Y-%m-%d',d.delivery_date) " +
                        "order by strftime('%Y-%m-%d',d.delivery_date) desc, " +
                        "strftime('%Y-%m-%d',d.scheduled_date) desc";

        c = AppCore.tableCursor(sql);

        try {

            if (c.getCount() > 0) {


                // Only the day part is parsed. A null or unparsable scheduled date becomes null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                valorTotalJaEntregue = 0;

                long valorTotalPagoTemp = valorTotalPago;

                while (c.moveToNext()) {

                    ResumedDelivery temp = new ResumedDelivery();

                    try {
                        temp.scheduled_date = sdf.parse(c.getString(c.getColumnIndex("scheduled_date")));
                    } catch (Exception e) {
                        temp.scheduled_date = null;
                    }

                    try {
                        temp.jaEntreguei = !c.isNull(c.getColumnIndex("delivery_date"));
                    } catch (Exception e) {
                        temp.jaEntreguei = false;
                    }

                    temp.quantidade = c.getInt(c.getColumnIndex("quantidade"));
                    temp.valorTotal = UtilCore.getLongFromString(c.getString(c.getColumnIndex("valorTotal")));

                    if (temp.jaEntreguei) valorTotalJaEntregue += temp.valorTotal;

                    // Payments are used up in order. For example, 100 paid over groups of 60, 70
                    // and 30 gives valorAReceber 0, then 30 (with the remainder at -30), then 30.
                    if (valorTotalPagoTemp > 0) { // usuário já pagou alguma coisa anteriormente

                        if (valorTotalPagoTemp >= temp.valorTotal)
                            temp.valorAReceber = 0;
                        else
                            temp.valorAReceber = temp.valorTotal - valorTotalPagoTemp;

                        valorTotalPagoTemp -= temp.valorTotal;

                    } else {
                        temp.valorAReceber = temp.valorTotal;
                    }

                    mListResumedDeliveries.add(temp);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return mListResumedDeliveries;
    }
}
