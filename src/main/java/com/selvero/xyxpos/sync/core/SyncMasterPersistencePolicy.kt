/*
 * Picks which master record to persist for the current shop. A live profile wins if it is the host
 * for this shop in the current environment, with a non-blank sn and a positive master start time.
 * Otherwise the persisted state is kept only if it passes the same checks, without the host flag.
 * Null means neither is valid.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncMasterState

internal fun resolveMasterStateForPersistence(
    currentShopId: Long,
    persistedState: SyncMasterState?,
    liveMasterProfile: SyncDeviceProfile?
): SyncMasterState? {
    require(currentShopId > 0L) { "店铺编号无效" }

    val validLiveMasterState = liveMasterProfile
        ?.takeIf { profile ->
            profile.environment == CoreSyncEnvironment.current &&
                profile.shopId == currentShopId &&
                profile.isHost == true &&
                profile.sn.isNotBlank() &&
                profile.masterSinceMillis > 0L
        }
        ?.let { profile ->
            SyncMasterState(
                shopId = profile.shopId,
                sn = profile.sn,
                masterSinceMillis = profile.masterSinceMillis,
                environment = profile.environment
            )
        }
    if (validLiveMasterState != null) {
        return validLiveMasterState
    }

    return persistedState?.takeIf { state ->
        state.environment == CoreSyncEnvironment.current &&
            state.shopId == currentShopId &&
            state.sn.isNotBlank() &&
            state.masterSinceMillis > 0L
    }
}
