/*
 * Holds a preview lambda that renders a single full-width row of the transaction table.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsMemberTransactionTableRow {
    /**
     * Takes the third record (index 2), so the preview state needs at least three records or
     * indexing throws.
     */
    @JvmField
    val tableRowPreview: @Composable () -> Unit = {
        MemberTransactionTableRow(
            record = getPreviewMemberTransactionUiState().records[2],
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
