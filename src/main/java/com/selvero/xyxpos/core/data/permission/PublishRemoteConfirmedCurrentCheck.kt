/*
 * Wraps the repository's currency check as a predicate, binding the origin validator, generation
 * and shop token given at construction.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PublishRemoteConfirmedCurrentCheck(
	private val validateOrigin: () -> Unit,
	private val generation: Long,
	private val token: ShopDataScopeToken
) : () -> Boolean {
	override fun invoke(): Boolean = PosRolePermissionRepository.isCurrent(
		validateOrigin,
		generation,
		token
	)
}
