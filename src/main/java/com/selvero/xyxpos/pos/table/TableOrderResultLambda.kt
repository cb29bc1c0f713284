/*
 * Produces the table order display for a requested selection, reusing a previous presentation when
 * one exists.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.State

import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings

internal class TableOrderResultLambda(
    private val previous: TableOrderPresentation?,
    private val areaSettings: TableDisplayAreaSettings,
    private val bindingGeneration: Long,
    private val shopId: Long?,
    private val requestedSelection: TableOrderSelection,
    private val deskQueryResult: State<DeskQueryResult>
) {
    suspend operator fun invoke(): TableOrderDisplay {
        // The desk query state is read only when there is no previous presentation; otherwise the
        // area settings, generation and shop id are unused.
        val baseline = previous ?: TableOrderPresentation(
            deskQueryResult.value,
            areaSettings,
            bindingGeneration,
            shopId
        )
        return baseline.select(requestedSelection)
    }
}
