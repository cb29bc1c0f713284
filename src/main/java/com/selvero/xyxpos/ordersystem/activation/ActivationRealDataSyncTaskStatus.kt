package com.selvero.xyxpos.ordersystem.activation

/**
 * Outcome of one real-data sync task.
 */
internal enum class ActivationRealDataSyncTaskStatus {
    PENDING,
    SUCCESS,
    FAILED
}
