package com.pelrelio.sync;

/**
 * Callback para recibir notificaciones de sincronización de datos de filtros.
 */
public interface SyncCallback {

    /** Se ejecuta al recibir el resultado de una sincronización. */
    void onResult(String deviceId, boolean changedFlag);

    /** Se ejecuta cuando la sincronización fue cancelada. */
    void onCanceled();
}
