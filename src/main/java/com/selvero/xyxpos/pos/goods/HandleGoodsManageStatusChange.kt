/*
 * Submits a goods status toggle on the IO dispatcher, then refreshes the page and reports the
 * outcome. Cancellation is rethrown, so neither the refresh nor any toast runs after cancellation.
 * For any other failure, the refresh always runs before a toast is shown. A thrown failure is also
 * logged with the item count and the error message.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStatusChangeUiState
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun handleGoodsManageStatusChange(
    refreshPageState: () -> Unit,
    request: GoodsManageStatusChangeUiState,
    context: Context,
) {
    // Cancellation is rethrown; any other failure is kept in the result.
    val result = try {
        Result.success(
            withContext(Dispatchers.IO) {
                submitGoodsManageStatusRequest(request)
            }
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    refreshPageState()
    // A submit that returns false shows the same generic toast as an error without
    // request-specific text.
    if (result.isSuccess && !result.getOrThrow()) {
        Toaster.show(context.getString(R.string.pos_status_update_failed_local_status_unchanged))
    }
    result.onFailure { error ->
        CoreLogger.w(
            tag = "GoodsStatus",
            message = buildString {
                append("商品状态提交失败")
                append(" items=")
                append(request.itemIds.size)
                append(" error=")
                append(error.message.orEmpty())
            },
        )
        // Uses the error's request failure text when there is one, and the generic status-update
        // text otherwise.
        Toaster.show(
            error.requestFailureTextOrNull()?.resolve(context)
                ?: context.getString(R.string.pos_status_update_failed_local_status_unchanged),
        )
    }
}
