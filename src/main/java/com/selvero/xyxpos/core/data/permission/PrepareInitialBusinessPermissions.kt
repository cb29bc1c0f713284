/*
 * Prepares first-time role permissions on the master. It checks cancellation, the origin and
 * master status, then restores the cache. It then captures the access token and refresh generation
 * and verifies the roles under a gate keyed by both.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun prepareInitialBusinessPermissions(
	validateOrigin: () -> Unit, token: ShopDataScopeToken
) {
	currentCoroutineContext().ensureActive()
	validateOrigin()
	RolePermissionCommands.requireMaster(token = token)
	PosRolePermissionRepository.initializeFromDatabase()
	// error throws IllegalStateException when no device access token is stored.
	val accessToken =
		CoreAccessTokenStore.accessTokenState.value ?: error("首次角色权限准备缺少设备凭据 token=$token")
	// This is captured before waiting on the gate, so verification fails if a newer refresh starts
	// meanwhile.
	val generation = PosRolePermissionRepository.refreshGeneration.value
	// Serialized per token, access token and generation.
	PosRolePermissionRepository.networkGate.runExclusive(
		key = Triple(first = token, second = accessToken, third = generation)
	) {
		verifyInitialBusinessPermissions(
			validateOrigin = validateOrigin,
			token = token,
			accessToken = accessToken,
			generation = generation
		)
	}
}
