package bo.gob.adsib.fido_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import bo.gob.adsib.fido_android.Util.Token;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the screen tests: background work runs inline, permissions the user grants,
 * dialogs answered as a user would, and the text of the latest Snackbar.
 */
public abstract class AppTestSupport {

    /**
     * Robolectric gives each test new folders in the same class loader: what the app keeps in
     * statics from the folders of the first test (as a phone's one process would) is pointed at
     * this test's.
     */
    @Before
    public void setUpApp() throws Exception {
        forgetProviderRoots();
        forgetSnackbars();
        Field dir = Token.class.getDeclaredField("dir");
        dir.setAccessible(true);
        dir.set(null, RuntimeEnvironment.getApplication().getFilesDir().toString());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Also after each test, so that the next test's FileProvider, made before @Before, reads its own folders. */
    @After
    public void forgetProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * A new Snackbar waits behind the one showing, held only weakly, and a garbage collection then
     * loses it. Forgetting the queue before each step the user takes lets the next one show at once.
     */
    public static void forgetSnackbars() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppTestSupport.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** The latest dialog still showing. */
    public static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Types the texts into the latest dialog's fields in order, sets its box, then taps the button. */
    public static void answer(int button, Boolean box, String... texts) {
        AlertDialog dialog = dialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        int i = 0;
        for (View view : views) {
            if (view instanceof EditText && i < texts.length)
                ((EditText) view).setText(texts[i++]);
            else if (view instanceof CheckBox && box != null && ((CheckBox) view).isChecked() != box)
                ((CheckBox) view).performClick();
        }
        forgetSnackbars();
        dialog.getButton(button).performClick();
        idle();
    }

    public static void accept(String... texts) {
        answer(DialogInterface.BUTTON_POSITIVE, null, texts);
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Text of the latest Snackbar shown in the activity, or null; it is read once, then gone. */
    public static String snackbar(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        String text = null;
        for (View view : views)
            if (view.getId() == com.google.android.material.R.id.snackbar_text) {
                text = ((TextView) view).getText().toString();
                View bar = (View) view.getParent().getParent();
                ((ViewGroup) bar.getParent()).removeView(bar);
            }
        forgetSnackbars();
        return text;
    }

    /** A one-page PDF in adsib/ on external storage, as a content URI of the app's FileProvider. */
    public static Uri pdf(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "adsib");
        dir.mkdirs();
        File file = new File(dir, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("Documento " + name));
        document.close();
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "bo.gob.adsib.fido_android", file);
    }

    /** The picker's answer with the chosen document. */
    public static Intent picked(Uri uri) {
        return new Intent().setData(uri);
    }
}
