package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Fails unless the access token and generation are still current and the snapshot for this
 * token has confirmed roles afterwards; refreshes the roles first when they are not confirmed.
 */
internal suspend fun verifyInitialBusinessPermissions(
	validateOrigin: () -> Unit,
	token: ShopDataScopeToken,
	accessToken: String,
	generation: Long
) {
	currentCoroutineContext().ensureActive()
	validateOrigin()
	RolePermissionCommands.requireMaster(token = token)
	// The caller captured both values before waiting on the gate; a change since then means the
	// preparation is stale.
	check(
		CoreAccessTokenStore.accessTokenState.value == accessToken &&
			PosRolePermissionRepository.refreshGeneration.value == generation
	) {
		"首次角色权限准备来源已变化 token=$token generation=$generation"
	}
	// The remote refresh runs only when the cached snapshot lacks confirmed roles.
	if (!PosRolePermissionRepository.peek().rolesConfirmed) {
		PosRolePermissionRepository.refreshRoles(
			accessToken = accessToken,
			token = token,
			generation = generation,
			reuseConfirmed = false,
			validateOrigin = validateOrigin
		)
	}
	// The refresh suspended, so cancellation and origin are checked again.
	currentCoroutineContext().ensureActive()
	validateOrigin()
	val snapshot = PosRolePermissionRepository.peek()
	// The token is matched too, since the snapshot may belong to another scope.
	check(
		snapshot.token == token && snapshot.rolesConfirmed
	) {
		"首次角色权限尚未完整取得 token=$token confirmedRoleIds=${snapshot.confirmedRoleIds} roles=${snapshot.roles.keys}"
	}
}
