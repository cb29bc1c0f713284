/*
 * Holds one ready-built composable lambda that draws ShiftSummaryCard with three sample metrics,
 * so the summary layout can be previewed without live shift totals.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.pos.bean.handover.ShiftSummaryMetricUiState

// Sample content for ShiftSummaryCard.
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletonsShiftSummaryCardKt` {
    /**
     * Built once with the object, so every read returns the same lambda; the unchecked cast fixes
     * its type to (Composer, Int) -> Unit.
     */
    @Suppress("UNCHECKED_CAST")
    internal val shiftSummaryCardPreview: (Composer, Int) -> Unit =
        composableLambdaInstance(-1233063133, false) @Composable {
            // The sample has one fewer operator than metrics, and read in order with them its
            // amounts balance: $200.00 = $180.00 + $20.00.
            ShiftSummaryCard(
                metrics =
                    listOf(
                        ShiftSummaryMetricUiState(title = "班次收款总金额", amountText = "$200.00"),
                        ShiftSummaryMetricUiState(title = "收银员收款", amountText = "$180.00"),
                        ShiftSummaryMetricUiState(title = "非收银员收款", amountText = "$20.00"),
                    ),
                operators = listOf("=", "+"),
            )
        } as (Composer, Int) -> Unit
}
