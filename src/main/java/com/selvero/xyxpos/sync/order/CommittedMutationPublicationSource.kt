/*
 * Binds a database and a device control request to a host role decision. The request and role are
 * used to build one validation closure, which the order publication source and the rebuilt
 * transport request both share. The identity triple lets sources built from equivalent roles
 * compare equal.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.CommittedOrderPublicationSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncRoleDecision

internal class CommittedMutationPublicationSource(
    val database: CoreRoomDatabase,
    val request: DeviceControlRequestContext,
    val originalRole: SyncRoleDecision,
) {
    val token: ShopDataScopeToken = request.token
    val validate: () -> Unit = captureBusinessExecutionOrigin(request, originalRole)
    val orderPublication = CommittedOrderPublicationSource(database, token, originalRole.localProfile.isHost == true, validate)
    val transportRequest = DeviceControlRequestContext(request.manager, token, validate)
    /**
     * The triple is equal only when the manager and every listed profile field match; a missing
     * master peer contributes null.
     */
    val identity: Any = Triple(request.manager, originalRole.localProfile.publicationDevice(), originalRole.selectedMasterPeer?.profile?.publicationDevice())

    init {
        require(originalRole.localProfile.isHost == true) {
            "订单附属发布来源不是主机 token=$token role=$originalRole"
        }
    }
}

/**
 * Copies the profile fields that identity comparison depends on.
 */
private fun SyncDeviceProfile.publicationDevice(): PublicationDeviceIdentity = PublicationDeviceIdentity(
    shopId,
    sn,
    deviceType,
    isHost,
    masterSinceMillis,
    businessProtocolVersion,
    businessHmacKeyId,
)
