/*
 * Marks a table as pending clear; TableOrderRouteAction passes this action to the clear-desk
 * authorization's begin call.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity

internal class TableClearAction(
    private val table: DeskInfoEntity,
    private val pendingClearTable: MutableState<DeskInfoEntity?>
) : () -> Unit {
    override fun invoke() {
        pendingClearTable.value = table
    }
}
