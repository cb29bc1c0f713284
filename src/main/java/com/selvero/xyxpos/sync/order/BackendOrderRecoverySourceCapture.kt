/*
 * Captures a backend order recovery source bound to the host role this device has published. The
 * token overload captures a device-control request and reads its published role. The main overload
 * checks that role once, requires local mutation authority, records an identity, and returns a
 * source whose check re-reads the published role and cancels when anything identifying the host
 * has changed. The receiver overload only forwards to the main overload.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BackendOrderRecoveryIdentity
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.canServeAsMaster

import java.util.concurrent.CancellationException

/**
 * 后台恢复只沿用已发布的本机主机角色；恢复源每次校验时要求该角色未变化。
 */
internal fun captureBackendOrderRecoverySource(token: ShopDataScopeToken): BackendOrderRecoverySource {
    val request = OrderSyncTaskService.captureDeviceControlRequest(token)
    return captureBackendOrderRecoverySource(request, request.readPublishedRole())
}

internal fun captureBackendOrderRecoverySource(
    request: DeviceControlRequestContext,
    receivedRole: SyncRoleDecision?
): BackendOrderRecoverySource {
    request.requireCurrent()
    val token = request.token
    val originalRole = checkNotNull(receivedRole) {
        "后台订单恢复角色尚未发布 token=$token"
    }
    val originalLocal = originalRole.localProfile
    // A non-ready role, a non-host, a type that cannot serve as master, or a role that has
    // selected another master peer throws CancellationException, while missing mutation authority
    // below throws IllegalStateException.
    if (!originalRole.ready || originalLocal.isHost != true ||
        !originalLocal.deviceType.canServeAsMaster() || originalRole.selectedMasterPeer != null) {
        throw CancellationException("后台订单恢复原角色不具备主机资格 token=$token original=$originalRole")
    }
    check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        "后台订单恢复尚未取得本机主机资格 token=$token role=$originalRole"
    }
    // Because masterSinceMillis is stored, a later role with the same sn and type but a new
    // mastership start still fails the re-check.
    val identity = BackendOrderRecoveryIdentity(
        token,
        request.runtimeInstanceId,
        originalLocal.sn,
        originalLocal.deviceType.name,
        originalLocal.masterSinceMillis
    )
    return BackendOrderRecoverySource(identity) {
        val current = try {
            request.readPublishedRole()
        } catch (error: IllegalStateException) {
            throw CancellationException("后台订单恢复原实例或绑定已失效 source=$identity").also { it.initCause(error) }
        }
        val currentLocal = current?.localProfile
        // Beyond the initial checks, this also requires the profile's shop to match the token's
        // shop, and the sn, type and masterSinceMillis to equal the captured values.
        if (current == null || !current.ready || currentLocal == null || currentLocal.shopId != token.shopId ||
            currentLocal.sn != originalLocal.sn || currentLocal.isHost != true ||
            currentLocal.deviceType != originalLocal.deviceType ||
            currentLocal.masterSinceMillis != originalLocal.masterSinceMillis ||
            current.selectedMasterPeer != null) {
            throw CancellationException("后台订单恢复原角色已变化 source=$identity original=$originalRole current=$current")
        }
    }.also { it.requireCurrent() }
}

/** Receiver form of [captureBackendOrderRecoverySource] for a captured request. */
@JvmName("captureBackendOrderRecoverySourceOf")
internal fun DeviceControlRequestContext.captureBackendOrderRecoverySource(
    original: SyncRoleDecision?,
): BackendOrderRecoverySource = captureBackendOrderRecoverySource(this, original)
