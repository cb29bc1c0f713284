/*
 * Passes the activity as context to prepareFreshBinding on an active result and returns its shop
 * token.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun ActivationActivity.prepareFreshBindingForActivation(
    activation: ActivationCheckResult.Active,
): ShopDataScopeToken {
    return activation.prepareFreshBinding(
        context = this,
    )
}
