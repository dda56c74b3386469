/*
 * Robolectric test of the web viewer. It saves a user to preferences before launch, checks the
 * title and the URL and settings given to the WebView, then drives refresh and both answers of the
 * logout dialog. It starts no service, since the WebView shadow records the loaded URL without
 * fetching it.
 */
package mx.weltalor.asert;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    @Test
    public void muestraLaAppYCierraSesion() {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.setSharedPreferenceString(context, "name", "Juan Pérez");
        Preferences.setSharedPreferenceString(context, "username", "jperez");
        Preferences.setSharedPreferenceString(context, "tipo", "1");
        Viewer viewer = Robolectric.setupActivity(Viewer.class);

        assertEquals("ACME • Juan Pérez", viewer.getTitle().toString());
        WebView web = viewer.findViewById(R.id.viewer);
        // The user name and tipo saved above are expected as query parameters of the loaded URL.
        assertEquals("https://service.example/app/mobile/?username=jperez&tipo=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.btn_refresh));
        // The shadow counts reload calls, so one refresh must give exactly 1.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.btn_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets any work that the click queued on the main looper run before the preference
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Declining logout leaves the stored session intact.
        assertEquals("jperez", Preferences.getSharedPreferenceString(context, "username", ""));

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.btn_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting logout should remove the stored user name, finish the viewer, show a farewell
        // toast and restart from the splash screen.
        assertEquals("", Preferences.getSharedPreferenceString(context, "username", ""));
        assertTrue(viewer.isFinishing());
        assertEquals("¡Gracias por utilizar nuestros servicios!\n\nVisita: http://service.example/", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }
}
