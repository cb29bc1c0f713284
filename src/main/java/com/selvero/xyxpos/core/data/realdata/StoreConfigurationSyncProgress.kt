/*
 * Pairs a nullable sync task with its store-configuration sync status.
 */
package com.selvero.xyxpos.core.data.realdata

data class StoreConfigurationSyncProgress(
    val task: RealDataSyncTask?,
    val status: StoreConfigurationSyncStatus
)
