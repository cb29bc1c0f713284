/*
 * Outcome of an ad file sync: four plain failure states, or Success with total and copied counts.
 */
package com.selvero.xyxpos.ad.data

sealed class AdFileSyncResult {
    object NoStorage : AdFileSyncResult()
    object StoragePermissionRequired : AdFileSyncResult()
    object NotActivated : AdFileSyncResult()
    object NoFiles : AdFileSyncResult()
    data class Success(val total: Int, val copied: Int) : AdFileSyncResult()
}
