/*
 * Requests an advertisement reload each time the shop time zone flow emits a value.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.util.CoreTimeManager

private suspend fun observeShopTimeZone(activity: AdMainActivity) {
    CoreTimeManager.shopTimeZoneIdState.collect { activity.requestAdvertisementLoad("shop_time_zone") }
}
