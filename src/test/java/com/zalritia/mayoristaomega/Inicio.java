package com.zalritia.mayoristaomega;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorNotificaciones;

/**
 * The app's host: Robolectric stands in for the phone. With the stand-in notifications server up, it does only what
 * Android does at start (the manifest's start-up provider, then the launcher activity with the launcher intent) and
 * prints what the app then shows. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    /**
     * System.exit returns 0 only when the test passed, and it ends the JVM even if server or
     * worker threads are still alive.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Inicio.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void iniciar() throws Exception {
        // Started before the activity so that the check the activity sets off finds the server
        // already listening.
        HttpsServer servidor = ServidorNotificaciones.iniciar(Paths.get("stubs/notificaciones.json"));
        Application app = RuntimeEnvironment.getApplication();
        // Runs the start-up initializers that the manifest declares before any activity exists, as
        // happens at process start; the WorkManager calls below rely on them.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // This is null when no activity takes the launcher intent; the next step would then throw
        // and the run would exit with 1.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is read from the intent's component rather than named here. setup()
        // takes the activity through create, start and resume.
        Activity actividad = Robolectric.buildActivity(
                Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class), lanzador).setup().get();

        // The wait is capped at 100 rounds of 100 ms, about ten seconds. get(0) assumes that at
        // least one work exists under the metered tag.
        NotificationManager notificaciones = app.getSystemService(NotificationManager.class);
        // Until the notification check that onResume started has run
        for (int i = 0; i < 100 && (notificaciones.getActiveNotifications().length == 0
                || WorkManager.getInstance(app).getWorkInfosByTag(WorkManagerNotificaciones.TAG_WORK_MANAGER_CON_CONEXION_MEDIDA).get().get(0).getState() == WorkInfo.State.RUNNING); i++) {
            // idle() runs the main-thread tasks queued so far; the sleep leaves time for the
            // worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        servidor.stop(0);

        WebView web = actividad.findViewById(R.id.webViewPrincipal);
        System.out.println("WebView: " + shadowOf(web).getLastLoadedUrl());
        // Prints "layoutSinConexion" whenever the main layout is not VISIBLE, without reading the
        // other view itself.
        System.out.println("Visible: " + (actividad.findViewById(R.id.layout).getVisibility() == View.VISIBLE ? "layout" : "layoutSinConexion"));
        // Prints the non-metered tag first, then the metered one, with every WorkInfo under each
        // tag, finished ones included.
        for (String tag : new String[]{WorkManagerNotificaciones.TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA, WorkManagerNotificaciones.TAG_WORK_MANAGER_CON_CONEXION_MEDIDA})
            for (WorkInfo trabajo : WorkManager.getInstance(app).getWorkInfosByTag(tag).get())
                System.out.println("Trabajo " + tag + ": " + trabajo.getState());
        for (StatusBarNotification publicada : notificaciones.getActiveNotifications())
            System.out.println("Notificación " + publicada.getId() + ": " + shadowOf(publicada.getNotification()).getContentTitle()
                    + " - " + shadowOf(publicada.getNotification()).getContentText());
    }
}
