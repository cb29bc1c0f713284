/*
 * Triggers a reprint of the guest and/or kitchen ticket for an order and reports the result as a
 * prominent notice. Success shows a queued message.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve

suspend fun reportReprintResult(
    orderId: Long,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    context: Context
) {
    // On failure, any request failure text carried by the exception is shown; otherwise the
    // generic not-queued message is used.
    executeOrderReprint(orderId, printGuestTicket, printKitchenTicket).fold(
        onSuccess = {
            CoreProminentNoticeManager.showSuccess(context.getString(CoreR.string.core_common_reprint_queued))
        },
        onFailure = {
            val requestFailureText = it.requestFailureTextOrNull()
            val reason = requestFailureText?.resolve(context)
                ?: context.getString(CoreR.string.core_common_reprint_not_queued)
            CoreProminentNoticeManager.showError(reason)
        }
    )
}
