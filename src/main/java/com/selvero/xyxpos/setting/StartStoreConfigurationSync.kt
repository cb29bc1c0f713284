/*
 * Runs store configuration sync rounds for the settings activity, passing each progress report
 * through dispatchStoreConfigurationSyncUpdate into its sync state. Retries the activity queued
 * during a round become the next round's items, and the loop ends once a round finishes with none
 * queued. A cancellation that is not this job's own clears the queue and ends the loop.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun startStoreConfigurationSync(
    activity: SettingActivity,
    initialItems: Set<RealDataSyncTask>,
) {
    var currentItems = initialItems
    while (true) {
        try {
            OrderSyncBridge.syncStoreConfiguration(currentItems) { progress ->
                dispatchStoreConfigurationSyncUpdate(activity, progress)
            }
        } catch (error: CancellationException) {
            // Rethrows if this job itself was cancelled; otherwise the sync source changed.
            currentCoroutineContext().ensureActive()
            CoreLogger.e("SettingActivity", "门店配置同步原来源已变化", error)
            activity.storeConfigurationSyncRetries.clear()
            activity.storeConfigurationSyncState =
                activity.storeConfigurationSyncState.finishUnreported()
            return
        } catch (error: Exception) {
            CoreLogger.e("SettingActivity", "门店配置同步请求失败", error)
        } finally {
            // Runs on every exit from the try, including after the cancellation branch returns,
            // handing this round's items and the queued retries to finishUnreported.
            activity.storeConfigurationSyncState =
                activity.storeConfigurationSyncState.finishUnreported(
                    currentItems,
                    activity.storeConfigurationSyncRetries,
                )
        }
        currentCoroutineContext().ensureActive()
        // Retries queued while a round was running are synced in another round.
        if (activity.storeConfigurationSyncRetries.isEmpty()) {
            return
        }
        currentItems = activity.storeConfigurationSyncRetries.toSet()
        activity.storeConfigurationSyncRetries.clear()
    }
}
