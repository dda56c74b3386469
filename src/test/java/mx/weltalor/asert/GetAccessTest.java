/*
 * Robolectric tests of the password screen against the local HTTPS service. Each test builds the
 * activity from an intent carrying the user fields that the user-search screen passes on, types a
 * password and clicks accept. Answers from the service arrive on the main looper, so every result
 * that depends on one is awaited through Servicio.esperar rather than asserted at once.
 */
package mx.weltalor.asert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetAccessTest {

    @BeforeClass
    public static void iniciarServicio() throws Exception {
        // start returns at once when the server is already running, so every test class can call
        // it and all of them share one server per JVM.
        WebServiceStub.start();
    }

    private getAccess abrir(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), getAccess.class)
                .putExtra("username", username)
                .putExtra("name", "Juan Pérez")
                .putExtra("tipo", "1")
                .putExtra("photopath", "https://service.example/app/fotos/foto.png");
        // setup takes the activity through create, start and resume, so its views exist when the
        // test touches them.
        return Robolectric.buildActivity(getAccess.class, intent).setup().get();
    }

    private void entrar(getAccess acceso, String password) {
        ((EditText) acceso.findViewById(R.id.txt_password)).setText(password);
        acceso.findViewById(R.id.btn_accept).performClick();
    }

    @Test
    public void compruebaLaContrasenaYGuardaAlUsuario() throws Exception {
        final getAccess acceso = abrir("jperez");
        assertEquals("ACME • Juan Pérez", acceso.getTitle().toString());
        final ImageView foto = acceso.findViewById(R.id.profile_image);
        // Waits for the photo to arrive as a bitmap whose sampled pixel has the photo file's fixed
        // colour, which shows the downloaded image is on screen.
        Servicio.esperar(() -> foto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) foto.getDrawable()).getBitmap().getPixel(48, 48) == Color.rgb(46, 125, 50));

        entrar(acceso, "");
        // Asserted without waiting: an empty password is expected to be rejected before any
        // request is sent.
        assertEquals("Por favor, introduce tu contraseña.", ShadowToast.getTextOfLatestToast());

        entrar(acceso, "clave2024");
        // The service answers 0 for a wrong password, which the screen should turn into a retry
        // toast.
        Servicio.esperar(() -> "Contraseña incorrecta. Intente de nuevo, por favor.".equals(ShadowToast.getTextOfLatestToast()));

        entrar(acceso, "secreto");
        // With the right password, the test waits until the next activity starts, then checks that
        // all four intent fields were saved to preferences.
        Servicio.esperar(() -> shadowOf(acceso).peekNextStartedActivity() != null);
        assertEquals(Viewer.class.getName(), shadowOf(acceso).getNextStartedActivity().getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Juan Pérez", Preferences.getSharedPreferenceString(context, "name", ""));
        assertEquals("jperez", Preferences.getSharedPreferenceString(context, "username", ""));
        assertEquals("1", Preferences.getSharedPreferenceString(context, "tipo", ""));
        assertEquals("https://service.example/app/fotos/foto.png", Preferences.getSharedPreferenceString(context, "photopath", ""));
    }

    @Test
    public void usuarioDesconocidoOFalloDelServicioPidenLlamarAlSoporte() throws Exception {
        entrar(abrir("nadie"), "secreto");
        // The service answers 2 for a user name it does not know, which the screen should report
        // with the support toast.
        Servicio.esperar(() -> "Ocurrió un error. Por favor, contacte con el soporte ACME.".equals(ShadowToast.getTextOfLatestToast()));

        // Clears the earlier toast: its text matches the one awaited next, so the wait could
        // otherwise pass on the old toast.
        ShadowToast.reset();
        // With errorPage set, the service replies with an HTML page instead of a code, and the
        // screen is expected to treat it like an unknown user.
        WebServiceStub.errorPage = "<html><body><h1>Error 500</h1></body></html>";
        try {
            entrar(abrir("jperez"), "secreto");
            Servicio.esperar(() -> "Ocurrió un error. Por favor, contacte con el soporte ACME.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // errorPage is static and the server is shared by every test in the JVM, so it is
            // reset even when the wait fails.
            WebServiceStub.errorPage = null;
        }
    }
}
