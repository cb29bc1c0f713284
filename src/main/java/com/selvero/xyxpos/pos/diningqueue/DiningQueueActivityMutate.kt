/*
 * Runs a queue or desk command and reacts to how it ends. Any failure other than cancellation is
 * logged and shown as an error notice picked by exception type. Busy is cleared in finally, and
 * afterwards a refresh is triggered.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.corebase.R as CoreBaseR

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/** 执行会影响排队或桌态的命令，并在结束后广播刷新（取消时除外）。 */
private suspend fun DiningQueueActivity.mutate(
    token: ShopDataScopeToken,
    action: suspend (ShopDataScopeToken) -> Unit,
) {
    try {
        action(token)
    } catch (error: CancellationException) {
        // Rethrown so that cancellation shows no error and skips the refresh below. The finally
        // block still clears busy.
        throw error
    } catch (error: Exception) {
        CoreLogger.e("DiningQueue", "排队操作失败 token=$token prompt=$prompt input=$input", error)
        if (isCurrent(token)) {
            CoreProminentNoticeManager.showError(
                getString(
                    when (error) {
                        is DeskOpeningRejectedException -> R.string.queue_desk_changed
                        is SocketTimeoutException -> CoreBaseR.string.core_base_request_timeout
                        else -> R.string.queue_operation_failed
                    },
                ),
            )
        }
    } finally {
        if (isCurrent(token)) page = page.copy(busy = false)
    }
    // This is reached after both success and a handled failure, so a refresh follows either way.
    // Zeroing remoteReadAt and signalling localChanges happen only for a current token.
    if (isCurrent(token)) {
        remoteReadAt = 0L
        localChanges.trySend(Unit)
    }
}
