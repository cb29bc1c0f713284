/*
 * Wraps refreshRolesIsCurrent in a function object that captures one refresh's origin check,
 * generation, access token and shop scope token.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class RefreshRolesIsCurrent(
    private val validateOrigin: () -> Unit,
    private val generation: Long,
    private val accessToken: String,
    private val token: ShopDataScopeToken
) : () -> Boolean {
    override fun invoke(): Boolean = refreshRolesIsCurrent(validateOrigin, generation, accessToken, token)
}
