/*
 * Outcome of a single data sync task: waiting, succeeded or failed.
 */
package com.selvero.xyxpos.ordersystem.activation

enum class ActivationRealDataSyncTaskStatus {
    PENDING,
    SUCCESS,
    FAILED
}
