/*
 * Captures the sync role a business task started under and returns a check that cancels the task
 * once that role changes. The token overload reads the published role through the order sync task
 * service and delegates. The second overload snapshots the local profile and master profile, runs
 * the check once, then returns the same closure for later calls. Identities are compared field by
 * field by the private sameIdentity extension.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import java.util.concurrent.CancellationException

/**
 * 捕获业务执行时的原角色，返回的校验函数在请求过期、本机身份或主机身份变化时抛出 CancellationException。
 *
 * 捕获时会立即执行一次校验。
 */
internal fun captureBusinessExecutionOrigin(token: ShopDataScopeToken): () -> Unit {
    val request = OrderSyncTaskService.captureDeviceControlRequest(token)
    return captureBusinessExecutionOrigin(
        request = request,
        original = request.readPublishedRole(),
    )
}

internal fun captureBusinessExecutionOrigin(
    request: DeviceControlRequestContext,
    original: SyncRoleDecision?,
): () -> Unit {
    request.requireCurrent()
    checkNotNull(original) { "业务原角色尚未发布 token=${request.token}" }
    // Used only in the cancellation message.
    val originServiceInstance = request.runtimeInstanceId
    // 未选出主机时，仅在本机明确不是主机的情况下采用引导用的已知主机
    val originMasterProfile = original.selectedMasterPeer?.profile
        ?: request.manager.knownMasterForBootstrap()?.profile.takeIf { original.localProfile.isHost == false }
    // Each call re-reads the published role. The bootstrap master is a fallback only when a master
    // profile was captured, so a capture with no master keeps matching only while no master is
    // selected.
    val verifyOrigin: () -> Unit = {
        request.requireCurrent()
        val current = request.readPublishedRole()
        val currentMasterProfile = current?.selectedMasterPeer?.profile
            ?: request.manager.knownMasterForBootstrap()?.profile
                .takeUnless { originMasterProfile == null }
        val sameIdentity = original.localProfile.sameIdentity(current?.localProfile) &&
            originMasterProfile.sameIdentity(currentMasterProfile)
        if (!sameIdentity) {
            // Coroutine callers see a role change as a cancellation rather than a failure.
            throw CancellationException(
                "业务原角色已变化 token=${request.token} instance=$originServiceInstance " +
                    "original=$original current=$current",
            )
        }
    }
    // Running the check here throws if the role changed between reading and capturing it.
    verifyOrigin()
    return verifyOrigin
}

private fun SyncDeviceProfile?.sameIdentity(other: SyncDeviceProfile?): Boolean =
    when {
        // Two nulls match and one null does not. A null or blank key on the receiver skips the key
        // comparison, so only a key that was captured has to match.
        this == null || other == null -> this == other
        else -> shopId == other.shopId &&
            sn == other.sn &&
            deviceType == other.deviceType &&
            isHost == other.isHost &&
            masterSinceMillis == other.masterSinceMillis &&
            businessProtocolVersion == other.businessProtocolVersion &&
            (businessHmacKeyId.isNullOrBlank() || businessHmacKeyId == other.businessHmacKeyId)
    }
