/*
 * Exposes one suspend step forwarding to OrderSyncTaskService.ensureStaffSessionRegistryReady,
 * returning its result.
 */
package com.selvero.xyxpos.sync.order

internal suspend fun ensureStaffSessionRegistry() = OrderSyncTaskService.ensureStaffSessionRegistryReady()
