/*
 * Forwards a finished shift snapshot to PosShiftSession, which publishes its backend open identity
 * for the token's shop.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot

internal suspend fun publishFinishedIdentity(
    finished: PosShiftSessionSnapshot,
    token: ShopDataScopeToken,
) {
    PosShiftSession.publishBackendOpenIdentity(finished, token)
}
