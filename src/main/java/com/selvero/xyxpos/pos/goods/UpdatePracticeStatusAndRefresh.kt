/*
 * Enables a practice entry by id and keeps any failure other than cancellation in a Result. It
 * then hands that result, the refresh callback and the context to showPracticeEnableResult on the
 * main dispatcher.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun updatePracticeStatusAndRefresh(
    id: Long,
    refreshPageState: () -> Unit,
    context: Context,
) {
    // Cancellation is rethrown; any other failure is kept in the result.
    val updateResult = try {
        // Passes true, so this path only ever enables.
        Result.success(GoodsPracticeStatusUpdater.update(id, true))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    withContext(Dispatchers.Main) {
        showPracticeEnableResult(
            refreshPageState = refreshPageState,
            r = updateResult,
            id = id,
            context = context,
        )
    }
}
