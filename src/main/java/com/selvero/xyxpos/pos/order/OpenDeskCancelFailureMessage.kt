/*
 * Builds the message for a failed open-desk cancel. A pending local mutation's message comes
 * first, then any request failure text, then a generic string chosen by quickOrder.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.pos.R

internal fun openDeskCancelFailureMessage(
    failure: Throwable?,
    quickOrder: Boolean
): CoreText {
    failure?.pendingLocalMutationOrNull()?.let {
        return CoreText.resource(it.messageResId)
    }
    return failure.requestFailureTextOrNull()
        ?: CoreText.resource(
            if (quickOrder) {
                R.string.pos_quick_order_cancel_failed
            } else {
                R.string.pos_failed_to_cancel_table_opening
            }
        )
}
