/*
 * Saves a staff login session, then starts its claim dispatch in the background.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import kotlinx.coroutines.launch

internal suspend fun persistStaffLoginAndLaunchClaim(
    session: PosStaffLoginSession,
    supersededSessionIds: Set<String>
) {
    PosStaffSession.persistPublishedLoginSessionWithRegistry(session)
    // Launched only after persisting returns; this function does not wait for the claim.
    OrderSyncTaskService.scope.launch {
        OrderSyncTaskService.dispatchStaffLoginClaim(session, supersededSessionIds)
    }
}
