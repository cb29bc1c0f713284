/*
 * Builds a shop data scope token for an active activation result, then saves its access
 * credentials in the background. Both steps are guarded against the device binding changing while
 * they run. The two entry points differ only in which reconciler step they hand to prepareBinding.
 * That function checks the cached serial, runs the step, and starts persistPreparedCredentials.
 * The persistence block re-checks the token scope, shop id, serial and stored binding fields, and
 * throws if any of them no longer match.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler

import kotlinx.coroutines.Job

internal suspend fun ActivationCheckResult.Active.prepareFreshBinding(
    context: Context
): ShopDataScopeToken = prepareBinding(context, DeviceShopBindingReconciler::prepareFreshActivation)

internal suspend fun ActivationCheckResult.Active.preparePendingPurpose(
    context: Context
): ShopDataScopeToken = prepareBinding(context, DeviceShopBindingReconciler::preparePendingDevicePurpose)

private suspend fun ActivationCheckResult.Active.prepareBinding(
    context: Context,
    prepare: suspend (Context, DeviceRemoteInfo, Long) -> ShopDataScopeToken
): ShopDataScopeToken {
    val appContext = context.applicationContext
    val bindingInfo = verifiedBinding.toLocalBindingInfo()
    ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
        // Runs the serial comparison under this result's binding generation. A mismatch throws
        // IllegalStateException before the reconciler step runs.
        check(DeviceIdentifierUtils.cachedDeviceSn() == bindingInfo.sn) {
            "设备绑定身份已变化，请重试"
        }
    }
    val prepared = prepare(appContext, bindingInfo, bindingGeneration)
    // The returned Job is not awaited, so the token is returned while persistence may still be
    // running.
    persistPreparedCredentials(appContext, prepared)
    return prepared
}

internal fun ActivationCheckResult.Active.persistPreparedCredentials(
    context: Context,
    prepared: ShopDataScopeToken
): Job {
    val appContext = context.applicationContext
    val bindingInfo = verifiedBinding.toLocalBindingInfo()
    return CoreAccessTokenStore.persistInBackground(
        context = appContext,
        confirmation = tokenConfirmation,
        reason = "activation prepared generation=${prepared.generation} sn=${bindingInfo.sn} shopId=$shopId"
    ) {
        ShopDataScope.requireUnchanged(prepared)
        check(
            prepared.shopId == shopId &&
                DeviceIdentifierUtils.cachedDeviceSn() == bindingInfo.sn
        )
        val persisted = DeviceBindingStore.loadStrictFieldSnapshot(appContext)
        check(
            persisted?.bind == true &&
                persisted.isLocal == false &&
                persisted.deviceId == bindingInfo.id &&
                persisted.sn == bindingInfo.sn &&
                persisted.shopId == shopId
        ) {
            "设备绑定身份已变化，请重试"
        }
        // A second requireUnchanged after the store read catches a scope change that happened
        // while the snapshot was loading.
        ShopDataScope.requireUnchanged(prepared)
    }
}
