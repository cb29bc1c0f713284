/*
 * Sends a rush request for an order and shows the result as a success or error notice.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R

suspend fun reportRushResult(
    orderId: Long,
    context: Context
) {
    // The error notice embeds the request failure text when the exception carries any, otherwise
    // the generic rush-failed string, inside the rush-failed-reason template.
    executeOrderRush(
        orderId,
        context.getString(R.string.pos_status_update_failed_local_status_unchanged)
    ).fold(
        onSuccess = {
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_rushed))
        },
        onFailure = {
            val requestFailureText = it.requestFailureTextOrNull()
            val reason = requestFailureText?.resolve(context)
                ?: context.getString(R.string.pos_rush_failed)
            CoreProminentNoticeManager.showError(context.getString(R.string.pos_rush_failed_reason, reason))
        }
    )
}
