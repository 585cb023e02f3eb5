package com.zalritia.mayoristaomega;

import android.content.Context;
import android.content.SharedPreferences;

public class Configuracion {

    private static Configuracion instancia;

    /**
     * Lazy singleton with no locking. The first Context passed decides which SharedPreferences the
     * instance reads for the rest of the process.
     */
    public static Configuracion getInstancia(Context context) {

        if (instancia == null) {
            instancia = new Configuracion(context);
        }
        return instancia;

    }


    /**
     * Url de la petición de notificaciones
     */
    public static final String URL_REQUEST_NOTIFICACIONES = "https://www.tienda-central.example/notificaciones-json?key=YOUR_NOTIFICATIONS_KEY";
    public static final String URL_PRINCIPAL = "https://www.tienda-central.example/";

    /**
     * Nombre de la aplicación
     */
    public static final String APP_NAME = "Tienda Central";
    /**
     * Tag de logs para el nivel Debug
     */
    public static final String TAG_LOG_DEBUG = "WebApp Debug";
    /**
     * Tag de logs para el nivel Error
     */
    public static final String TAG_LOG_ERROR = "WebApp Error";

    /**
     * Nombre del Shared Preference
     */
    private static final String SP_REFERENCE = "spreference";
    /**
     * SP que contiene la última fecha de notificación
     */
    private static final String SP_ULTIMA_FECHA_NOTIFICACION = "spultimafechanotificacion";

    private final SharedPreferences sp;

    private Configuracion(Context context) {
        this.sp = context.getSharedPreferences(SP_REFERENCE, Context.MODE_PRIVATE);
    }

    public String getUltimaFechaNotificacion() {

        // Returns an empty string when no date has been stored yet.
        return sp.getString(SP_ULTIMA_FECHA_NOTIFICACION, "");

    }

    public void setUltimaFechaNotificacion(String nuevaFecha) {

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_ULTIMA_FECHA_NOTIFICACION, nuevaFecha);
        // apply() updates the in-memory value at once and writes to disk asynchronously, so a
        // crash right after can lose the new date.
        editor.apply();
    }
}
