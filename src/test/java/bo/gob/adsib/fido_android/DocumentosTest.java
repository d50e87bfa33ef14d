package bo.gob.adsib.fido_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentosTest extends AppTestSupport {

    @Test
    public void splashOpensMainWithTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = start(MainActivity.class, next);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Clave", tabs.getTabAt(2).getText());
    }

    @Test
    public void addsDocumentsOnceEach() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(54, chooser.requestCode);

        Uri a = pdf("a.pdf");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, picked(a));
        idle();
        ListView list = main.findViewById(R.id.documento_list);
        assertEquals(1, list.getAdapter().getCount());
        main.onActivityResult(54, Activity.RESULT_OK, picked(a));
        idle();
        assertEquals("Ya se encuentra un archivo con el mismo nombre.", snackbar(main));
        assertEquals(1, list.getAdapter().getCount());
    }
}
