/*
 * Reads role permissions from the master for a shop token and publishes them. It throws if the
 * shop scope changed, and stops early when a newer refresh generation has superseded this one.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Returns false without reading when a newer refresh generation has started. */
internal suspend fun refreshFromMasterIfCurrent(
	validateOrigin: () -> Unit,
	token: ShopDataScopeToken,
	generation: Long,
	refreshBackend: Boolean,
	requireFresh: Boolean
): Boolean {
	validateOrigin()
	ShopDataScope.requireUnchanged(expectedToken = token)
	if (PosRolePermissionRepository.refreshGeneration.value != generation) return false
	PosRolePermissionRepository.initializeFromDatabase()
	// The origin is checked again after the cache restore, so a change during the restore stops
	// the read.
	validateOrigin()
	val permissions = RolePermissionCommands.read(
		token = token, refresh = refreshBackend, requireFresh = requireFresh
	)
	return PosRolePermissionRepository.publishRemoteConfirmed(
		token = token,
		generation = generation,
		confirmed = permissions,
		validateOrigin = validateOrigin
	)
}
