/*
 * Holds one preview composable that draws KdsOrderQuantityDialog inside a padded Box with a fixed
 * background color. The preview gets a hand-built KdsOrderQuantityDialogUiState and empty
 * callbacks. Nothing in it holds state, so every render shows the same static dialog.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsOrderQuantityDialogUiState
import com.selvero.xyxpos.kds.bean.KdsStageTabType

/**
 * The preview lambda is stored as a val on an object, so it is built once when the object
 * initializes and the same instance is reused. In the sample, quantityText "x3" agrees with
 * currentQuantity and maxQuantity of 3. Source stage WAIT_COOKING is paired with the kds_cook
 * label.
 */
internal object `ComposableSingletonsKdsOrderQuantityDialogKt` {
    // Preview of the order quantity dialog on a dimmed backdrop
    internal val orderQuantityDialogPreview: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .background(Color(1714237496))
                .padding(24.sdp()),
            contentAlignment = Alignment.TopStart
        ) {
            // Sample order with 2 of 3 units chosen. ADVANCE and ROLLBACK are both allowed, and the
            // handlers are no-ops, so taps change nothing.
            KdsOrderQuantityDialog(
                state = KdsOrderQuantityDialogUiState(
                    itemId = 1001,
                    orderId = 1,
                    itemName = "\u9178\u83dc\u9c7c",
                    orderCode = "A005",
                    quantityText = "x3",
                    currentQuantity = 3,
                    selectedQuantity = 2,
                    maxQuantity = 3,
                    sourceStage = KdsStageTabType.WAIT_COOKING,
                    availableActions = setOf(KdsCardActionType.ADVANCE, KdsCardActionType.ROLLBACK),
                    stageActionText = CoreText.resource(R.string.kds_cook),
                    noteLines = listOf("\u5927\u4efd", "\u5fae\u8fa3"),
                ),
                onDismiss = {},
                onQuantityChange = {},
                onConfirm = {},
            )
        }
    }
}
