/*
 * Network helpers: a connectivity check and a blocking HTTP GET that returns the response body as
 * text. obtenerDatos turns the address into a URL, makeHttpRequest opens the connection and checks
 * the status, and readFromStream collects the body. Failures are logged rather than thrown to the
 * caller.
 */
package com.zalritia.mayoristaomega;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Utilidad {

    /**
     * On Android 6 and later, the active network counts only if it uses Wi-Fi, cellular, Ethernet
     * or Bluetooth; this tests the transport, not whether the internet can actually be reached.
     * Older versions fall back to NetworkInfo.
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return Boolean.FALSE;

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            );
        } else {
            return networkInfoIsConnected(connectivityManager);
        }
    }

    private static Boolean networkInfoIsConnected (ConnectivityManager connectivityManager) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns the body text on success, and an empty string for a malformed address, a non-200
     * status or a failed request; it returns null only when closing the stream throws.
     */
    public static String obtenerDatos(String queryUrl) {

        String datosJSON = null;

        // Crear el URL object
        URL url = createUrl(queryUrl);

        try {
            datosJSON = makeHttpRequest(url);
        } catch (IOException e) {
            Log.e("AppNotif Error", "Error closing input stream", e);
        }
        // Retornar el JSON con los datos obtenidos
        return datosJSON;
    }

    /**
     * Returns null instead of throwing, and makeHttpRequest treats null as an empty result.
     */
    private static URL createUrl(String stringUrl) {
        URL url;
        try {
            url = new URL(stringUrl);
        } catch (MalformedURLException exception) {
            Log.e("AppNotif Error", "Error al crear URL", exception);
            return null;
        }
        return url;
    }

    private static String makeHttpRequest(URL url) throws IOException {
        String jsonResponse = "";

        // Si la URL es nulo, retornar en ese momento.
        if (url == null) {
            return jsonResponse;
        }

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            Log.d("AppNotif Debug","makeHttpRequest");
            urlConnection = (HttpURLConnection) url.openConnection();
            // Waits up to 15 s to connect and up to 10 s between reads; a timeout raises an
            // IOException that is caught below, so the result stays empty.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Si la petición fue exitosa (código de respuesta 200),
            // leer la entrada.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                jsonResponse = readFromStream(inputStream);
            } else {
                Log.e("AppNotif Error", "Error response code: " + urlConnection.getResponseCode());
            }
        } catch (IOException e) {
            Log.e("AppNotif Error", "Problem retrieving the earthquake JSON results." + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                // La función inputStream.close() arroja una IOException;
                // eso es lo que queremos que pase.
                inputStream.close();
            }
        }
        return jsonResponse;
    }
    /**
     * Reads line by line and joins the lines without separators, so a two-line body comes back as
     * one line, which JSON parsing accepts. It always decodes as UTF-8, whatever charset the
     * server declares.
     */
    private static String readFromStream(InputStream inputStream) throws IOException {
        StringBuilder output = new StringBuilder();
        if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = reader.readLine();
            while (line != null) {
                output.append(line);
                line = reader.readLine();
            }
        }
        return output.toString();
    }
}
