/*
 * Signals a settlement refresh only when data changed and the route affects settlement
 * configuration.
 */
package com.selvero.xyxpos.core.data.realdata

object RealDataPushSettlementRefreshPolicy {

    fun shouldNotify(
        route: RealDataPushApiRoute,
        changed: Boolean
    ): Boolean {
        return changed && route.affectsSettlementConfig
    }
}
