package com.zalritia.mayoristaomega;

import static com.zalritia.mayoristaomega.WorkManagerNotificaciones.TAG_WORK_MANAGER_CON_CONEXION_MEDIDA;
import static com.zalritia.mayoristaomega.WorkManagerNotificaciones.TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorNotificaciones;

@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {

    private Application app;
    private NotificationManager notificaciones;
    /** One feed entry: its id and its notificacion_fechainicio */
    private static final String ENTRADA = "{\"notificacion_id\": %d, "
            + "\"notificacion_titulo\": \"Nuevo\", \"notificacion_texto\": \"Llegó\", \"notificacion_url\": \"\", "
            + "\"notificacion_sonido\": 0, \"notificacion_vibracion\": 0, \"notificacion_luz\": 0, "
            + "\"notificacion_fechainicio\": \"%s\"}";

    /**
     * A copy in the temp directory, so rewriting the feed never touches the stub file itself.
     */
    private Path datos;
    private HttpsServer servidor;

    @Before
    public void iniciar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificaciones = app.getSystemService(NotificationManager.class);
        // The start-up provider must run before WorkManager.getInstance below can be used.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // WorkManager and Configuracion outlive one test in this JVM
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        // Clears the date that a previous test may have stored.
        Configuracion.getInstancia(app).setUltimaFechaNotificacion("");
        datos = Files.createTempFile("notificaciones", ".json");
        Files.copy(Paths.get("stubs/notificaciones.json"), datos, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        servidor = ServidorNotificaciones.iniciar(datos);
    }

    @After
    public void detener() {
        // The next test's server binds the same address and port, which stays taken unless this
        // one is stopped.
        servidor.stop(0);
    }

    /**
     * Counts only works that are not finished, so a cancelled or completed work no longer counts.
     */
    private int activos(String tag) throws Exception {
        int cantidad = 0;
        for (WorkInfo trabajo : WorkManager.getInstance(app).getWorkInfosByTag(tag).get())
            if (!trabajo.getState().isFinished()) cantidad++;
        return cantidad;
    }

    /** A run as the app starts it in onResume: the metered work, which runs at once on Robolectric's network. */
    private void ejecutarVerificacion(int publicadas) throws Exception {
        WorkManagerNotificaciones.detenerProceso(app);
        WorkManagerNotificaciones.iniciarProcesoConConexionMedida(app);
        // Waits up to 200 rounds of 50 ms, about ten seconds, for at least the given number of
        // notifications. It returns silently at the cap, leaving the caller's assertions to fail.
        for (int i = 0; i < 200 && shadowOf(notificaciones).size() < publicadas; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void programaLaVerificacionDesdeElArranqueYLaAppSinDuplicar() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activos(TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA));

        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, activos(TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA));
        assertEquals(1, activos(TAG_WORK_MANAGER_CON_CONEXION_MEDIDA));

        controlador.pause();
        assertEquals(0, activos(TAG_WORK_MANAGER_CON_CONEXION_MEDIDA));
        assertEquals(1, activos(TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA));
        controlador.resume();
        assertEquals(1, activos(TAG_WORK_MANAGER_CON_CONEXION_MEDIDA));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activos(TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA));
    }

    @Test
    public void publicaLasNotificacionesNuevasYGuardaLaUltimaFecha() throws Exception {
        // The stub feed yields two notifications. Id 1 carries its title, text and channel, and
        // its tap intent opens MainActivity with the id and URL as extras.
        ejecutarVerificacion(2);
        assertEquals(2, shadowOf(notificaciones).size());
        Notification oferta = shadowOf(notificaciones).getNotification(1);
        assertEquals("Ofertas de la semana", shadowOf(oferta).getContentTitle());
        assertEquals("Nuevos precios en bebidas", shadowOf(oferta).getContentText());
        assertEquals("NOTIFICACION", oferta.getChannelId());
        Intent toque = shadowOf(oferta.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals(1, toque.getIntExtra("NOTIFICACION_ID", 0));
        assertEquals("https://www.tienda-central.example/ofertas", toque.getStringExtra("NOTIFICACION_URL"));
        // An entry whose URL is ten characters or fewer gives no URL extra
        Intent sinUrl = shadowOf(shadowOf(notificaciones).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(2, sinUrl.getIntExtra("NOTIFICACION_ID", 0));
        assertFalse(sinUrl.hasExtra("NOTIFICACION_URL"));
        // The stored value is the latest notificacion_fechainicio among the stub entries, and the
        // next run sends it as the fecha parameter.
        assertEquals("2026-12-10 18:30:00", Configuracion.getInstancia(app).getUltimaFechaNotificacion());

        // The next run sends the stored date, so only later entries are posted, and the latest date is kept
        // whatever their order
        notificaciones.cancelAll();
        // Replacing the first "[" puts the two new entries ahead of the stub ones, with id 3,
        // which has the later date, listed before id 4. The server returns only entries dated
        // after the stored value, which excludes every stub entry.
        String nueva = new String(Files.readAllBytes(datos)).replaceFirst("\\[", "["
                + String.format(ENTRADA, 3, "2026-12-12 08:00:00") + "," + String.format(ENTRADA, 4, "2026-12-11 08:00:00") + ",");
        Files.write(datos, nueva.getBytes());
        ejecutarVerificacion(2);
        assertEquals(2, shadowOf(notificaciones).size());
        assertEquals("Nuevo", shadowOf(shadowOf(notificaciones).getNotification(3)).getContentTitle());
        assertEquals("2026-12-12 08:00:00", Configuracion.getInstancia(app).getUltimaFechaNotificacion());
    }

    @Test
    public void unErrorDelServidorNoPublicaNadaNiCambiaLaFecha() throws Exception {
        // Unreadable data makes the server answer 500. The check is called directly on this
        // thread, and the assertions that follow expect that it posted nothing and kept the date
        // it had.
        Configuracion.getInstancia(app).setUltimaFechaNotificacion("2026-12-01 00:00:00");
        Files.write(datos, "no es json".getBytes());
        Notificacion.verificarNuevasNotificaciones(app);
        assertEquals(0, shadowOf(notificaciones).size());
        assertEquals("2026-12-01 00:00:00", Configuracion.getInstancia(app).getUltimaFechaNotificacion());
    }

    @Test
    public void unJsonMalformadoNoDaNotificacionesYUnaEntradaMalaCortaLaLista() {
        assertTrue(Notificacion.getNotificacionesFromJSONString("[{\"notificacion_id\": 1").isEmpty());
        assertTrue(Notificacion.getNotificacionesFromJSONString("{}").isEmpty());
        String lista = "[" + String.format(ENTRADA, 1, "2026-12-01 09:00:00") + ", {\"notificacion_id\": 2}, "
                + String.format(ENTRADA, 3, "2026-12-01 09:00:00") + "]";
        assertEquals(1, Notificacion.getNotificacionesFromJSONString(lista).size());
    }
}
