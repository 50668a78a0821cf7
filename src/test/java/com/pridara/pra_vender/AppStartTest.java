/*
 * Launches MainActivity under Robolectric against the local API server, checks that both sign-in
 * buttons are visible and that every table named in the jDAL resource array exists, then saves a
 * PNG of the window.
 */
package com.pridara.pra_vender;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start: the launcher comes up under ApplicationPraVender with the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsSignInButtonsAndCreatesTheDatabase() throws Exception {
        Backend.start();   // the app's server is the local API stand-in
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebookLoginButton).getVisibility());

        // Each jDAL entry starts with the table name before a "|"; for "tbl_product|..." the check
        // looks up "tbl_product". The non-empty check keeps the loop from passing with nothing to
        // check.
        String[] tables = activity.getResources().getStringArray(R.array.jDAL);
        assertTrue(tables.length > 0);
        for (String item : tables) {
            String table = item.split("\\|")[0].trim();
            assertTrue(table, AppCore.confereSeTabelaExiste(table));
        }

        saveScreen(activity, new File("target/screens/start.png"));
    }

    /** Draws the window into a PNG so the start screen can be looked at (README's start command). */
    static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out can report 0 width or height, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Creates target/screens on first use so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
