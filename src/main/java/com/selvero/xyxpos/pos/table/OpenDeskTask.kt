/*
 * Builds the open-table dialog state from a table and publishes it. On failure it tears down the
 * customer display member flow and shows a toast. It reads and clears the token that
 * OpenDeskAction wrote, so the two classes share that state.
 */
package com.selvero.xyxpos.pos.table

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.hjq.toast.Toaster

import java.util.concurrent.CancellationException

internal class OpenDeskTask(
    private val table: DeskInfoEntity,
    private val context: Context,
    private val openDeskCustomerDisplayToken: MutableState<Long?>,
    private val openDeskDialogState: MutableState<OpenDeskDialogUiState?>
) {
    suspend fun run() {
        // Cancellation is rethrown; any other failure becomes a failed result.
        val result = try {
            Result.success(table.toOpenDeskDialogUiState())
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) {
                throw throwable
            }
            Result.failure(throwable)
        }
        result.onSuccess { nextState ->
            openDeskDialogState.value = nextState
        }.onFailure { throwable ->
            val token = openDeskCustomerDisplayToken.value
            // A null token means no member flow was reserved, so there is nothing on the customer
            // display to clear.
            if (token != null) {
                CustomerDisplayManager.clearMemberFlowIfVisible(token)
            }
            // The token is reset whether or not a flow was visible, so a later open starts without
            // a stale token.
            openDeskCustomerDisplayToken.value = null
            // Prefers the request failure's own text; any other error falls back to the generic
            // failed-to-open-table string.
            val error = throwable.requestFailureTextOrNull()?.resolve(context)
                ?: context.getString(R.string.pos_failed_to_open_table)
            Toaster.show(error)
        }
    }
}
