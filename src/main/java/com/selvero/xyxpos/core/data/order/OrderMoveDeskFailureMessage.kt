/*
 * Maps each move-desk failure reason to a string resource wrapped in CoreText, so the text is
 * chosen by reason, not by parsing the message. The when covers every enum value, so a new reason
 * needs a new branch.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.text.CoreText

fun OrderMoveDeskFailure.toUserText(): CoreText = when (reason) {
    OrderMoveDeskFailureReason.SOURCE_CHANGED ->
        CoreText.resource(R.string.core_move_source_changed)
    OrderMoveDeskFailureReason.ORDER_CHANGED ->
        CoreText.resource(R.string.core_move_order_changed)
    OrderMoveDeskFailureReason.TARGET_OCCUPIED ->
        CoreText.resource(R.string.core_move_target_occupied)
    OrderMoveDeskFailureReason.DESK_MISSING ->
        CoreText.resource(R.string.core_move_desk_missing)
    OrderMoveDeskFailureReason.AREA_MISSING ->
        CoreText.resource(R.string.core_move_area_missing)
}
