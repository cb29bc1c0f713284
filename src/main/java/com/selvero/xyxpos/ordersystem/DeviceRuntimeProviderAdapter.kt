/*
 * Implements the core device runtime provider by delegating to the device stores and to
 * OrderSyncTaskService, with the application as their context. A device type change is recorded
 * first, and then a pending local upload is scheduled under the same token. The read methods
 * combine a stored binding or the live runtime state into core info types, and they return null
 * when their source has nothing. Unbinding and runtime device listing are forwarded to their own
 * components.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeProvider
import com.selvero.xyxpos.core.device.CoreDeviceUnbindRequest
import com.selvero.xyxpos.core.device.CoreDeviceUnbindResult
import com.selvero.xyxpos.core.device.CoreLocalDeviceBindingInfo
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.device.DeviceRuntimeSnapshotRepository
import com.selvero.xyxpos.ordersystem.device.DeviceTypeUploadStore
import com.selvero.xyxpos.ordersystem.device.DeviceUnbindCoordinator
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

class DeviceRuntimeProviderAdapter(
    private val application: PosApplication
) : CoreDeviceRuntimeProvider {
    override suspend fun recordDeviceTypeChange(
        sourceSn: String,
        body: String,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ) {
        // validateOrigin is handed to the store rather than called here, so the store decides when
        // the origin check runs during recording.
        DeviceTypeUploadStore.record(
            application,
            token,
            sourceSn,
            body,
            validateOrigin
        )
        // Runs only after record returns, and the upload is tied to the same token through
        // expectedToken.
        DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(application, expectedToken = token)
    }

    override suspend fun requestLocalDeviceTypeChange(
        body: String,
        token: ShopDataScopeToken
    ): Boolean = OrderSyncTaskService.requestLocalDeviceTypeChange(body, token)

    override fun loadLocalDeviceBinding(): CoreLocalDeviceBindingInfo? {
        // Without a stored binding, no binding info is returned, even when a runtime device type
        // exists.
        val binding = DeviceBindingStore.loadStrictFieldSnapshot(application) ?: return null
        // The device type comes from the live runtime, not from the stored binding. When it is
        // null, localDeviceTypeCode is null as well.
        val runtimeDeviceType = OrderSyncTaskService.currentLocalDeviceType()
        return CoreLocalDeviceBindingInfo(
            deviceId = binding.deviceId,
            sn = binding.sn,
            displayName = binding.name,
            localDeviceTypeCode = runtimeDeviceType?.toBackendDeviceType(),
            bound = binding.bind,
            localIsHost = OrderSyncTaskService.currentLocalIsHost(),
            shopId = binding.shopId,
            isLocallyPending = binding.isLocal
        )
    }

    override fun peekLocalRuntimeDevice(): CoreLocalDeviceRuntimeInfo? {
        // Returns null when the service has no current runtime state. roleReady and serviceOnline
        // are copied through unchanged.
        val runtime = OrderSyncTaskService.currentLocalRuntimeState() ?: return null
        return CoreLocalDeviceRuntimeInfo(
            shopId = runtime.shopId,
            bindingGeneration = runtime.bindingGeneration,
            sn = runtime.sn,
            displayName = runtime.displayName,
            deviceTypeCode = runtime.deviceType.toBackendDeviceType(),
            // The host flag is only reported once the role is ready
            isHost = runtime.isHost.takeIf { runtime.roleReady },
            roleReady = runtime.roleReady,
            isOnline = runtime.serviceOnline
        )
    }

    /**
     * The repository receives the expected token and validateOrigin, so scope and origin checks
     * happen inside its load.
     */
    override suspend fun loadRuntimeDevices(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ): List<CoreDeviceRuntimeInfo> = DeviceRuntimeSnapshotRepository.load(
        context = application,
        expectedToken = token,
        validateOrigin = validateOrigin
    )

    override suspend fun unbindDevice(request: CoreDeviceUnbindRequest): CoreDeviceUnbindResult =
        DeviceUnbindCoordinator.delete(application, request)
}
