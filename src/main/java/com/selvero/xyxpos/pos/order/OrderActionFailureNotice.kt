/*
 * Runs an order action and returns its outcome as a Result. orderActionWithNotice passes the
 * action to captureOrderActionFailure, which calls showOrderActionFailure on failure to log it and
 * show a prominent error. The message comes from a pending local mutation first, then a move-desk
 * failure's own text, then request failure text, and finally the caller's fallback resource.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.annotation.StringRes
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailure
import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull
import com.selvero.xyxpos.core.data.order.toUserText
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve

internal suspend fun <T> orderActionWithNotice(
    context: Context,
    actionContext: String,
    @StringRes failureMessage: Int,
    action: suspend () -> T
): Result<T> {
    return captureOrderActionFailure(action) { failure ->
        showOrderActionFailure(context, actionContext, failureMessage, failure)
    }
}

internal fun showOrderActionFailure(
    context: Context,
    actionContext: String,
    @StringRes failureMessage: Int,
    failure: Throwable
) {
    CoreLogger.e("OrderAction", actionContext, failure)
    val local = failure.pendingLocalMutationOrNull()
    val message = when {
        local != null -> context.getString(local.messageResId)
        failure is OrderMoveDeskFailure -> failure.toUserText().resolve(context)
        else -> failure.requestFailureTextOrNull()?.resolve(context) ?: context.getString(failureMessage)
    }
    CoreProminentNoticeManager.showError(message!!)
}
