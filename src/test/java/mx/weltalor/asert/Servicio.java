package mx.weltalor.asert;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits, bounded in time, for the web service's answer that Volley and Picasso hand to the main looper,
 * moving the looper's clock on with real time so that their delayed messages come due.
 */
class Servicio {

    static void esperar(Callable<Boolean> listo) throws Exception {
        long limite = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!listo.call()) {
            assertTrue("Sin respuesta del servicio", System.currentTimeMillis() < limite);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
