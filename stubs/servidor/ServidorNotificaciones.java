/*
 * Stand-in for the store's notifications server, which can't be had here. It answers GET /notificaciones-json over
 * HTTPS on 127.0.0.1:443 with the JSON array held in a data file (stubs/notificaciones.json), and, when fecha is
 * given, with only the entries whose notificacion_fechainicio is later; a data file it can't read gives status 500.
 * Its key and certificate are the trust store that aapt.sh makes, which the run trusts (javax.net.ssl.trustStore).
 */
package servidor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;

public class ServidorNotificaciones {

    public static HttpsServer iniciar(Path datos) throws Exception {
        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore almacen = KeyStore.getInstance("JKS");
        try (FileInputStream archivo = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            almacen.load(archivo, clave);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, clave);
        // The default provider: under Robolectric that is Conscrypt, and a SunJSSE server fails there
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(claves.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/notificaciones-json", intercambio -> {
            String fecha = null;
            String consulta = intercambio.getRequestURI().getQuery();
            for (String parametro : consulta == null ? new String[0] : consulta.split("&")) {
                if (parametro.startsWith("fecha=")) fecha = parametro.substring(6);
            }
            int estado = 200;
            JSONArray nuevas = new JSONArray();
            try {
                JSONArray todas = new JSONArray(Files.readString(datos));
                for (int i = 0; i < todas.length(); i++) {
                    // "yyyy-MM-dd HH:mm:ss" dates order as text
                    if (fecha == null || todas.getJSONObject(i).getString("notificacion_fechainicio").compareTo(fecha) > 0)
                        nuevas.put(todas.get(i));
                }
            } catch (Exception e) {
                estado = 500;
            }
            byte[] cuerpo = (estado == 200 ? nuevas.toString() : "").getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            intercambio.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
        return servidor;
    }
}
