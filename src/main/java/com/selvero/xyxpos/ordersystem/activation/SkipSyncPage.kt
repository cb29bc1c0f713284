/*
 * Lets the activation screen stop waiting for the foreground data sync and finish the import, then
 * open home, starting a background retry sync first when one is requested.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun ActivationActivity.skipSyncPage(
    session: ActivationSyncPageSession,
    needsBackgroundRetry: Boolean
) {
    try {
        session.origin.validate()
        if (needsBackgroundRetry) {
            RealDataSyncService.startDelayed(this@skipSyncPage, 0L, trigger = "activation")
        }
        // Validated again after the retry is scheduled, so an outdated session does not go on to
        // finishing.
        session.origin.validate()
        CoreLogger.i("ActivationActivity", "跳过前台数据更新等待，沿已确认本店数据继续 token=${session.origin.request.token}")
        finishImportThenOpenHome(session.deviceType, session.origin)
    } catch (error: Exception) {
        // Rethrow cancellation instead of reporting it as a failure
        currentCoroutineContext().ensureActive()
        // Any other exception from these steps is logged and turned into the sync-failed state
        // rather than opening home.
        CoreLogger.e("ActivationActivity", "跳过数据更新收尾失败", error)
        showRealDataSyncFailedState(getString(R.string.activation_sync_failed_message))
    }
}
