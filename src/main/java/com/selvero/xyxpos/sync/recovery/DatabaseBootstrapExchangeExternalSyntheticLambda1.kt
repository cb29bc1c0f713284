/*
 * Captures a coroutine context, a callback, the shop scope token, the sync manager, the device
 * profile and the snapshot origin, then passes all six unchanged to a static function on
 * DatabaseBootstrapExchange when invoked and returns its result.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceProfile

import kotlin.coroutines.CoroutineContext

internal class DatabaseBootstrapExchangeExternalSyntheticLambda1(
    val context: CoroutineContext,
    val function: () -> Unit,
    val token: ShopDataScopeToken,
    val manager: MasterSlaveSyncManager,
    val profile: SyncDeviceProfile,
    val origin: DatabaseBootstrapExchange.SnapshotOrigin,
) : () -> Any? {

    override fun invoke(): Any? {
        return DatabaseBootstrapExchange.`$r8$lambda$S1CnUR_ljtdtKQQYAPaV8b38L5k`(context, function, token, manager, profile, origin)
    }
}
