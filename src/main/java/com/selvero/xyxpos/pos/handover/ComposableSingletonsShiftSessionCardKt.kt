/*
 * Holds one ready-built composable lambda that draws ShiftSessionCard with fixed sample values, so
 * the card can be previewed without real shift data.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.bean.handover.ShiftSessionCardUiState

// Sample content for ShiftSessionCard.
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletonsShiftSessionCardKt` {
    /**
     * The lambda is built once, when the object is first initialised, and every read returns that
     * same instance; the unchecked cast narrows it to the (Composer, Int) -> Unit form that
     * callers invoke.
     */
    @Suppress("UNCHECKED_CAST")
    internal val shiftSessionCardPreview: (Composer, Int) -> Unit =
        composableLambdaInstance(-1828924093, false) @Composable {
            // The sample sets both actionFilled and canHandover to true, so this preview covers
            // the case where handover is allowed.
            ShiftSessionCard(
                card =
                    ShiftSessionCardUiState(
                        statusText = "未交班",
                        statusColor = Color(0xFFF54900),
                        amountText = "$200.00",
                        starterName = "王小明",
                        durationText = "4h 50min",
                        actionText = "交班",
                        actionFilled = true,
                        canHandover = true,
                    ),
            )
        } as (Composer, Int) -> Unit
}
