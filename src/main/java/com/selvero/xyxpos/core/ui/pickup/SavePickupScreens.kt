/*
 * Runs a save of changed pickup screen configs supplied by the caller, and calls onSaved only once
 * that save succeeds. On failure it logs the error and shows a notice, and in every outcome it
 * clears the busy flag.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.util.concurrent.CancellationException

internal suspend fun savePickupScreens(
    save: suspend (List<PickupScreenConfig>) -> Unit,
    changes: List<PickupScreenConfig>,
    onSaved: () -> Unit,
    diningQueue: Boolean,
    context: Context,
    busy: MutableState<Boolean>,
) {
    try {
        save(changes)
        // This call is skipped if save throws, and anything onSaved itself throws is reported like
        // a failed save.
        onSaved()
    } catch (cause: CancellationException) {
        // Cancellation is rethrown before the general Exception catch, so the coroutine still
        // cancels rather than being shown as a failed save.
        throw cause
    } catch (cause: Exception) {
        CoreLogger.e("PickupScreens", "取餐屏配置提交失败 screens=$changes", cause)
        // Picks the dining-queue screen error text when diningQueue is set, and otherwise the
        // generic pickup failure text.
        val messageId = if (diningQueue) R.string.dining_queue_screen_error else R.string.pickup_failed
        CoreProminentNoticeManager.showError(context.getString(messageId))
    } finally {
        // Runs after success, failure and cancellation, so the caller's busy state is never left
        // true.
        busy.value = false
    }
}
