/*
 * A background worker that runs the notice check through WorkManager every 15 minutes. Two
 * periodic jobs can be scheduled, each tagged and limited to one kind of network: unmetered or
 * metered. The start methods first ask WorkManager whether work with that tag is already enqueued
 * or running, so a second copy is not added, and detenerProceso cancels by tag.
 */
package com.zalritia.mayoristaomega;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WorkManagerNotificaciones extends Worker {
    public static final String TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA = "procesoConConexionNoMedida";
    public static final String TAG_WORK_MANAGER_CON_CONEXION_MEDIDA = "procesoConConexionMedida";

    public WorkManagerNotificaciones(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("AppNotif Debug", "WorkManagerNotificaciones.doWork");
        Notificacion.verificarNuevasNotificaciones(getApplicationContext());
        return Result.success();
    }

    //WorkManager_Start
    public static void iniciarProcesoConConexionNoMedida(Context context){
        // Without this check, every call would enqueue another periodic job with the same tag, and
        // each copy would post the same notices.
        if(!isWorkScheduled(context, TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA)){
            crearTrabajo(context, TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA);
            Log.d("AppNotif Debug", "Trabajo creado, se ejecuta cada 15 minutos: " + TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA);
        }else{
            Log.d("AppNotif Debug", "Trabajo ya iniciado: " + TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA);
        }
    }

    public static void iniciarProcesoConConexionMedida(Context context){
        if(!isWorkScheduled(context, TAG_WORK_MANAGER_CON_CONEXION_MEDIDA)){
            crearTrabajo(context, TAG_WORK_MANAGER_CON_CONEXION_MEDIDA);
            Log.d("AppNotif Debug", "Trabajo creado, se ejecuta cada 15 minutos: " + TAG_WORK_MANAGER_CON_CONEXION_MEDIDA);
        }else{
            Log.d("AppNotif Debug", "Trabajo ya iniciado: " + TAG_WORK_MANAGER_CON_CONEXION_MEDIDA);
        }
    }


    //WorkManager_Stop
    public static void detenerProceso(Context context){
        // Only the metered job is checked and cancelled here; a job scheduled with the unmetered
        // tag keeps running.
        if(isWorkScheduled(context, TAG_WORK_MANAGER_CON_CONEXION_MEDIDA)){
            eliminarTrabajo(context);
            Log.d("AppNotif Debug", "Trabajo con conexión medida eliminado!");
        }else{
            Log.d("AppNotif Debug", "No existe el trabajo: " + TAG_WORK_MANAGER_CON_CONEXION_MEDIDA);
        }
    }

    //WorkManager_Crear con Constraints (según el tipo de conexión del tag)
    private static void crearTrabajo(Context context, String tag){
        NetworkType networkType;
        // The tag decides the constraint: unmetered waits for a network not billed by usage, such
        // as typical Wi-Fi, and metered for one that is, such as mobile data. Any other tag is
        // logged and nothing is scheduled.
        switch (tag){
            case TAG_WORK_MANAGER_CON_CONEXION_NO_MEDIDA: networkType = NetworkType.UNMETERED; break;
            case TAG_WORK_MANAGER_CON_CONEXION_MEDIDA: networkType = NetworkType.METERED; break;
            default: Log.e("AppNotif Error","WorkManagerNotificaciones.crearTrabajo: se recibió un tag no válido: " + tag);
                return;
        }

        Constraints restricciones = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build();

        PeriodicWorkRequest trabajoCadaXTiempo = new PeriodicWorkRequest.Builder(
                WorkManagerNotificaciones.class, 15, TimeUnit.MINUTES)
                .addTag(tag)
                .setConstraints(restricciones)
                .build();

        // enqueue adds a new job on each call, with no unique name, so avoiding duplicates depends
        // entirely on isWorkScheduled.
        WorkManager.getInstance(context).enqueue(trabajoCadaXTiempo);
    }

    //WorkManager_Eliminar trabajo con cancelAllWorkByTag()
    private static void eliminarTrabajo(Context context){
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_WORK_MANAGER_CON_CONEXION_MEDIDA);
    }

    //Verifica si el trabajo ya se encuentra en ejecución o encolado
    public static boolean isWorkScheduled(Context context, String tag) {
        WorkManager instance = WorkManager.getInstance(context);
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosByTag(tag);
        boolean running = false;
        List<WorkInfo> workInfoList = Collections.emptyList();

        try {
            // get blocks the calling thread until WorkManager answers; on failure the list stays
            // empty and the method reports false.
            workInfoList = statuses.get();
        } catch (ExecutionException e) {
            Log.e("AppNotif Error","ExecutionException in isWorkScheduled: " + e);
        } catch (InterruptedException e) {
            Log.e("AppNotif Error","InterruptedException in isWorkScheduled: " + e);
        }

        for (WorkInfo workInfo : workInfoList) {
            WorkInfo.State state = workInfo.getState();
            // Any job in RUNNING or ENQUEUED counts; finished, failed, cancelled or blocked jobs
            // do not, so a tag whose work was cancelled can be started again.
            running = running | (state == WorkInfo.State.RUNNING) | (state == WorkInfo.State.ENQUEUED);
        }

        return running;
    }
}
