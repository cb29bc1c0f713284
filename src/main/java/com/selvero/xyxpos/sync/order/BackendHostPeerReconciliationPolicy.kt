package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible

/** 只有业务数据安全兼容的双主才允许接入单主收敛。 */
internal fun shouldReconcileBackendHostForPeer(
    local: SyncDeviceProfile,
    peer: SyncDeviceProfile
): Boolean = local.isHost == true &&
    local.deviceType.canServeAsMaster() &&
    peer.sn != local.sn &&
    peer.businessReady &&
    peer.deviceType.canServeAsMaster() &&
    peer.isHost == true &&
    local.isBusinessDataSecurityCompatible(peer)
