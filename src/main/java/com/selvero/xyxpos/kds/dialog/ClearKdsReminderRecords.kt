/*
 * Clears a shop's stored KDS reminder records and shows the outcome in the dialog state. The state
 * is first marked as clearing, with any old error removed, and then the store clear runs. If the
 * shop is no longer in the data scope when it returns, the state is left untouched.
 */
package com.selvero.xyxpos.kds.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.kds.KdsReminderStore
import com.selvero.xyxpos.kds.bean.KdsReminderDialogUiState
import java.util.concurrent.CancellationException

internal suspend fun clearKdsReminderRecords(
    context: Context,
    requestShopId: Long,
    state: MutableState<KdsReminderDialogUiState>,
    clearFailedMessage: String,
) {
    state.value = state.value.copy(clearing = true, errorMessageKey = null)
    // runCatching would also catch coroutine cancellation, so onFailure rethrows it and
    // cancellation still propagates.
    val result = runCatching {
        KdsReminderStore.clear(context, requestShopId)
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
    }
    // The result is dropped once the requested shop is no longer in scope.
    if (!ShopDataScope.contains(requestShopId)) return
    result.onSuccess {
        // On success the list is emptied here, so no reload is needed.
        state.value = state.value.copy(items = emptyList(), clearing = false, errorMessageKey = null)
    }.onFailure { throwable ->
        CoreLogger.e("KdsReminderDialog", "KDS提醒记录清除失败", throwable)
        // The message prefers text resolved from the request failure and falls back to
        // clearFailedMessage when there is none.
        state.value = state.value.copy(
            clearing = false,
            errorMessageKey = throwable.requestFailureTextOrNull()?.resolve(context) ?: clearFailedMessage,
        )
    }
}
