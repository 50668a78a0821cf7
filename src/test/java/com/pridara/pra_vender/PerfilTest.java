/*
 * Drives the profile screen under Robolectric. Most tests sign in and synchronise through Backend,
 * open PerfilActivity from the menu's Profile button, then type into the form, pick dates and
 * gender, accept the terms and save. Each checks both the widgets and the tbl_user row. The
 * helpers share the app-wide database and preferences; uploadThenSignInOnANewDevice wipes both, so
 * the second sign-in can only get its rows back from the server. The last two tests call Perfil
 * and UtilCpfCnpj directly, without the screen.
 */
package com.pridara.pra_vender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.Perfil;
import com.pridara.pra_vender.Utils.UtilCpfCnpj;
import com.pridara.pra_vender.activity.MenuActivity;
import com.pridara.pra_vender.activity.PerfilActivity;
import com.pridara.pra_vender.database.models.UserControl;
import com.pridara.pra_vender.fragments.PoliticaPrivacidadeDialogFragment;
import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen, opened from the menu's Profile button of a signed-in, synchronised app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class PerfilTest {

    @Test
    public void loadFillsEmptyNameGenderAndBirthdayFromUserControlRowsTheSyncBrought() throws Exception {
        String email = "perfil.load@example.com";
        Backend.signInAndSynchronise(email);
        // The three UserControl values are written on this device before the upload, so the wiped
        // install only sees them if the sync carries them down.
        UserControl control = new UserControl();
        control.setValue("userNameGoogle", "Maria Souza");
        control.setValue("userGenderFacebook", "female");
        // This birthday is month/day/year: 03/25/1990 must show as 25/03/1990 and be stored as
        // 1990-03-25.
        control.setValue("userBirthdayFacebook", "03/25/1990");

        PerfilActivity perfil = openProfile(uploadThenSignInOnANewDevice(email));

        assertEquals("Maria Souza", text(perfil, R.id.nome));
        assertEquals("Feminino", text(perfil, R.id.genero));
        assertEquals("25/03/1990", text(perfil, R.id.nascimento));
        // userRow joins the columns with SQLite's || and a '|' separator, so one string checks the
        // name, the gender code (female becomes F) and the birthday, which this table keeps in the
        // rg column.
        assertEquals("Maria Souza|F|1990-03-25", userRow("name||'|'||gender||'|'||rg"));
    }

    @Test
    public void masksWhileTypingDatePickerAndGenderPopup() throws Exception {
        PerfilActivity perfil = openProfile(Backend.signInAndSynchronise());

        // type appends one character at a time so each mask runs as it would on a keyboard;
        // 12345678909 becomes 123.456.789-09.
        type(perfil, R.id.cpf, "12345678909");
        type(perfil, R.id.telefone, "11987654321");
        type(perfil, R.id.cep, "01310100");
        assertEquals("123.456.789-09", text(perfil, R.id.cpf));
        assertEquals("(11) 9876-54321", text(perfil, R.id.telefone));
        assertEquals("01310-100", text(perfil, R.id.cep));

        // DatePicker months start at zero, so month 6 is July and the field shows 09/07/1985.
        pickBirthday(perfil, 1985, 6, 9);
        assertEquals("09/07/1985", text(perfil, R.id.nascimento));
        // pickGender answers the two popup titles in order, so position 1 chooses Masculino.
        assertEquals("[Feminino, Masculino]", pickGender(perfil, 1));
        assertEquals("Masculino", text(perfil, R.id.genero));
    }

    @Test
    public void termsRowOpensThePolicyDialogAndAcceptingTicksTheCheckbox() throws Exception {
        PerfilActivity perfil = openProfile(Backend.signInAndSynchronise());
        CheckBox terms = (CheckBox) perfil.findViewById(R.id.check_box_termos_de_uso);
        assertFalse(terms.isChecked());

        // The checkbox is ticked by accepting the policy dialog, not by clicking the box itself.
        acceptTerms(perfil);

        assertTrue(terms.isChecked());
    }

    @Test
    public void saveValidatesThenWritesTheUserForTheNextSyncClosesAndTheProfilePromptStops() throws Exception {
        String email = "perfil.save@example.com";
        MenuActivity menu = Backend.signInAndSynchronise(email);
        // Resuming the freshly signed-in menu must raise the required-fields prompt, because the
        // profile is still empty.
        resume(menu);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(menu.getString(R.string.dialog_campos_obrigatorios_title), ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        prompt.dismiss();
        PerfilActivity perfil = openProfile(menu);
        CheckBox terms = (CheckBox) perfil.findViewById(R.id.check_box_termos_de_uso);
        String required = perfil.getString(R.string.validacao_campo_obrigatorio);
        String invalidCpf = perfil.getString(R.string.validacao_campo_cpf_invalido);

        // Saving the empty form: every required field gets the same required message, the empty
        // CPF counts as invalid, the unticked terms box carries an error, and nothing is saved.
        perfil.findViewById(R.id.botao_salvar).performClick();
        assertEquals("Preencha os campos corretamente", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.nome, R.id.email, R.id.genero, R.id.telefone, R.id.cep})
            assertEquals(required, error(perfil, id));
        assertEquals(invalidCpf, error(perfil, R.id.cpf));
        assertNotNull(terms.getError());

        type(perfil, R.id.nome, "Ana Lima");
        type(perfil, R.id.email, email);
        // 12345678900 has the right length but the wrong check digits (the usual mod-11 rule gives
        // 0 and 9 for 123456789), so the CPF and terms errors remain and the screen stays open.
        type(perfil, R.id.cpf, "12345678900");
        type(perfil, R.id.telefone, "11987654321");
        type(perfil, R.id.cep, "01310100");
        pickBirthday(perfil, 1985, 6, 9);
        pickGender(perfil, 0);
        perfil.findViewById(R.id.botao_salvar).performClick();
        assertNull(error(perfil, R.id.nome));
        assertEquals(invalidCpf, error(perfil, R.id.cpf));
        assertNotNull(terms.getError());
        assertFalse(perfil.isFinishing());

        ((EditText) perfil.findViewById(R.id.cpf)).setText("");
        // The field was emptied first because type appends, and the masked invalid CPF would
        // otherwise stay in front of the new digits.
        type(perfil, R.id.cpf, "12345678909");
        acceptTerms(perfil);
        perfil.findViewById(R.id.botao_salvar).performClick();
        // Only with every field valid and the terms accepted does the save toast Salvo and finish
        // the screen.
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
        assertTrue(perfil.isFinishing());
        // In the expected row the CPF, phone and CEP are stored masked as typed, the email sits in
        // last_name and the phone in title, the gender is F, the birthday is year-month-day, and
        // termo_uso is 1 for accepted terms.
        String saved = "Ana Lima|" + email + "|123.456.789-09|(11) 9876-54321|F|1985-07-09|01310-100|1";
        String columns = "name||'|'||last_name||'|'||CPF||'|'||title||'|'||gender||'|'||rg||'|'||cep||'|'||termo_uso";
        assertEquals(saved, userRow(columns));

        // Once the profile is saved, resuming the menu must open no new dialog, so the latest
        // dialog stays the same object.
        Dialog latest = ShadowDialog.getLatestDialog();
        resume(menu);
        assertSame(latest, ShadowDialog.getLatestDialog());

        // The same string after a wiped reinstall shows that the save was marked for upload and
        // came back from the server.
        uploadThenSignInOnANewDevice(email);
        assertEquals(saved, userRow(columns));
    }

    @Test
    public void aSetterThatFailsKeepsTheTransactionSoSaveCommitsTheOtherEdits() throws Exception {
        Backend.signInAndSynchronise("perfil.setter@example.com");
        Perfil perfil = new Perfil();
        perfil.setName("Ana Lima");
        perfil.setBirthday("");                           // not a date: nothing to write
        // save still returns true and closes its transaction although one setter wrote nothing,
        // and the name edit is committed.
        assertTrue(perfil.save());
        assertFalse(AppCore.database().inTransaction());
        assertEquals("Ana Lima", userRow("name"));
    }

    @Test
    public void cpfRuleAcceptsCheckDigitsOnlyAndNeverThrows() {
        assertTrue(UtilCpfCnpj.isValidCPF("123.456.789-09"));
        // The rule does not need the mask: 52998224725 passes bare, and changing either check
        // digit of a valid number fails.
        assertTrue(UtilCpfCnpj.isValidCPF("52998224725"));
        assertFalse(UtilCpfCnpj.isValidCPF("123.456.789-00"));
        assertFalse(UtilCpfCnpj.isValidCPF("529.982.247-15"));
        // Wrong length, an extra digit, a letter, all-equal digits, empty and null must all give
        // false instead of throwing.
        for (String malformed : new String[]{"", null, "123.456.789-0", "123.456.789-091", "111.111.111-11", "12a.456.789-09"})
            assertFalse(malformed, UtilCpfCnpj.isValidCPF(malformed));
    }

    /** The menu's Profile button starts PerfilActivity. */
    private static PerfilActivity openProfile(MenuActivity menu) {
        menu.findViewById(R.id.perfilButton).performClick();
        // getNextStartedActivity takes the intent the click queued; setup runs create, start and
        // resume so the form is on screen and already loaded.
        return Robolectric.buildActivity(PerfilActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** The menu comes back to the front (as when a screen opened from it closes). */
    private static void resume(MenuActivity menu) {
        // Pause then resume replays the menu's onResume checks, and idling the main looper runs
        // whatever they post, such as dialogs.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(menu);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(menu);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Synchronises this device, then signs the same user in on a new install (empty database and preferences). */
    private static MenuActivity uploadThenSignInOnANewDevice(String email) throws Exception {
        // The pending flag makes this run upload the local changes before the device is wiped.
        AppData.setHasUpdateOnServer(AppData.UPDT.pendente);
        new DBSynchro().execute();
        Backend.waitFor(() -> Backend.synchronised());
        // Backend.reset, deleting the pvdb database and clearing SecurePreferences leave nothing
        // local, so the next sign-in can only rebuild the user from the server.
        Backend.reset();
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("pvdb");
        new SecurePreferences(app).edit().clear().commit();
        return Backend.signInAndSynchronise(email);
    }

    private static void type(Activity a, int id, String keys) {
        // Each character is appended on its own so the field's text watchers see every keystroke.
        for (char key : keys.toCharArray())
            ((EditText) a.findViewById(id)).append(String.valueOf(key));
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int id) {
        CharSequence error = ((EditText) a.findViewById(id)).getError();
        // The result is null when the field shows no error, so a valid field can be checked with
        // assertNull.
        return error == null ? null : error.toString();
    }

    private static String userRow(String columns) {
        // stringForQuery answers the first column of the first row; these tests expect tbl_user to
        // hold the signed-in user's row.
        return DatabaseUtils.stringForQuery(AppCore.database(), "select " + columns + " from tbl_user", null);
    }

    private static void pickBirthday(Activity a, int year, int month, int day) {
        a.findViewById(R.id.nascimento).performClick();
        // Clicking the field opens a DatePickerDialog; the date is set on the dialog and confirmed
        // with its positive button, then the looper is idled so the listener's result reaches the
        // field.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the gender popup, picks the item at position; answers the titles offered. */
    private static String pickGender(Activity a, int position) {
        a.findViewById(R.id.genero).performClick();
        // The popup's content view is a ListView, and its first two adapter items are read before
        // the click.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String titles = "[" + items.getAdapter().getItem(0) + ", " + items.getAdapter().getItem(1) + "]";
        // With a null view, position is passed as both the position and the id.
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    private static void acceptTerms(PerfilActivity perfil) {
        perfil.findViewById(R.id.layout_termos_de_uso).performClick();
        // Idling lets the fragment transaction commit, so the dialog fragment can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(perfil.getSupportFragmentManager().findFragmentByTag("politicaPrivacidadeDialogFragment") instanceof PoliticaPrivacidadeDialogFragment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
