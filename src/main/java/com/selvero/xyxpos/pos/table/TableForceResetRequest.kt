/*
 * Captures a snapshot of a table to force-reset and starts the clear-desk authorization with an
 * action that publishes that target.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation

internal class TableForceResetRequest(
    private val table: DeskInfoEntity,
    private val tableRecord: DeskRecordEntity?,
    private val clearDeskAuthorization: CoreAuthorizedOperation,
    private val pendingForceReset: MutableState<TableForceResetTarget?>
) : () -> Unit {
    override fun invoke() {
        // The snapshot includes the current shop data scope token. A missing name becomes an empty
        // string, and a missing record gives a null record id.
        val target = TableForceResetTarget(
            table.id,
            table.name.orEmpty(),
            tableRecord?.id,
            ShopDataScope.captureToken()
        )
        clearDeskAuthorization.begin(TableForceResetAction(target, pendingForceReset))
    }
}
