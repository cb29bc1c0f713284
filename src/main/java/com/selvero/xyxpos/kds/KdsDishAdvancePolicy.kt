/*
 * A dish may advance only when its card permits the stage action and the dish is unfinished, in
 * the card's stage, has an id and positive available quantity.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState

object KdsDishAdvancePolicy {

    fun canAdvance(item: KdsOrderItemUiState, card: KdsOrderCardUiState): Boolean {
        return card.canPerformStageAction &&
            !item.completed &&
            item.stage == card.stage &&
            item.itemId != null &&
            item.availableQuantity > 0
    }
}
