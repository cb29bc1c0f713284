/*
 * Decides whether an item's stage belongs on a stage page; the completed page takes every stage
 * except WAIT_GARNISH.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsStageTabType

object KdsStagePagePolicy {

    fun includes(
        itemStage: KdsStageTabType,
        targetStage: KdsStageTabType
    ): Boolean {
        return when (targetStage) {
            KdsStageTabType.COMPLETED -> itemStage != KdsStageTabType.WAIT_GARNISH
            else -> itemStage == targetStage
        }
    }
}
