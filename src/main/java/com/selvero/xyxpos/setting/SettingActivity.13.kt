package com.selvero.xyxpos.setting

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.openCashDrawer
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import com.selvero.xyxpos.setting.bean.SettingRowAction
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingActivity : BasePosActivity() {

    /**
     * Does nothing unless a login is established in this process, no save is in flight, a target
     * is selected and the amount passes validation; the submitting flag blocks repeated taps.
     */
    internal fun saveCashDrawerInitialAmount(amount: BigDecimal) {
        if (!PosStaffSession.isLoginEstablishedInCurrentProcess() || cashInitialAmountSubmitting) return
        val target = cashInitialAmountTarget ?: return
        if (!isValidCashDrawerInitialAmount(amount)) return
        cashInitialAmountSubmitting = true
        lifecycleScope.launchIsolated {
            val result = try {
                try {
                    Result.success(withContext(Dispatchers.IO) { saveCashDrawerInitialAmountResult(target, amount) })
                } catch (throwable: Throwable) {
                    // Cancellation keeps propagating; any other failure is reported below.
                    if (throwable is CancellationException) throw throwable
                    // Failures become a Result so the flag is reset before the outcome is shown.
                    Result.failure(throwable)
                }
            } finally {
                // Cleared in finally so a failed or cancelled save never leaves later saves
                // blocked.
                cashInitialAmountSubmitting = false
            }
            result.onSuccess { saved ->
                cashReserveAmount = saved
                cashInitialAmountEditDialogVisible = false
                // Clearing the target closes the edit; later calls return early until a new target
                // is set.
                cashInitialAmountTarget = null
                showToast(getString(R.string.setting_cash_initial_amount_saved))
            }.onFailure { throwable ->
                CoreLogger.e("SettingActivity", "当前班次钱箱初始金额保存失败", throwable)
                // Prefers the request's own failure text and falls back to the generic save-failed
                // message.
                showToast(throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                    ?: getString(R.string.setting_cash_initial_amount_save_failed))
            }
        }
    }

    private fun openCashDrawer() {
        if (fixedDevicePurpose) return
        authorizedActions.openCashDrawer(this, lifecycleScope, true)
    }

    private fun checkAppUpdate() {
        CoreAppUpdateManager.check(
            context = this,
            onChecking = {
                showToast(getString(CoreBaseR.string.core_common_update_checking))
            },
            onNoUpdate = {
                showToast(getString(CoreBaseR.string.core_common_update_latest))
            },
            onError = { throwable ->
                CoreProminentNoticeManager.showError(
                    throwable.requestFailureTextOrNull()?.resolve(this) ?: getString(CoreBaseR.string.core_common_update_failed)
                )
            }
        )
    }

    internal fun saveKdsTimeoutSettings(settings: KdsTimeoutSettings) {
        lifecycleScope.launchIsolated {
            val saved = withContext(Dispatchers.IO) { persistKdsTimeoutSettings(settings) }
            // On a rejected save the dialog stays open and the in-memory settings keep their
            // previous values.
            if (!saved) {
                showToast(getString(R.string.setting_invalid_timeout_setting))
                return@launchIsolated
            }
            kdsTimeoutSettings = settings
            kdsTimeoutDialogVisible = false
            showToast(getString(R.string.setting_timeout_settings_saved))
        }
    }

    private fun saveKdsStationSettings(settings: KdsStationSettings) {
        // In ALL mode bound stalls are cleared; otherwise non-positive ids are dropped, so {0, 3,
        // -1} becomes {3}.
        val normalizedSettings = settings.normalizedOrderTimeRangeSettings().copy(
            workResponsibilities = KdsWorkResponsibility.format(settings.workResponsibilities),
            boundStallIds = if (settings.stallBindingMode == KdsStallBindingMode.ALL) emptySet()
            else settings.boundStallIds.filterTo(mutableSetOf()) { it > 0L }
        )
        // Memory and the local store are updated before the registry call, whatever that call's
        // outcome.
        kdsStationSettings = normalizedSettings
        KdsStationSettingsStore.save(this@SettingActivity, normalizedSettings)
        // Falls back to the device SN, then to a fixed local name, when no device name is set.
        val deviceDisplayName = generalSystemSummary.deviceNameText.trim()
            .ifBlank { DeviceIdentifierUtils.cachedDeviceSn() }
            .ifBlank { "local_kds" }
        lifecycleScope.launchIsolated(Dispatchers.IO) {
            // The device SN falls back in the same order as the display name: local SN, cached
            // device SN, then "local_kds".
            KdsSystemWorkRegistry.upsertDevice(
                context = this@SettingActivity,
                deviceSn = OrderSyncBridge.currentLocalSn()
                    .ifBlank { DeviceIdentifierUtils.cachedDeviceSn() }
                    .ifBlank { "local_kds" },
                displayName = deviceDisplayName,
                workResponsibilities = normalizedSettings.workResponsibilities,
                stallIds = normalizedSettings.boundStallIds
            )
        }
    }

    private fun saveKdsTextSetting(action: SettingRowAction, value: String) {
        val updatedSettings = when (action) {
            // Only the order time range is edited here; any other action re-saves the current
            // settings unchanged and still shows the saved message.
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> kdsStationSettings.copy(orderTimeRange = value)
            else -> kdsStationSettings
        }
        saveKdsStationSettings(updatedSettings)
        kdsTextEditAction = null
        showToast(getString(R.string.setting_kds_settings_saved))
    }
}
