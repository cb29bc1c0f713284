/*
 * Checks whether an item's stall falls within this station's scope, passing the binding mode and
 * bound stall ids straight to KdsItemScopePolicy.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.kds.KdsItemScopePolicy
import com.selvero.xyxpos.core.kds.KdsStallBindingMode

object KdsStationItemScopePolicy {

    fun includes(
        stallId: Long?,
        bindingMode: KdsStallBindingMode,
        boundStallIds: Set<Long>
    ): Boolean {
        return KdsItemScopePolicy.includes(
            stallId = stallId,
            mode = bindingMode,
            ids = boundStallIds
        )
    }
}
