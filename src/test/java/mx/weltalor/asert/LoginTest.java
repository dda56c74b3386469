/*
 * Robolectric test of the user-search screen. An empty name is refused at once, an unknown name
 * waits for the not-found toast from the service, and a known name waits for the password screen
 * to start with the user's fields as extras.
 */
package mx.weltalor.asert;

import android.content.Intent;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void iniciarServicio() throws Exception {
        WebServiceStub.start();
    }

    @Test
    public void buscaAlUsuarioYAbreLaContrasena() throws Exception {
        final Login login = Robolectric.setupActivity(Login.class);
        EditText usuario = login.findViewById(R.id.txt_username);

        login.findViewById(R.id.ok).performClick();
        // Checked without waiting because no request should be made for an empty name.
        assertEquals("Por favor, escriba su usuario.", ShadowToast.getTextOfLatestToast());

        usuario.setText("nadie");
        login.findViewById(R.id.ok).performClick();
        // The service answers 0 for a name that is not in its user list.
        Servicio.esperar(() -> "Usuario no encontrado.".equals(ShadowToast.getTextOfLatestToast()));

        usuario.setText("mlopez");
        login.findViewById(R.id.ok).performClick();
        Servicio.esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent acceso = shadowOf(login).getNextStartedActivity();
        assertEquals(getAccess.class.getName(), acceso.getComponent().getClassName());
        assertEquals("mlopez", acceso.getStringExtra("username"));
        assertEquals("María López", acceso.getStringExtra("name"));
        // tipo comes from the service as a JSON number but is expected here as a string extra.
        assertEquals("2", acceso.getStringExtra("tipo"));
        assertEquals("https://service.example/app/fotos/foto.png", acceso.getStringExtra("photopath"));
    }
}
