/*
 * Starts the app under Robolectric from the splash screen, follows the activity it launches into
 * MainActivity, and, when the pdf system property is set, answers the Documentos picker with that
 * file. It then prints the tab titles, the number and names of the listed documents and any
 * snackbar message to standard output.
 */
package bo.gob.adsib.fido_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as a phone would: MyApplication, the launcher SplashActivity,
 * whose animation opens MainActivity. Prints the tabs and the Documentos list; -Dpdf=FILE
 * first picks that PDF with the Documentos fab. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestSupport {

    @Test
    public void run() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's virtual clock by four seconds, so that the splash animation's
        // scheduled start of MainActivity runs before its intent is read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        MainActivity main = start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        if (System.getProperty("pdf") != null) {
            main.findViewById(R.id.fab).performClick();
            // Answers the picker the fab launched with RESULT_OK and the absolute file URI, as if
            // the user had chosen that file. The idle() call then lets the app finish handling it
            // before the list is read.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    picked(Uri.fromFile(new File(System.getProperty("pdf")).getAbsoluteFile())));
            idle();
        }
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        StringBuilder out = new StringBuilder("Pestañas:");
        for (int i = 0; i < tabs.getTabCount(); i++)
            out.append(" [").append(tabs.getTabAt(i).getText()).append("]");
        ListView list = main.findViewById(R.id.documento_list);
        out.append("\nDocumentos: ").append(list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append("\n  ").append(Uri.parse((String) list.getAdapter().getItem(i)).getLastPathSegment());
        String mensaje = snackbar(main);
        if (mensaje != null)
            out.append("\nMensaje: ").append(mensaje);
        System.out.println(out);
    }
}
