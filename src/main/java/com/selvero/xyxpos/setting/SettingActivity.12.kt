package com.selvero.xyxpos.setting

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingActivity : BasePosActivity() {
    /**
     * Both the store read and the area list load run on IO. The summary is built there too, with
     * the all-areas label and a formatted fallback for unnamed area ids.
     */
    private suspend fun loadTableDisplayAreaSnapshot(): kotlin.Pair<TableDisplayAreaSettings, String> {
        return withContext(Dispatchers.IO) {
            val settings = TableDisplayAreaSettingsStore.read(this@SettingActivity)
            val areas = DeskInfoUtil.loadDeskAreasBlocking()
            val allAreasName = getString(com.selvero.xyxpos.core.R.string.core_common_all_areas)
            settings to settings.buildSummary(areas, allAreasName) { areaId ->
                getString(R.string.setting_unnamed_region_format, areaId)
            }
        }
    }

    private fun refreshTableDisplayAreaSettings() {
        lifecycleScope.launchIsolated {
            // elapsedRealtime is monotonic, so the logged cost is not skewed by wall-clock
            // changes.
            val startAt = SystemClock.elapsedRealtime()
            CoreLogger.perf("RefreshTrace", "setting_table_area start")
            // Cancellation is rethrown; any other failure is kept as a failed Result.
            val result = try {
                Result.success(loadTableDisplayAreaSnapshot())
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                Result.failure(e)
            }
            result.onSuccess { (settings, summary) ->
                tableDisplayAreaSettings = settings
                tableDisplayAreaSummary = summary
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_table_area finish result=success summary=$tableDisplayAreaSummary cost=${SystemClock.elapsedRealtime() - startAt}ms",
                )
            }.onFailure {
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_table_area finish result=error cost=${SystemClock.elapsedRealtime() - startAt}ms",
                )
            }
        }
    }

    private fun saveTableDisplayAreaSettings(settings: TableDisplayAreaSettings) {
        // The field takes the new value before the write, so state reads see the choice at once;
        // the refresh after the write then reloads it from the store.
        tableDisplayAreaSettings = settings
        lifecycleScope.launchIsolated {
            withContext(Dispatchers.IO) {
                writeTableDisplayAreaSettings(settings)
            }
            // Re-reads the store so the summary is rebuilt from what was persisted.
            refreshTableDisplayAreaSettings()
            showToast(getString(R.string.setting_the_table_display_area_has_been_saved))
        }
    }

    private fun saveCustomerDisplayMode(option: SettingScreenConfig) {
        val mode = option.toCustomerDisplayContentMode()
        customerDisplayMode = mode
        lifecycleScope.launchIsolated {
            withContext(Dispatchers.IO) {
                applyCustomerDisplayMode(mode)
            }
            CustomerDisplayManager.refreshContentMode(this@SettingActivity)
            // AD_ONLY refreshes the display twice: once for the new mode, then again after the ad
            // content is reset, so it never keeps old ad content.
            if (mode == CustomerDisplayContentMode.AD_ONLY) {
                withContext(Dispatchers.IO) {
                    resetCustomerDisplayAdContent()
                }
                CustomerDisplayManager.refreshContentMode(this@SettingActivity)
            }
            showToast(getString(R.string.setting_guest_display_mode_saved))
        }
    }

    private fun requestCashDrawerInitialAmountEdit() {
        if (!PosStaffSession.isLoginEstablishedInCurrentProcess()) {
            return
        }
        val loginSession = PosStaffSession.peekCurrentLoginSession() ?: return
        // The shop scope token and session are captured before launching, so the load uses the
        // scope current at the request.
        val shopDataScopeToken = ShopDataScope.captureTokenOrNull() ?: return
        // A request is ignored while the dialog is open or a submit is running.
        if (cashInitialAmountEditDialogVisible || cashInitialAmountSubmitting) {
            return
        }
        lifecycleScope.launchIsolated {
            // Cancellation is rethrown; any other failure is logged and treated as no target.
            val result = try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        loadCashInitialAmountTarget(
                            token = shopDataScopeToken,
                            session = loginSession,
                        )
                    },
                )
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                Result.failure(e)
            }
            val target = result.onFailure { throwable ->
                CoreLogger.e(
                    "SettingActivity",
                    "当前班次钱箱初始金额加载失败",
                    throwable,
                )
            }.getOrNull()
            // A load failure and a missing target both end here with the same toast, and no dialog
            // opens.
            if (target == null) {
                showToast(getString(R.string.setting_no_active_shift_for_cash_initial_amount))
                return@launchIsolated
            }
            cashInitialAmountTarget = target
            // Submitting is cleared before the dialog is shown.
            cashInitialAmountSubmitting = false
            cashInitialAmountEditDialogVisible = true
        }
    }

}
