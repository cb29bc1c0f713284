/*
 * Holds one role check's result: the resolved device role, the identity that matched it, and
 * whether the cloud listener is allowed.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.model.SyncDeviceType

internal data class BackendPushRoleAccess(
    val deviceType: SyncDeviceType?,
    val isHost: Boolean?,
    val identity: BackendPushIdentity?,
    val allowsCloudListener: Boolean
)
