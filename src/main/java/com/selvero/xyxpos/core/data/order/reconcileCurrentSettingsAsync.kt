/*
 * Runs the settings reconcile and logs any failure instead of passing it to the caller, while
 * still letting coroutine cancellation propagate.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

suspend fun reconcileCurrentSettingsAsync(
    context: Context,
    token: ShopDataScopeToken,
    resetPendingTasks: Boolean
) {
    runCatching {
        reconcileCurrentSettings(
            context = context,
            token = token,
            resetPendingTasks = resetPendingTasks
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Cancellation was already rethrown above, so only real reconcile failures reach this log.
        CoreLogger.e("AutoTableClear", "清台设置应用失败 token=$token", error)
    }
}
