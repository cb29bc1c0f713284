/*
 * Starts the open-table flow once open-desk authorization runs it. It reserves a customer display
 * token first, then loads the dialog state in a coroutine through OpenDeskTask, which either fills
 * the dialog state or releases the token.
 */
package com.selvero.xyxpos.pos.table

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState

import kotlinx.coroutines.CoroutineScope

internal class OpenDeskAction(
    private val coroutineScope: CoroutineScope,
    private val openDeskCustomerDisplayToken: MutableState<Long?>,
    private val table: DeskInfoEntity,
    private val context: Context,
    private val openDeskDialogState: MutableState<OpenDeskDialogUiState?>
) : () -> Unit {
    override fun invoke() {
        // The token is set before launching so that the task's failure path can find it and clear
        // the member flow it belongs to.
        openDeskCustomerDisplayToken.value = CustomerDisplayManager.createMemberContentToken()
        coroutineScope.launchIsolated {
            OpenDeskTask(table, context, openDeskCustomerDisplayToken, openDeskDialogState).run()
        }
    }
}
