/*
 * Stops RealDataMqttRefreshService inside ShopDataScope.withActiveBindingGeneration, using the
 * generation read from exitGeneration at call time.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import kotlin.jvm.internal.Ref

internal fun stopRealDataRefreshInGeneration(
    application: PosApplication,
    exitGeneration: Ref.LongRef,
) {
    ShopDataScope.withActiveBindingGeneration(exitGeneration.element) {
        RealDataMqttRefreshService.stop(application)
    }
}
