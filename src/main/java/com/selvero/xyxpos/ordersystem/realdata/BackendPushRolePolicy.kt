/*
 * Decides whether this device may act on backend push messages and business writes. resolve joins
 * the bound identity with the live local role from OrderSyncTaskService, and resolveAccess turns
 * both into a BackendPushRoleAccess. The other methods read that result to filter messages,
 * compare identities or hand out a serving-master inventory authority. Each check reads the
 * current state again rather than keeping a cached result.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataPushApiRoute
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.push.BackendPushMessage
import com.selvero.xyxpos.core.network.push.BackendPushMessageType
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal object BackendPushRolePolicy {
    fun resolve(context: Context): BackendPushRoleAccess {
        val identity = resolveTrustedIdentity(context)
        val localType = OrderSyncTaskService.currentLocalDeviceType()
        // The identity is only trusted when the local role is unknown or agrees with it.
        val trustedIdentity = identity?.takeIf { localType == null || localType == it.deviceType }
        val isHost = OrderSyncTaskService.currentLocalIsHost()
        // When an identity exists, its own type wins, so a role mismatch leaves trustedIdentity
        // null; resolveAccess then drops the identity and denies the listener.
        val type = identity?.deviceType ?: localType
        return resolveAccess(type, isHost, trustedIdentity)
    }

    private fun resolveTrustedIdentity(context: Context): BackendPushIdentity? {
        val appContext = context.applicationContext
        // Any exception in the block, including any from requireUnchanged, yields null, so a
        // failed lookup looks the same as having no identity.
        return runCatching {
            val shopToken = ShopDataScope.captureToken()
            resolveTrustedBackendPushIdentity(
                snapshot = DeviceBindingStore.loadStrictFieldSnapshot(appContext),
                shopToken = shopToken,
                hardwareSn = DeviceIdentifierUtils.getDeviceSn(appContext),
                localDeviceType = OrderSyncTaskService.currentLocalDeviceType(),
                localIsHost = OrderSyncTaskService.currentLocalIsHost()
            ).also { ShopDataScope.requireUnchanged(shopToken) }
        }.getOrNull()
    }

    internal fun resolveAccess(
        deviceType: SyncDeviceType?,
        isHost: Boolean?,
        identity: BackendPushIdentity?
    ): BackendPushRoleAccess {
        // An identity whose type differs from deviceType is discarded, and without one the
        // listener is never allowed.
        val matchedIdentity = identity?.takeIf { it.deviceType == deviceType }
        // Ad displays need only a matched identity, while master-capable types also need isHost to
        // be exactly true, so a null host flag counts as not host.
        val allowsCloudListener = matchedIdentity != null &&
            (
                deviceType == SyncDeviceType.AD_DISPLAY ||
                    (deviceType?.canServeAsMaster() == true && isHost == true)
                )
        return BackendPushRoleAccess(
            deviceType = deviceType,
            isHost = isHost,
            identity = matchedIdentity,
            allowsCloudListener = allowsCloudListener
        )
    }

    fun isCurrentIdentity(context: Context, expectedIdentity: BackendPushIdentity): Boolean =
        matchesExpectedIdentity(resolve(context), expectedIdentity)

    /**
     * Passing needs listener permission as well as equality with expectedIdentity.
     */
    internal fun matchesExpectedIdentity(
        access: BackendPushRoleAccess,
        expectedIdentity: BackendPushIdentity
    ): Boolean = access.allowsCloudListener && access.identity == expectedIdentity

    internal fun resolveDataExecutionMode(
        hasCurrentLeaderAuthority: Boolean,
        independentAdvertisement: Boolean = false
    ): BackendPushDataExecutionMode = when {
        // An independent advertisement write wins even without leader authority; otherwise leader
        // authority gives a fenced local write, and everything else is ignored.
        independentAdvertisement -> BackendPushDataExecutionMode.LOCAL_ADVERTISEMENT_WRITE
        hasCurrentLeaderAuthority -> BackendPushDataExecutionMode.LOCAL_FENCED_WRITE
        else -> BackendPushDataExecutionMode.IGNORED
    }

    fun currentBusinessAuthorityOrNull(
        context: Context,
        expectedIdentity: BackendPushIdentity? = null
    ): GoodsInventoryWriteAuthority? {
        val access = resolve(context)
        val identity = access.identity ?: return null
        // Only identities that have the listener allowed and a master-capable type go on to the
        // authority lookup.
        if (!access.allowsCloudListener || !identity.deviceType.canServeAsMaster()) return null
        if (expectedIdentity != null && expectedIdentity != identity) return null
        val currentAuthority = runCatching {
            val shopToken = ShopDataScope.captureToken()
            // The live shop token must match the identity's shop and binding generation, and order
            // mutations must be under local authority.
            if (
                shopToken.shopId != identity.shopId ||
                shopToken.generation != identity.bindingGeneration ||
                OrderSyncBridge.resolveOrderMutationAuthority(shopToken) !=
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
            ) {
                return@runCatching null
            }
            val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopToken.shopId)
            // An authority reported for another shop is rejected, as is an Unavailable one; only a
            // ServingMaster is returned.
            if (authority.shopId == shopToken.shopId) {
                when (authority) {
                    is GoodsInventoryWriteAuthority.Unavailable -> null
                    is GoodsInventoryWriteAuthority.ServingMaster -> authority
                }
            } else {
                null
            }
        }.getOrNull() ?: return null
        // The role is resolved again after the lookup, so null is returned if the identity stopped
        // being current while the authority was being fetched.
        return currentAuthority.takeIf { isCurrentIdentity(context, identity) }
    }

    internal fun canHandleMessage(
        access: BackendPushRoleAccess,
        message: BackendPushMessage
    ): Boolean =
        when {
            // Non-ad devices with the listener accept every message, while an ad display accepts
            // only DATA messages whose api and dataId route to AD_SETTING; a null route is
            // rejected.
            !access.allowsCloudListener -> false
            access.deviceType != SyncDeviceType.AD_DISPLAY -> true
            message.type == BackendPushMessageType.DATA -> {
                RealDataPushApiRoute.resolve(message.api, message.dataId)?.task ==
                    RealDataSyncTask.AD_SETTING
            }
            else -> false
        }
}
