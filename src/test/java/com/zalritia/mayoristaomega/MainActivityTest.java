/*
 * Robolectric tests of MainActivity cover several areas: which URL its WebView loads, which links
 * stay in the WebView and which leave it, what it shows offline and how it retries, downloads,
 * file-chooser results, and camera and microphone requests. The tests reach the activity's
 * behaviour by calling the WebViewClient and WebChromeClient that the activity installed on its
 * WebView, just as the WebView itself would call them. Each test starts from an activity built
 * with the launcher intent after the start-up provider has run. abrir replaces that activity
 * whenever a test needs another starting intent.
 */
package com.zalritia.mayoristaomega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.startup.InitializationProvider;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same-site addresses in these tests are this URL with a path appended to it.
     */
    private static final String PRINCIPAL = Configuracion.URL_PRINCIPAL;

    private MainActivity actividad;
    private WebView web;
    /**
     * Read from the WebView's shadow, so it is the client that the activity itself set, not a
     * copy.
     */
    private WebViewClient cliente;
    /**
     * Written only by the callback that elegirArchivo builds; null both before any answer and
     * after a cancel.
     */
    private Uri[] recibidos;
    /**
     * Tells a callback that got null apart from a callback that never ran.
     */
    private boolean respondido;

    @Before
    public void iniciar() {
        // Runs before the activity, as at app start, so the work scheduling that the first test
        // checks has WorkManager set up.
        Robolectric.setupContentProvider(InitializationProvider.class);
        abrir(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Each call builds a new activity through resume and rebinds all three fields, so assertions
     * after it read only the newest activity.
     */
    private void abrir(Intent intent) {
        actividad = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = actividad.findViewById(R.id.webViewPrincipal);
        cliente = shadowOf(web).getWebViewClient();
    }

    private int visibilidad(int id) {
        return actividad.findViewById(id).getVisibility();
    }

    @Test
    public void abreLaTiendaConJavaScriptYBarrasDeProgreso() {
        assertEquals(PRINCIPAL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(WorkManagerNotificaciones.isWorkScheduled(actividad, WorkManagerNotificaciones.TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA));

        cliente.onPageStarted(web, PRINCIPAL, null);
        assertEquals(View.VISIBLE, visibilidad(R.id.progressBar));
        assertEquals(View.VISIBLE, visibilidad(R.id.progressBarCircular));
        cliente.onPageFinished(web, PRINCIPAL);
        assertEquals(View.GONE, visibilidad(R.id.progressBar));
        assertEquals(View.GONE, visibilidad(R.id.progressBarCircular));
    }

    @Test
    public void abreLaNotificacionSoloEnElSitioPrincipal() {
        NotificationManager notificaciones = actividad.getSystemService(NotificationManager.class);
        notificaciones.notify(7, new Notification());
        String oferta = PRINCIPAL + "ofertas";
        abrir(new Intent().putExtra("NOTIFICACION_ID", 7).putExtra("NOTIFICACION_URL", oferta));
        assertEquals(0, shadowOf(notificaciones).size());
        assertEquals(oferta, shadowOf(web).getLastLoadedUrl());

        abrir(new Intent().putExtra("NOTIFICACION_ID", 8).putExtra("NOTIFICACION_URL", "https://otro.example/ofertas"));
        assertEquals(PRINCIPAL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sigueLosEnlacesDelSitioYAbreLosDemasEnUnNavegador() {
        assertFalse(cliente.shouldOverrideUrlLoading(web, PRINCIPAL + "carrito"));

        assertTrue(cliente.shouldOverrideUrlLoading(web, "https://otro.example/pagina"));
        Intent navegador = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("https://otro.example/pagina", navegador.getDataString());
        assertEquals(PRINCIPAL, shadowOf(web).getLastLoadedUrl());
        // A host that is only a part of the main site's host is another site
        assertTrue(cliente.shouldOverrideUrlLoading(web, "https://central.example/"));
        assertEquals("https://central.example/", shadowOf(actividad).getNextStartedActivity().getDataString());

        web.loadUrl(PRINCIPAL + "carrito");
        // A javascript: address is consumed without loading anything, so the last URL stays the
        // cart page.
        assertTrue(cliente.shouldOverrideUrlLoading(web, "javascript:alert(1)"));
        assertEquals(PRINCIPAL + "carrito", shadowOf(web).getLastLoadedUrl());
        // A link that the URL class can't read goes to the app that takes it; with none, the main site loads
        shadowOf(actividad.getApplication()).checkActivities(true);
        Intent llamada = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:1234"));
        shadowOf(actividad.getPackageManager()).addResolveInfoForIntent(llamada, new ResolveInfo());
        assertTrue(cliente.shouldOverrideUrlLoading(web, "tel:1234"));
        assertEquals("tel:1234", shadowOf(actividad).getNextStartedActivity().getDataString());
        assertEquals(PRINCIPAL + "carrito", shadowOf(web).getLastLoadedUrl());
        assertTrue(cliente.shouldOverrideUrlLoading(web, "no es una url"));
        assertEquals(PRINCIPAL, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(actividad).getNextStartedActivity());

        // Back goes one step back in the WebView while it can; only with no history does it finish
        // the activity.
        shadowOf(web).setCanGoBack(true);
        actividad.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(actividad.isFinishing());
        shadowOf(web).setCanGoBack(false);
        actividad.onBackPressed();
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void sinConexionMuestraElAvisoYReintentaLaUrlGuardada() {
        String pagina = PRINCIPAL + "catalogo";
        web.loadUrl(pagina);
        ConnectivityManager conectividad = actividad.getSystemService(ConnectivityManager.class);
        shadowOf(conectividad).setDefaultNetworkActive(false);
        // An image that fails to load leaves the page as it is
        cliente.onReceivedError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(PRINCIPAL + "logo.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "sin red"; }
        });
        assertEquals(View.GONE, visibilidad(R.id.layoutSinConexion));
        assertEquals(pagina, shadowOf(web).getLastLoadedUrl());
        cliente.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "sin red", pagina);
        assertEquals(View.VISIBLE, visibilidad(R.id.layoutSinConexion));
        assertEquals(View.GONE, visibilidad(R.id.layout));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        actividad.findViewById(R.id.btnReload).performClick();
        assertEquals(View.VISIBLE, visibilidad(R.id.layoutSinConexion));

        shadowOf(conectividad).setDefaultNetworkActive(true);
        actividad.findViewById(R.id.btnReload).performClick();
        assertEquals(View.VISIBLE, visibilidad(R.id.layout));
        assertEquals(View.GONE, visibilidad(R.id.layoutSinConexion));
        assertEquals(pagina, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unaDescargaAvisaYPasaLaUrlAUnIntent() {
        shadowOf(web).getDownloadListener().onDownloadStart(PRINCIPAL + "lista.pdf", "agente", "", "application/pdf", 10);
        assertEquals("Descargando Archivo", ShadowToast.getTextOfLatestToast());
        Intent descarga = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, descarga.getAction());
        assertEquals(PRINCIPAL + "lista.pdf", descarga.getDataString());

        // An address that no installed app views is not a crash
        shadowOf(actividad.getApplication()).checkActivities(true);
        // No activity is registered for this address, so with checkActivities on nothing starts,
        // and the call still returns normally.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + PRINCIPAL + "1", "agente", "", "text/csv", 10);
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    /**
     * Clears respondido and installs a callback that records what the page receives. It passes
     * null FileChooserParams, so the activity must not depend on them, and it returns the intent
     * that the activity started for a result.
     */
    private Intent elegirArchivo() {
        WebChromeClient cromo = shadowOf(web).getWebChromeClient();
        respondido = false;
        ValueCallback<Uri[]> retorno = valor -> {
            recibidos = valor;
            respondido = true;
        };
        assertTrue(cromo.onShowFileChooser(web, retorno, null));
        return shadowOf(actividad).getNextStartedActivityForResult().intent;
    }

    @Test
    public void subeLoQueDevuelveElSelectorDeArchivos() {
        Intent selector = elegirArchivo();
        Intent contenido = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, contenido.getAction());
        assertEquals("*/*", contenido.getType());
        Intent camara = (Intent) selector.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(foto.getPath().contains("/App Tienda Central/IMG_"));

        Uri archivo = Uri.parse("content://archivos/1");
        shadowOf(actividad).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(archivo));
        assertArrayEquals(new Uri[]{archivo}, recibidos);

        selector = elegirArchivo();
        foto = ((Intent) selector.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(actividad).receiveResult(selector, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, recibidos);
    }

    @Test
    public void entregaVariosArchivosONadaAlCancelar() {
        Uri uno = Uri.parse("content://archivos/1");
        Uri dos = Uri.parse("content://archivos/2");
        ClipData varios = ClipData.newRawUri("", uno);
        varios.addItem(new ClipData.Item(dos));
        Intent resultado = new Intent();
        resultado.setClipData(varios);
        shadowOf(actividad).receiveResult(elegirArchivo(), Activity.RESULT_OK, resultado);
        assertArrayEquals(new Uri[]{uno, dos}, recibidos);

        shadowOf(actividad).receiveResult(elegirArchivo(), Activity.RESULT_CANCELED, null);
        assertTrue(respondido);
        assertNull(recibidos);
    }

    private static class Pedido extends PermissionRequest {
        private final Uri origen;
        String[] concedidos;
        boolean negado;

        Pedido(String origen) {
            this.origen = Uri.parse(origen);
        }

        @Override public Uri getOrigin() { return origen; }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] recursos) { concedidos = recursos; }
        @Override public void deny() { negado = true; }
    }

    @Test
    public void concedeCamaraYMicrofonoSoloAlSitioPrincipal() {
        WebChromeClient cromo = shadowOf(web).getWebChromeClient();
        Pedido propio = new Pedido(PRINCIPAL);
        cromo.onPermissionRequest(propio);
        assertArrayEquals(propio.getResources(), propio.concedidos);

        Pedido ajeno = new Pedido("https://otro.example/");
        cromo.onPermissionRequest(ajeno);
        assertTrue(ajeno.negado);
        assertNull(ajeno.concedidos);
    }
}
