/*
 * Carries out master-data and device commands for the point-of-sale app by handing each request to
 * sync, recovery and device-binding services and turning their outcomes into core dispatch
 * results. Refresh and sync requests go straight to one service each. The device-type and
 * display-name commands first check the page's expected SN and shop token against the hardware SN
 * and the stored binding, and only then change local config. The shop token is checked again after
 * each config change, so a shop change partway through makes the command fail.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.MasterDataSyncCommandDispatcher
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.deviceSnMatchesExactly
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRecoveryCoordinator
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.switchLocalDeviceTypeSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All work runs against the given application, which is used both as the Android context and for
 * its application-wide coroutine scope.
 */
internal class PosMasterDataSyncCommandDispatcher(
    private val application: PosApplication
) : MasterDataSyncCommandDispatcher {
    /**
     * Asks the recovery coordinator to refresh only the advertisement setting task; the trigger
     * string labels why the refresh was requested.
     */
    override suspend fun requestLatestAdvertisementData(): CoreBusinessMessageDispatchResult {
        return MasterDataRecoveryCoordinator.requestTaskRefresh(
            context = application,
            tasks = listOf(RealDataSyncTask.AD_SETTING),
            trigger = "advertisement_refresh"
        )
    }

    /**
     * Refreshes only the employee task, labelled as a login-time refresh.
     */
    override suspend fun requestLatestEmployeeData(): CoreBusinessMessageDispatchResult {
        return MasterDataRecoveryCoordinator.requestTaskRefresh(
            context = application,
            tasks = listOf(RealDataSyncTask.EMPLOYEE),
            trigger = "login_employee_refresh"
        )
    }

    /**
     * Passes the requested items and the progress callback straight to the manual sync, so
     * progress reporting depends entirely on that runner.
     */
    override suspend fun syncStoreConfiguration(
        requestedItems: Set<RealDataSyncTask>,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit
    ) {
        ManualStoreConfigurationSync.run(
            context = application,
            requestedItems = requestedItems,
            onProgress = onProgress
        )
    }

    /**
     * These three peer-sync calls all share the private mapper at the end of the file to convert
     * their results.
     */
    override suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult {
        return OrderSyncTaskService.requestLatestDeskDataFromMasterNow().toCoreDispatchResult()
    }

    override suspend fun requestMasterDataFromMaster(): CoreBusinessMessageDispatchResult {
        return OrderSyncTaskService.refreshAuthoritativeDatabaseFromMasterNow(true).toCoreDispatchResult()
    }

    override suspend fun refreshSyncPeers(): CoreBusinessMessageDispatchResult {
        return OrderSyncTaskService.refreshSyncPeersNow(application).toCoreDispatchResult()
    }

    /**
     * After switching, the host SN is read from the runtime snapshot: the local profile wins if it
     * is host, otherwise the first peer marked host. For example, with a non-host local profile
     * and peers A (not host) and B (host), masterSn is B's SN.
     */
    override suspend fun switchMasterDevice(targetSn: String): CoreBusinessMessageDispatchResult {
        DeviceMasterSwitchCoordinator.switch(targetSn)
        val runtimeSnapshot = OrderSyncTaskService.loadRuntimeSnapshot(application)
        val masterSn = runtimeSnapshot.roleDecision?.localProfile
            ?.takeIf { it.isHost == true }
            ?.sn
            ?: runtimeSnapshot.peers
                .firstOrNull { it.profile.isHost == true }
                ?.profile
                ?.sn
        // Throws IllegalStateException when no host is found (null) or a different device is host.
        check(masterSn == targetSn) { "主机运行态未切换到目标设备" }
        // Success is reported only after the check has confirmed the target really became host;
        // there is no message id.
        return CoreBusinessMessageDispatchResult(
            messageId = "",
            targetSns = listOf(targetSn),
            successSns = listOf(targetSn),
            failedSns = emptyList()
        )
    }

    override suspend fun switchLocalDeviceType(
        expectedDeviceSn: String,
        expectedShopToken: ShopDataScopeToken,
        deviceTypeCode: String
    ): CoreBusinessMessageDispatchResult {
        // Devices with a fixed purpose cannot change type at all.
        check(fixedAppDevicePurpose == null) { "独立终端固定用途" }
        val expectedSn = expectedDeviceSn.trim()
        // Returns the shop id for the token, which must still be current; it is checked again
        // after the snapshot switch.
        val expectedShopId = ShopDataScope.requireUnchanged(expectedShopToken)
        val currentSn = DeviceIdentifierUtils.getDeviceSn(application).trim()
        // Both SNs are trimmed first, so surrounding whitespace cannot cause a mismatch, but a
        // blank SN always fails.
        check(
            expectedSn.isNotBlank() &&
                currentSn.isNotBlank() &&
                deviceSnMatchesExactly(currentSn, expectedSn)
        ) { "页面设备 SN 尚未由硬件确认，请刷新后重试" }
        // The binding must exist, be bound, belong to the same shop and carry the same SN.
        val binding = checkNotNull(DeviceBindingStore.load(application)) { "本机绑定信息不存在" }
        check(
            binding.bind == true &&
                binding.deptId == expectedShopId &&
                deviceSnMatchesExactly(binding.sn, expectedSn)
        ) { "当前登录设备与本机绑定不一致" }
        val cachedConfig = switchLocalDeviceTypeSnapshot(application, deviceTypeCode)
        // Catches a shop change that happened while the type switch was running.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val savedConfig = checkNotNull(cachedConfig.localConfig) { "本机同步配置不存在" }
        RealDataMqttRefreshService.reconcile(application)
        DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(
            context = application,
            expectedToken = expectedShopToken
        )
        // Recovery runs in the application scope on the IO dispatcher, so the result below is
        // returned without waiting for it.
        application.applicationScope.launch(Dispatchers.IO) {
            switchLocalDeviceTypeRecovery(
                expectedToken = expectedShopToken,
                application = application,
                shopId = expectedShopId,
                sn = expectedSn,
                targetType = deviceTypeCode
            )
        }
        // Lists the saved config's SN as both target and success, or returns empty lists when that
        // SN is blank.
        return CoreBusinessMessageDispatchResult(
            messageId = "",
            targetSns = savedConfig.sn.takeIf { it.isNotBlank() }?.let(::listOf).orEmpty(),
            successSns = savedConfig.sn.takeIf { it.isNotBlank() }?.let(::listOf).orEmpty(),
            failedSns = emptyList()
        )
    }

    override suspend fun updateLocalDeviceDisplayName(
        expectedDeviceSn: String,
        expectedShopToken: ShopDataScopeToken,
        displayName: String
    ): CoreBusinessMessageDispatchResult {
        val expectedSn = expectedDeviceSn.trim()
        val requestedName = displayName.trim()
        // A blank SN raises IllegalStateException, while a blank name raises
        // IllegalArgumentException.
        if (expectedSn.isBlank()) {
            throw IllegalStateException("设备 SN 不能为空")
        }
        if (requestedName.isBlank()) {
            throw IllegalArgumentException("设备名称不能为空")
        }
        val expectedShopId = ShopDataScope.requireUnchanged(expectedShopToken)
        val currentSn = DeviceIdentifierUtils.getDeviceSn(application).trim()
        check(currentSn.isNotBlank() && deviceSnMatchesExactly(currentSn, expectedSn)) {
            "页面设备 SN 尚未由硬件确认，请刷新后重试"
        }
        val binding = checkNotNull(DeviceBindingStore.load(application)) { "本机绑定信息不存在" }
        val boundSn = binding.sn.trim()
        check(
            binding.bind == true &&
                binding.deptId == expectedShopId &&
                boundSn.isNotBlank() &&
                deviceSnMatchesExactly(boundSn, expectedSn)
        ) { "当前登录设备与本机绑定不一致" }
        // A binding with an unknown host state is rejected before anything is written.
        check(binding.host != null) { "本机绑定缺少主机状态，请刷新后重试" }
        val cachedConfig = OrderSyncTaskService.loadEditableLocalConfig(application)
        // The unmodified config is kept so it can be written back if the update fails.
        val requestedConfig = cachedConfig.copy(displayName = requestedName)
        // On failure, restore the previous local config before rethrowing the original error.
        runCatching {
            OrderSyncTaskService.applyLocalConfig(application, requestedConfig)
            // Checking the shop token after the write means a shop change during the write also
            // triggers the rollback.
            ShopDataScope.requireUnchanged(expectedShopToken)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            // A failed rollback is only logged, so the caller always receives the original error.
            runCatching {
                OrderSyncTaskService.applyLocalConfig(application, cachedConfig)
            }.exceptionOrNull()?.let { rollbackError ->
                if (rollbackError is CancellationException) throw rollbackError
                CoreLogger.e("AppStartupTrace", "设备名称本机回滚失败", rollbackError)
            }
            throw error
        }
        // Falls back to the trimmed bound SN when the config has no SN.
        val targetSn = requestedConfig.sn.ifBlank { boundSn }
        return CoreBusinessMessageDispatchResult(
            messageId = "",
            targetSns = listOf(targetSn),
            successSns = listOf(targetSn),
            failedSns = emptyList()
        )
    }
}

/**
 * Copies the four fields across one to one without changing them.
 */
private fun BusinessMessageDispatchResult.toCoreDispatchResult(): CoreBusinessMessageDispatchResult =
    CoreBusinessMessageDispatchResult(
        messageId = messageId,
        targetSns = targetSns,
        successSns = successSns,
        failedSns = failedSns
    )
