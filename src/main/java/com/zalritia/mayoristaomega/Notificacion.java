/*
 * Holds one notice sent by the server and turns a JSON array of such notices into Android system
 * notifications. verificarNuevasNotificaciones builds the request URL from the stored last-notice
 * date, fetches the text through Utilidad.obtenerDatos, parses it with
 * getNotificacionesFromJSONString, moves the stored date forward to the newest one seen, and
 * passes each notice to showNotificacion. The stored date, kept in Configuracion, is the only
 * state shared between runs. The fetch blocks, so callers run it off the main thread, as the
 * worker's doWork does.
 */
package com.zalritia.mayoristaomega;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notificacion {

    //Objeto Notificacion
    private int notificacionId;
    private String notificacionTitulo;
    private String notificacionTexto;
    private String notificacionUrl;
    /**
     * Sound, vibration and light are flags: showNotificacion turns each on only when its value is
     * exactly 1, and any other value leaves it off.
     */
    private int notificacionSonido;
    private int notificacionVibracion;
    private int notificacionLuz;
    /**
     * The start date is text in the pattern yyyy-MM-dd HH:mm:ss, which
     * verificarNuevasNotificaciones parses to compare notices.
     */
    private String notificacionFechaInicio;

    /**
     * The same id is used to create the channel on Android 8 and later and to build every
     * notification, so the two uses must match.
     */
    private static final String CHANNEL_ID = "NOTIFICACION";
    /**
     * Extra keys read by MainActivity when the notification is tapped.
     */
    public static final String INTENT_DATA_NOTIFICACION_ID     = "NOTIFICACION_ID";
    public static final String INTENT_DATA_NOTIFICACION_URL    = "NOTIFICACION_URL";

    public Notificacion(int notificacionId, String notificacionTitulo, String notificacionTexto, String notificacionUrl,
                        int notificacionSonido, int notificacionVibracion, int notificacionLuz, String notificacionFechaInicio) {
        setNotificacionId(notificacionId);
        setNotificacionTitulo(notificacionTitulo);
        setNotificacionTexto(notificacionTexto);
        setNotificacionUrl(notificacionUrl);
        setNotificacionSonido(notificacionSonido);
        setNotificacionVibracion(notificacionVibracion);
        setNotificacionLuz(notificacionLuz);
        setNotificacionFechaInicio(notificacionFechaInicio);
    }

    public int getNotificacionId() {
        return notificacionId;
    }

    public void setNotificacionId(int notificacionId) {
        this.notificacionId = notificacionId;
    }

    public String getNotificacionTitulo() {
        return notificacionTitulo;
    }

    public void setNotificacionTitulo(String notificacionTitulo) {
        this.notificacionTitulo = notificacionTitulo;
    }

    public String getNotificacionTexto() {
        return notificacionTexto;
    }

    public void setNotificacionTexto(String notificacionTexto) {
        this.notificacionTexto = notificacionTexto;
    }

    public String getNotificacionUrl() {
        return notificacionUrl;
    }

    public void setNotificacionUrl(String notificacionUrl) {
        this.notificacionUrl = notificacionUrl;
    }

    public int getNotificacionSonido() {
        return notificacionSonido;
    }

    public void setNotificacionSonido(int notificacionSonido) {
        this.notificacionSonido = notificacionSonido;
    }

    public int getNotificacionVibracion() {
        return notificacionVibracion;
    }

    public void setNotificacionVibracion(int notificacionVibracion) {
        this.notificacionVibracion = notificacionVibracion;
    }

    public int getNotificacionLuz() {
        return notificacionLuz;
    }

    public void setNotificacionLuz(int notificacionLuz) {
        this.notificacionLuz = notificacionLuz;
    }

    public String getNotificacionFechaInicio() {
        return notificacionFechaInicio;
    }

    public void setNotificacionFechaInicio(String notificacionFechaInicio) {
        this.notificacionFechaInicio = notificacionFechaInicio;
    }

    /**
     * Expects a top-level JSON array whose elements are objects carrying all eight keys read
     * below; returns an empty list, never null, for null or empty input.
     */
    public static List<Notificacion> getNotificacionesFromJSONString(String datosJSON){
        List<Notificacion> notificaciones = new ArrayList<>();

        // Verificar que si la cadena del JSON es nula o vacia, salir sin hacer nada
        if (TextUtils.isEmpty(datosJSON)) {
            return notificaciones;
        }

        try { //Extrae notificaciones del JSON
            Notificacion notificacionJSON;
            int notificacionIdJSON;
            String notificacionTituloJSON;
            String notificacionTextoJSON;
            String notificacionUrlJSON;
            int notificacionSonidoJSON;
            int notificacionVibracionJSON;
            int notificacionLuzJSON;
            String notificacionFechaInicioJSON;

            // A body that is not an array, such as a JSON object or plain text, throws here and
            // yields an empty list.
            JSONArray jsonRoot = new JSONArray(datosJSON);

            for (int i= 0; i < jsonRoot.length(); i++){
                JSONObject notificacion = jsonRoot.getJSONObject(i);
                // getInt and getString throw when a key is missing or cannot be converted, which
                // stops the loop; notices already added stay in the list, so a bad third element
                // returns the first two.
                notificacionIdJSON			    = notificacion.getInt("notificacion_id");
                notificacionTituloJSON			= notificacion.getString("notificacion_titulo");
                notificacionTextoJSON			= notificacion.getString("notificacion_texto");
                notificacionUrlJSON 			= notificacion.getString("notificacion_url");
                notificacionSonidoJSON			= notificacion.getInt("notificacion_sonido");
                notificacionVibracionJSON		= notificacion.getInt("notificacion_vibracion");
                notificacionLuzJSON	            = notificacion.getInt("notificacion_luz");
                notificacionFechaInicioJSON     = notificacion.getString("notificacion_fechainicio");
                notificacionJSON = new Notificacion(notificacionIdJSON,notificacionTituloJSON,notificacionTextoJSON,
                                                    notificacionUrlJSON,notificacionSonidoJSON,notificacionVibracionJSON,
                                                    notificacionLuzJSON,notificacionFechaInicioJSON);
            notificaciones.add(notificacionJSON);
            }
        } catch (JSONException e) {
            Log.e("AppNotif Error", "Problemas en Notificacion.getNotificacionesFromJSONString: ", e);
        }
        return notificaciones;
    }


    /**
     * A date of 10 or more characters counts as a real stored date; shorter values, such as an
     * empty setting, mean no notice has been recorded yet.
     */
    public static void verificarNuevasNotificaciones(Context context) {
        Log.d("AppNotif Debug","verificarNuevasNotificaciones() - verifico si hay novedades JSON");
        String jsonQueryNotificaciones;
        String fechaUltimaNotificacion = Configuracion.getInstancia(context).getUltimaFechaNotificacion();

        if (fechaUltimaNotificacion.length() > 9) {
            //Existe la última fecha de aviso de notificación, cambio el espacio por %20 y concateno a la URL
            jsonQueryNotificaciones = Configuracion.URL_REQUEST_NOTIFICACIONES + "&fecha=" + fechaUltimaNotificacion.replace(" ","%20");
        } else {
            //No existe, armo la URL sin la última fecha específica
            jsonQueryNotificaciones = Configuracion.URL_REQUEST_NOTIFICACIONES;
        }

        Log.d("AppNotif Debug","Llamo a Utilidad.obtenerDatos");
        // This is a blocking call; a failed request gives an empty or null string, which the
        // parser turns into an empty list, so nothing is shown.
        String datosNotificacionesJSON = Utilidad.obtenerDatos(jsonQueryNotificaciones);

        for (Notificacion notificacion : Notificacion.getNotificacionesFromJSONString(datosNotificacionesJSON)) {
            // The pattern must match the stored date exactly; a date in another form throws
            // ParseException and leaves the stored date unchanged.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date ultimaFecha;
            Date nuevaFecha;
            // La primera vez, toma la fecha de la primera notificación del JSON
            // como última fecha de notificación
            if (fechaUltimaNotificacion.length() <= 9)
            {
                // On the first run, the first notice seeds the stored date so the comparison below
                // has something to parse; for that notice both dates are equal, so no further
                // update follows.
                fechaUltimaNotificacion = notificacion.getNotificacionFechaInicio();
                Configuracion.getInstancia(context).setUltimaFechaNotificacion(fechaUltimaNotificacion);
            }
            try {
                ultimaFecha = formatter.parse(fechaUltimaNotificacion);
                nuevaFecha = formatter.parse(notificacion.getNotificacionFechaInicio());
                // Only a strictly later date moves the stored date forward, so after the loop it
                // holds the latest parsable date in the response in any order; notices dated 2, 1
                // and 3 leave 3 stored.
                if (nuevaFecha.after(ultimaFecha))
                {
                    fechaUltimaNotificacion = notificacion.getNotificacionFechaInicio();
                    Configuracion.getInstancia(context).setUltimaFechaNotificacion(fechaUltimaNotificacion);
                }
            } catch (ParseException e)
            {
                Log.e("AppNotif Error", "Problema al parsear las fechas ultimaFechaNotificacion y/o getNotificacionFechaInicio" + e.getMessage());
            }
            // Every returned notice is shown, whether or not its date moved the stored date
            // forward and even when its date failed to parse.
            showNotificacion(context,notificacion);
        }
    }

    private static void showNotificacion(Context context, Notificacion notificacion) {
        Log.d("AppNotif Debug","showNotificacion");
        NotificationCompat.Builder builder;
        // Tapping opens MainActivity with the notice id, plus the URL only when one is present,
        // under the keys declared above.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(INTENT_DATA_NOTIFICACION_ID, notificacion.getNotificacionId());

        // A URL of 10 characters or fewer is treated as absent: a 10-character value is dropped,
        // and an 11-character one is passed on.
        if (notificacion.getNotificacionUrl().length() > 10) {
            //Si viene con URL, se le pasa al Intent, sino NO!
            intent.putExtra(INTENT_DATA_NOTIFICACION_URL, notificacion.getNotificacionUrl());
            Log.d("AppNotif Debug","Largo de la URL " + notificacion.getNotificacionUrl().length());
        }

        // Using the notice id as the request code gives each notice its own PendingIntent; a later
        // notice with the same id replaces the earlier extras through FLAG_UPDATE_CURRENT.
        PendingIntent PIntent = PendingIntent.getActivity(context,
                                                          notificacion.getNotificacionId(),
                                                          intent,
                                                          PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notificaciones de Distribuidora Central";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This runs for every notification; creating a channel again with an existing id does
            // not add a second channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(notificacion.getNotificacionTitulo());
        builder.setContentText(notificacion.getNotificacionTexto());
        builder.setColor(Color.BLUE);
        // Priority, lights, vibration and sound set on the builder apply below Android 8; from
        // Android 8 on, the channel's default settings govern them instead.
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (notificacion.getNotificacionLuz() == 1) {
            // The LED stays on for 1000 ms and off for 1000 ms, repeating.
            builder.setLights(Color.WHITE, 1000, 1000);
        }
        if (notificacion.getNotificacionVibracion() == 1) {
            // The first value is the delay before vibrating, then on and off times alternate: wait
            // 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
            long[] pattern = { 1000,1000,1000,1000,1000 };
            builder.setVibrate(pattern);
        }
        if (notificacion.getNotificacionSonido() == 1){
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        builder.setContentIntent(PIntent);
        // Posting with the notice id replaces any notification already shown with the same id
        // instead of adding another.
        manager.notify(notificacion.getNotificacionId(), builder.build());
    }
}
