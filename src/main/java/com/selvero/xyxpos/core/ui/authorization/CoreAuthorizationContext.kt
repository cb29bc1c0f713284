/*
 * Bundles a shop data scope token with optional session and operator identifiers.
 */
package com.selvero.xyxpos.core.ui.authorization

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class CoreAuthorizationContext(
    val token: ShopDataScopeToken,
    val sessionId: String?,
    val operatorId: Long?,
)
