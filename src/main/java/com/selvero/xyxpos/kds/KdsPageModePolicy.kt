/*
 * Chooses the KDS page mode. The ORDER view always gives ORDER mode, whatever the merge setting.
 * Any other view gives MERGED_DISH when merging same dishes is enabled, otherwise DISH.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsPageMode
import com.selvero.xyxpos.kds.bean.KdsViewTabType

internal object KdsPageModePolicy {
    fun resolve(
        selectedView: KdsViewTabType,
        mergeSameDishEnabled: Boolean
    ): KdsPageMode {
        return when {
            selectedView == KdsViewTabType.ORDER -> KdsPageMode.ORDER
            mergeSameDishEnabled -> KdsPageMode.MERGED_DISH
            else -> KdsPageMode.DISH
        }
    }
}
