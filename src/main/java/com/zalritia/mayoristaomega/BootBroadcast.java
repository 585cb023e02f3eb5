/*
 * Restarts the notification background work whenever this receiver is triggered, by calling the
 * unmetered-connection start routine with the receiving context.
 */
package com.zalritia.mayoristaomega;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(Configuracion.TAG_LOG_DEBUG,"BootBroadcast.onReceive: se ejecuto el Broadcast Receiver");

        WorkManagerNotificaciones.iniciarProcesoConConexionNoMedida(context);

    }
}
