/*
 * Whole-order confirmation is needed only in the WAIT_GARNISH stage with no individual items
 * selected.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsStageTabType

object KdsWholeOrderConfirmationPolicy {
    fun requiresConfirmation(stage: KdsStageTabType, selectedItemCount: Int): Boolean {
        return stage == KdsStageTabType.WAIT_GARNISH && selectedItemCount == 0
    }
}
