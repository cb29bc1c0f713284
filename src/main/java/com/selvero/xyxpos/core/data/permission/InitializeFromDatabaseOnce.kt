/*
 * Restores cached role permissions for the current shop token under a per-token gate, and does
 * nothing when no token is captured.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun initializeFromDatabaseOnce() {
	val token = ShopDataScope.captureTokenOrNull() ?: return
	PosRolePermissionRepository.restoreGate.runExclusive(key = token) {
		restoreInitialCacheIfStale(token = token)
	}
}
