/*
 * Module-internal snapshot of the access token, shop scope token, generation value, and master and
 * connected flags.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class PermissionRefreshContext(
    val accessToken: String?,
    val token: ShopDataScopeToken?,
    val generation: Long,
    val master: Boolean,
    val connected: Boolean
)
