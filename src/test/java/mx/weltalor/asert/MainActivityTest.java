/*
 * Robolectric test of the splash screen's routing. abrir runs the splash, checks its timing and
 * builds whatever activity it starts. Between calls, the test changes the stored user and the
 * network state to reach each branch.
 */
package mx.weltalor.asert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import webservice.WebServiceStub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void iniciarServicio() throws Exception {
        WebServiceStub.start();
    }

    private Activity abrir() throws Exception {
        MainActivity splash = Robolectric.setupActivity(MainActivity.class);
        // The splash is expected to finish after more than 2900 ms and by 3000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        // Builds the started activity from the same intent, so the caller gets a running screen
        // rather than only a recorded intent.
        Class<? extends Activity> pantalla = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(pantalla, siguiente).setup().get();
    }

    @Test
    public void abreLoginViewerOSinConexion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(abrir() instanceof Login);

        Preferences.setSharedPreferenceString(context, "username", "jperez");
        assertTrue(abrir() instanceof Viewer);

        // The stored user name is still set here, so the test expects a missing network to take
        // precedence over a saved session.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(abrir() instanceof OfflineState);
    }
}
