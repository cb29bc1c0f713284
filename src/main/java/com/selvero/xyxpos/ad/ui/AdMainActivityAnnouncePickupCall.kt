/*
 * Speaks a pickup call only when a shop token is captured, a pickup screen is showing, the call
 * belongs to that shop and the screen purpose is PICKUP.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLocalSettings

internal fun AdMainActivity.announcePickupCall(call: PickupCall) {
    val token = ShopDataScope.captureTokenOrNull() ?: return
    val currentScreen = currentPickupScreen(token) ?: return
    if (call.shopId == token.shopId && screenPurpose(token) == CdsScreenPurpose.PICKUP) {
        PickupLocalSettings.speak(this, call, currentScreen) {
            // This guard repeats the checks against the captured token and screen, so speak can
            // test whether they still hold.
            ShopDataScope.captureTokenOrNull() == token &&
                currentPickupScreen(token) == currentScreen &&
                screenPurpose(token) == CdsScreenPurpose.PICKUP
        }
    }
}
