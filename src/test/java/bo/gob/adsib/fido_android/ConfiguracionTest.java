/*
 * Drives MainActivity's second tab through Robolectric. The test checks that the fields start from
 * the values stored in MyApplication, and that saving writes the switches and time-stamp fields
 * back. It then sets a password and checks that both entering the tab and saving require it. The
 * single test is one ordered scenario: every later save and tab change depends on the password set
 * partway through. The helpers it calls are not defined or imported here, so they come from
 * ClaveSupport or its superclasses.
 */
package bo.gob.adsib.fido_android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Configuración tab shows and saves the settings, behind a password once one is set. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest extends ClaveSupport {

    @Test
    public void savesSettingsBehindPassword() {
        // The values are stored before the activity starts, so the tab must read them when it is
        // shown.
        MyApplication.setUrl("http://127.0.0.1:8089/hsm");
        MyApplication.setAlias("firma1");
        MainActivity main = start(MainActivity.class, new Intent());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tab(main, 1);
        assertEquals("http://127.0.0.1:8089/hsm", text(main, R.id.editTextUrl));
        assertEquals("firma1", text(main, R.id.editTextAlias));
        ((Switch) main.findViewById(R.id.movil)).setChecked(false);
        ((Switch) main.findViewById(R.id.timestamp)).setChecked(true);
        type(main, R.id.editTextUrlTS, "http://127.0.0.1:8090/ts");
        type(main, R.id.editTextPassTS, "secreto");
        main.findViewById(R.id.fab).performClick();
        // The first save asks no password, since none has been set yet; the snackbar and the
        // MyApplication getters confirm it was written.
        answer(BUTTON_POSITIVE, false);
        assertEquals("Configuración guardada.", snackbar(main));
        assertFalse(MyApplication.isMovil());
        assertTrue(MyApplication.isTimeStamp());
        assertEquals("http://127.0.0.1:8090/ts", MyApplication.getUrlTS());
        assertEquals("secreto", MyApplication.getPassTS());
        assertEquals("SHSM", MyApplication.getHsm());
        // With "movil" switched off, one tab disappears, leaving two instead of the usual three.
        assertEquals(2, tabs.getTabCount());
        tab(main, 0);
        tab(main, 1);
        // Leaving the tab and coming back opens no dialog while there is still no password.
        assertNull(dialog());

        main.findViewById(R.id.fab).performClick();
        // The same value is entered twice to create the password; from here on it is the one
        // checked.
        accept("Config12", "Config12");
        tab(main, 0);
        tab(main, 1);
        // A wrong password on entering the tab gives an error, and the selection falls back to tab
        // 0.
        accept("Config13");
        assertEquals("Contraseña incorrecta.", snackbar(main));
        assertEquals(0, tabs.getSelectedTabPosition());
        tab(main, 1);
        accept("Config12");
        assertEquals(1, tabs.getSelectedTabPosition());
        ((Switch) main.findViewById(R.id.movil)).setChecked(true);
        main.findViewById(R.id.fab).performClick();
        // Saving with a wrong password is refused, so "movil" keeps its earlier saved value of
        // false.
        accept("Config13");
        assertEquals("La contraseña introducida no coincide.", snackbar(main));
        assertFalse(MyApplication.isMovil());
        main.findViewById(R.id.fab).performClick();
        accept("Config12");
        assertTrue(MyApplication.isMovil());
        // Once "movil" is saved back on, the third tab returns.
        assertEquals(3, tabs.getTabCount());
    }
}
