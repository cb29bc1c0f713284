/*
 * Submits a queue ticket for printing and shows an error notice when it could not be queued. A
 * false result from printDiningQueueTicket and any non-cancellation exception lead to the same
 * notice. Exceptions are also logged with the token and the ticket.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.util.concurrent.CancellationException

/**
 * 排队小票提交只处理入队结果。
 */
internal suspend fun DiningQueueActivity.printQueueTicket(
        token: ShopDataScopeToken,
        ticket: DiningQueueTicket,
        config: DiningQueueConfig?,
        receiptShopInfo: DiningQueueReceiptShopInfo?
) {
    try {
        val queued = printDiningQueueTicket(token, ticket, config, receiptShopInfo)
        // The token check keeps a notice from appearing after the shop has changed.
        if (!queued && isCurrent(token)) {
            CoreProminentNoticeManager.showError(
                    getString(R.string.core_common_print_job_not_queued)
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported as a print failure.
        throw error
    } catch (error: Exception) {
        CoreLogger.e("DiningQueue", "排队小票提交失败 token=$token ticket=$ticket", error)
        if (isCurrent(token)) {
            CoreProminentNoticeManager.showError(
                    getString(R.string.core_common_print_job_not_queued)
            )
        }
    }
}
