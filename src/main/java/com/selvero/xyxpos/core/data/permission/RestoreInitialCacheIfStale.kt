package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Restores the stored permissions for this token once; does nothing if the token
 * has already been restored.
 */
internal suspend fun restoreInitialCacheIfStale(token: ShopDataScopeToken) {
	ShopDataScope.requireUnchanged(token)
	val generation: Long
	synchronized(PosRolePermissionRepository.lock) {
		// This token has already been restored, so the load is skipped.
		if (PosRolePermissionRepository.restoredToken == token) return
		// Read under the same lock as restoredToken, so both values come from one state.
		generation = PosRolePermissionRepository.refreshGeneration.value
	}
	// The load runs outside synchronized because a suspend call cannot sit inside it.
	val restored = PosRolePermissionStore.loadConfirmed(token = token)
	PosRolePermissionRepository.publishInitialCache(
		token = token, generation = generation, confirmed = restored
	)
}
