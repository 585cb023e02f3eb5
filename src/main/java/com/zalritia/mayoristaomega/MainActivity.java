/*
 * Hosts the site in a WebView and routes its page loads, load errors, downloads, file uploads and
 * permission requests into native handling. init builds the views, attaches the two client classes
 * and picks the first URL, preferring a notification link that has the main site's scheme and
 * host. Main-frame load errors go to verificarConexion, which switches between the page layout and
 * an offline layout and remembers the page to reload. The chooser launcher feeds onActivityResult,
 * which passes picked files or the camera photo back to the page's pending callback. Resume and
 * pause start and stop the notification work.
 */
package com.zalritia.mayoristaomega;

import static com.zalritia.mayoristaomega.Configuracion.TAG_LOG_DEBUG;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    /**
     * layout and layoutSinConexion are shown alternately; after verificarConexion runs, exactly
     * one of them is visible.
     */
    private RelativeLayout layout;
    private LinearLayout layoutSinConexion;
    private WebView myWebViewPrincipal;
    private ProgressBar myProgressBar;
    private ProgressBar myProgressBarCircular;
    /**
     * Page URL saved just before the offline branch swaps to about:blank, so a later retry can
     * return to it; it is assigned only in that branch.
     */
    private String urlPreError;

    private static final int FILE_CHOOSER_RESULT_CODE = 1; // Número de identificación para el file chooser
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser; onActivityResultAboveL answers it once and then
     * clears it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Set before the chooser launches, so a camera result that returns no data intent can still be
     * reported as this file.
     */
    private Uri mCapturedImageURI = null; // Uri del archivo de imagen capturada

    /**
     * Limits verificarConexion to one reload per online streak. Example: the network is up and the
     * count is 0, so it reloads and the count becomes 1; if that load fails too, the count of 1
     * forces the offline layout and resets it to 0, so the next retry reloads again instead of
     * looping.
     */
    private int cantidadLlamadasVerificarConexion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();
    }

    private void init() {
        Log.d(TAG_LOG_DEBUG, "init - Inicializo la app");

        Log.d(Configuracion.TAG_LOG_DEBUG, "init - WorkManagerNotificaciones.iniciarProcesoConConexionNoMedida: se ejecuto el Broadcast Receiver en el onCreate del MainActivity");
        // Notification work starts as soon as the activity is created, with the same call the boot
        // receiver makes.
        WorkManagerNotificaciones.iniciarProcesoConConexionNoMedida(getApplicationContext());

        layout = findViewById(R.id.layout);

        layoutSinConexion = findViewById(R.id.layoutSinConexion);

        myWebViewPrincipal = findViewById(R.id.webViewPrincipal);

        myProgressBar = findViewById(R.id.progressBar);
        // onProgressChanged reports 0 to 100, so the bar's maximum matches that range.
        myProgressBar.setMax(100);

        myProgressBarCircular = findViewById(R.id.progressBarCircular);

        // The app does not save downloads itself; the URL goes to any external app that handles
        // ACTION_VIEW, and when none exists the failure is only logged.
        myWebViewPrincipal.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {

            Toast.makeText(getApplicationContext(), "Descargando Archivo", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(Configuracion.TAG_LOG_ERROR, "onDownloadStart - ninguna app abre la URL: " + url);
            }

        });

        myWebViewPrincipal.setWebViewClient(new MyWebViewClient());
        myWebViewPrincipal.setWebChromeClient(new MyWebChromeClient());

        Intent intent = getIntent();
        Bundle extras = null;

        // Extras are read only when the notification id is present; without it the main URL loads.
        if (intent.hasExtra(Notificacion.INTENT_DATA_NOTIFICACION_ID))
            extras = intent.getExtras();

        if (extras != null) {

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // Removes the notification that opened the activity, using the id it carried.
            notificationManager.cancel(extras.getInt(Notificacion.INTENT_DATA_NOTIFICACION_ID));

            if (intent.hasExtra(Notificacion.INTENT_DATA_NOTIFICACION_URL)) {

                String urlNotificacion = extras.getString(Notificacion.INTENT_DATA_NOTIFICACION_URL);

                Log.d(TAG_LOG_DEBUG, "init: se recibió la url desde la notificación " + urlNotificacion);

                // A notification URL is loaded only if it matches the web URL pattern and has the
                // main site's scheme and host. For example, an https link on the main host passes,
                // while an http link or another host falls back to URL_PRINCIPAL.
                if (urlNotificacion != null
                        && Patterns.WEB_URL.matcher(urlNotificacion).matches()
                        && esUrlDelSitioPrincipal(Uri.parse(urlNotificacion)))
                    myWebViewPrincipal.loadUrl(urlNotificacion);
                else
                    myWebViewPrincipal.loadUrl(Configuracion.URL_PRINCIPAL);

            } else {
                myWebViewPrincipal.loadUrl(Configuracion.URL_PRINCIPAL);
            }
        } else {
            myWebViewPrincipal.loadUrl(Configuracion.URL_PRINCIPAL);
        }

        WebSettings webSettings = myWebViewPrincipal.getSettings();
        // JavaScript is enabled for the site, and file access from web content is disabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(false);

        Button btnReload = findViewById(R.id.btnReload);

        // A manual retry from the offline layout goes through the same connectivity check as load
        // errors.
        btnReload.setOnClickListener(view -> verificarConexion(myWebViewPrincipal));
    }

    /**
     * Compares scheme and host case-insensitively and ignores port and path. A null uri, or a
     * URL_PRINCIPAL without a scheme or host, gives false. Used for notification links and
     * permission origins.
     */
    private boolean esUrlDelSitioPrincipal(Uri uri) {
        Uri principal = Uri.parse(Configuracion.URL_PRINCIPAL);
        return uri != null
                && principal.getScheme() != null
                && principal.getHost() != null
                && principal.getScheme().equalsIgnoreCase(uri.getScheme())
                && principal.getHost().equalsIgnoreCase(uri.getHost());
    }

    private void verificarConexion(WebView view) {

        // The reload branch runs only when the network is available and no reload has happened
        // since the last offline switch.
        if (Utilidad.isNetworkAvailable(view.getContext()) && this.cantidadLlamadasVerificarConexion < 1) {

            this.cantidadLlamadasVerificarConexion++;

            Log.d(TAG_LOG_DEBUG, "URL actual: " + view.getUrl());

            layout.setVisibility(View.VISIBLE);
            layoutSinConexion.setVisibility(View.GONE);

            // There are three cases. A blank placeholder with a saved page reloads that page. A
            // real page is reloaded in place. A blank page with nothing saved goes to
            // URL_PRINCIPAL.
            if (view.getUrl().contains("about:blank") && this.urlPreError.length() > 0) {
                Log.d(TAG_LOG_DEBUG, "verificarConexion: cargo la url pre error " + this.urlPreError);
                view.loadUrl(this.urlPreError);
            } else if (!view.getUrl().contains("about:blank")) {
                Log.d(TAG_LOG_DEBUG, "verificarConexion: hago un reload de " + view.getUrl());
                view.reload();
            } else {
                Log.d(TAG_LOG_DEBUG, "verificarConexion: voy a la url principal");
                view.loadUrl(Configuracion.URL_PRINCIPAL);
            }

        } else {

            // Resetting the counter lets the next retry reload again.
            this.cantidadLlamadasVerificarConexion = 0;
            layoutSinConexion.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);

            // Only non-blank URLs are saved, so a second offline pass keeps the saved page instead
            // of overwriting it with about:blank.
            if (!view.getUrl().contains("about:blank")) {
                this.urlPreError = view.getUrl();
                Log.d(TAG_LOG_DEBUG, "verificarConexion: resguardo la url pre error " + this.urlPreError);
                view.loadUrl("about:blank");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reached both from the system and from the chooser launcher in MyWebChromeClient, which
        // always passes FILE_CHOOSER_RESULT_CODE.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == this.uploadMessage && null == this.uploadMessageAboveL) {
                return;
            }
            // result is null on cancel, the camera file when no data intent comes back, and
            // otherwise the picked URI.
            Uri result = resultCode != RESULT_OK ? null : (intent == null) ? mCapturedImageURI : intent.getData();

            // The array callback takes priority; the single result computed above is used only by
            // the single-URI callback.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A multiple selection yields one URI per clip item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                // A data string replaces the clip list, so when both are present only that single
                // URI is reported.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            if (results != null) {
                uploadMessageAboveL.onReceiveValue(results);
            } else {
                // OK with no data means the camera wrote to mCapturedImageURI, so that file is
                // returned.
                uploadMessageAboveL.onReceiveValue(new Uri[]{mCapturedImageURI});
            }
        } else {
            // Any result other than OK answers null, so the page receives no files.
            uploadMessageAboveL.onReceiveValue(null);
        }

        // Both fields are cleared, so a later or repeated result is stopped by the null guard at
        // the top.
        mCapturedImageURI = null;
        uploadMessageAboveL = null;
    }

    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Registered as a field initializer while init creates this client during onCreate, so
         * registration happens before the activity starts. Results are forwarded to
         * onActivityResult with FILE_CHOOSER_RESULT_CODE.
         */
        ActivityResultLauncher<Intent> chooserIntentActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onActivityResult(FILE_CHOOSER_RESULT_CODE, result.getResultCode(), result.getData()));

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            myProgressBar.setProgress(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            Log.d(TAG_LOG_DEBUG, "onShowFileChooser - se invocó el método");

            // The callback is stored before launching. If creating the photo file or launching
            // throws, false is returned and nothing here answers the callback.
            uploadMessageAboveL = filePathCallback;

            try {
                openFileChooserActivity();
            } catch (Exception ex) {
                return false;
            }
            return true;

        }

        /**
         * Uses a subfolder of the public Pictures directory and creates it on first use. If it
         * cannot be created, createTempFile below throws IOException, which onShowFileChooser
         * turns into false.
         */
        private File getFilePathDirectoryPictures() {
            // Obtén el directorio de imágenes externo y crea una carpeta personalizada
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "App Tienda Central");

            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }

            return mediaStorageDir;
        }

        private void openFileChooserActivity() throws IOException {

            // Crea en la carpeta de imágenes el archivo donde la cámara guarda la foto
            File imageFile = File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", getFilePathDirectoryPictures());

            // File URI given to the camera as its output, and kept so the result handlers can
            // return it.
            mCapturedImageURI = Uri.fromFile(imageFile);

            Intent captureCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureCamera.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            // The chooser offers any openable content type, with camera capture added as an extra
            // initial option.
            Intent intentChooser = Intent.createChooser(contentSelectionIntent, "Selector de Archivos");

            intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureCamera});

            chooserIntentActivityResultLauncher.launch(intentChooser);

        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Grants every resource the page asks for when the origin has the main site's scheme
            // and host; any other origin is denied.
            if (esUrlDelSitioPrincipal(request.getOrigin())) {
                request.grant(request.getResources()); // Conceder los permisos solicitados por el sitio principal
            } else {
                request.deny();
            }
        }

    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(Configuracion.TAG_LOG_DEBUG, "onReceivedError: error al cargar la web, "
                    + "errorCode: " + errorCode
                    + ", description: " + description
                    + ", failingUrl: " + failingUrl);
            // Each main-frame load error goes through the connectivity check, which either reloads
            // once or shows the offline layout.
            verificarConexion(view);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Sub-resource errors are ignored; only main-frame failures reach the handler above.
            if (request.isForMainFrame())
                this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(Configuracion.TAG_LOG_DEBUG, "onPageStarted - URL que se ha comenzado a descargar: " + url);
            // The bar restarts at 0 for each page and is hidden again in onPageFinished.
            myProgressBar.setProgress(0);
            myProgressBar.setVisibility(View.VISIBLE);
            myProgressBarCircular.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(Configuracion.TAG_LOG_DEBUG, "onPageFinished - URL ha finalizado la descarga: " + url);
            myProgressBar.setProgress(100);
            myProgressBar.setVisibility(View.GONE);
            myProgressBarCircular.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d(TAG_LOG_DEBUG, "shouldOverrideUrlLoading - se recibió la URL: " + url);

            // Any URL that contains "javascript:" anywhere is consumed and not loaded.
            if (url.contains("javascript:")) {
                return true;
            }

            URL sURL;

            try {
                // A scheme that java.net.URL cannot handle throws here. The link is then passed to
                // an external app, and if no app handles it the main page is loaded.
                sURL = new URL(url);
            } catch (MalformedURLException e) {
                Log.e(Configuracion.TAG_LOG_ERROR, "shouldOverrideUrlLoading - problema al instanciar la clase URL: " + e.getMessage());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ex) {
                    view.loadUrl(Configuracion.URL_PRINCIPAL);
                }
                return true;
            }

            // Only the host is compared, case-insensitively, so http on the main host stays in the
            // WebView, while a subdomain that differs from the main host counts as outside.
            if (!sURL.getHost().equalsIgnoreCase(Uri.parse(Configuracion.URL_PRINCIPAL).getHost())) {
                Log.d(TAG_LOG_DEBUG, "shouldOverrideUrlLoading - se recibió una URL fuera del dominio principal, se abre en un browser: " + url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // After handing the link to a browser, the WebView goes back to the main page.
                view.loadUrl(Configuracion.URL_PRINCIPAL);
                return true;
            } else {
                Log.d(TAG_LOG_DEBUG, "shouldOverrideUrlLoading - se recibió una URL dentro del dominio principal, se carga en el WebViewer: " + url);
                // For the same host the default returns false, so the WebView loads the URL
                // itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback delegates to the string version, so both callback forms
            // apply the same rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG_LOG_DEBUG, "onStart");

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG_LOG_DEBUG, "onResume");
        // Each resume starts notification work through iniciarProcesoConConexionMedida, and each
        // pause stops it through detenerProceso; init and the boot receiver use the unmetered
        // variant instead.
        WorkManagerNotificaciones.iniciarProcesoConConexionMedida(getApplicationContext());

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG_LOG_DEBUG, "onPause");
        WorkManagerNotificaciones.detenerProceso(getApplicationContext());

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG_LOG_DEBUG, "onStop");
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first; the activity closes only when there is no
        // earlier page.
        if (myWebViewPrincipal.canGoBack()) {
            myWebViewPrincipal.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
