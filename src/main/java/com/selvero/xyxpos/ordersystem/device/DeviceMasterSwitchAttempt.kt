package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * One switch attempt: under the switch mutex it verifies the members and their links, commits the
 * target as sync leader against the given database and queues the member confirmations.
 */
internal class DeviceMasterSwitchAttempt(
    private val validateOrigin: () -> Unit,
    private val targetSn: String,
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase
) : suspend (CoroutineScope) -> SyncLeaderFenceToken {
    override suspend fun invoke(scope: CoroutineScope): SyncLeaderFenceToken =
        DeviceMasterSwitchCoordinator.switchMutex.withLock {
            validateOrigin()
            val members = DeviceMasterSwitchCoordinator.activeMembers()
            DeviceMasterSwitchCoordinator.verifyPreparedMembers(token, members)
            DeviceMasterSwitchCoordinator.verifyLinks(members, requiredTarget = targetSn)
            // The link checks suspend, so the origin is checked again before the commit.
            validateOrigin()
            val controlRequest = DeviceControlRequestContext.capture(token)
            val committed = OrderSyncTaskService.commitMasterSwitch(
                targetSn,
                controlRequest,
                database,
            )
            DeviceMasterSwitchCoordinator.scheduleMemberConfirmation(members, committed, controlRequest)
            ShopDataScope.requireUnchanged(token)
            CoreLogger.i("DeviceMasterSwitch", "sync leader switch attempt committed sn=$targetSn")
            committed
        }
}
