/*
 * Passes a screen config to PickupLocalSettings.saveVoice, together with the activity and the shop
 * token captured at construction as the expected token.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

internal class SaveVoiceConfigAction(
    private val activity: PickupActivity,
    private val shopToken: ShopDataScopeToken,
) : suspend (PickupScreenConfig) -> Unit {
    override suspend operator fun invoke(config: PickupScreenConfig) {
        PickupLocalSettings.saveVoice(activity, config, expectedShopToken = shopToken)
    }
}
