/*
 * Fetches waitlist data from the main POS through DiningQueueRuntime's remote reader and publishes
 * the returned receipt shop info under the device purpose's token. It then shows a success or
 * failure notice.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.core.diningqueue.DiningQueueRuntime
import com.selvero.xyxpos.core.diningqueue.DiningQueueTerminalShopStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun SettingActivity.refreshWaitlistData(
    purpose: CoreDevicePurposeSnapshot,
) {
    try {
        // A missing reader raises an IllegalStateException, which the generic catch below handles
        // like any other failure.
        val remoteRead = DiningQueueRuntime.remoteRead
            ?: error("主 POS 排队读取未就绪")
        val view = remoteRead(purpose.token)
        // Stops here if the coroutine was cancelled during the remote call, before anything is
        // published.
        currentCoroutineContext().ensureActive()
        // The device purpose may have changed while the remote read was running.
        if (!purpose.isCurrent) return
        DiningQueueTerminalShopStore.publish(
            binding = purpose.token,
            shopInfo = view?.receiptShopInfo,
        )
        CoreProminentNoticeManager.showSuccess(getString(R.string.setting_waitlist_data_refreshed))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        CoreLogger.e(
            "SettingActivity",
            "从主 POS 刷新排队资料失败 token=${purpose.token}",
            error,
        )
        // Every failure is logged, but the error notice appears only while the purpose is still
        // current.
        if (purpose.isCurrent) {
            CoreProminentNoticeManager.showError(getString(R.string.setting_waitlist_data_refresh_failed))
        }
    }
}
