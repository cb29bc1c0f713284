package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

/** Restores the cache first, then publishes the roles decoded from the given response. */
internal suspend fun applyManualStoreConfigurationAfterInit(
	validateOrigin: () -> Unit,
	response: JSONObject,
	token: ShopDataScopeToken,
	generation: Long
): Boolean {
	validateOrigin()
	PosRolePermissionRepository.initializeFromDatabase()
	// A manual import carries no refresh confirmation, so none is required; a response with no
	// roles decodes to an empty map.
	val previousPermissions = RolePermissionCommands.decodeConfirmed(
		result = response, token = token, requireFresh = false
	)
	// validateOrigin is passed on so the origin is checked again right before the commit.
	return PosRolePermissionRepository.publishRemoteConfirmed(
		token = token,
		generation = generation,
		confirmed = previousPermissions,
		validateOrigin = validateOrigin
	)
}
