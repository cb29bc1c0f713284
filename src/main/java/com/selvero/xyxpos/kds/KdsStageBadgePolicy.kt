/*
 * Decides whether an item in one stage counts toward a stage tab's badge, where the completed tab
 * depends on this station's responsibilities.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.kds.bean.KdsStageTabType

object KdsStageBadgePolicy {

    fun includes(
        itemStage: KdsStageTabType,
        targetStage: KdsStageTabType,
        workResponsibilities: Set<KdsWorkResponsibility>
    ): Boolean {
        // For COMPLETED, an item counts once it has moved past a step this station handles, e.g.
        // an item at WAIT_PASS counts when COOKING is among the responsibilities.
        return if (targetStage == KdsStageTabType.COMPLETED) {
            when (itemStage) {
                KdsStageTabType.WAIT_GARNISH -> false
                KdsStageTabType.WAIT_COOKING -> KdsWorkResponsibility.GARNISH in workResponsibilities
                KdsStageTabType.WAIT_PASS -> KdsWorkResponsibility.COOKING in workResponsibilities
                KdsStageTabType.COMPLETED -> KdsWorkResponsibility.PASS in workResponsibilities
            }
        } else {
            itemStage == targetStage
        }
    }
}
