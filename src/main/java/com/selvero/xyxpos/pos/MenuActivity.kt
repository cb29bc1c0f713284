/*
 * Hosts the POS menu screen: it paints a device-type-based state from local data first, then loads
 * the full runtime state in the background once the activity has drawn its first frame. Two
 * signals order the rest of the startup work. The activity's first frame gates data loading and
 * post-login work. The menu content's first draw (menuFirstDrawn) gates UI preloading and the
 * once-per-session cash float dialog. The startup approval list is held back until that dialog is
 * either skipped or dismissed. The top-level helpers map menu entry actions to router jumps, plus
 * a logout path that syncs before opening login.
 */
package com.selvero.xyxpos.pos

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.menu.MenuRuntimeUiState
import com.selvero.xyxpos.pos.dialog.MenuCashFloatDialog
import com.selvero.xyxpos.pos.dialog.StoreManagementQrDialog
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.dms.CoreDmsNavigation
import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import com.selvero.xyxpos.pos.diningqueue.DiningQueueActivity
import com.selvero.xyxpos.pos.pickup.PickupActivity
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * 菜单页面，负责展示快速点餐与门店管理入口。
 */
class MenuActivity : BasePosActivity() {

    /**
     * Companion storage lives for the whole process, not one activity instance, so recreating or
     * reopening the menu keeps the record of which shop id and session id pair already saw the
     * dialog.
     */
    companion object {
        // 记录已弹出过备用金弹窗的门店与会话，避免同一会话重复弹出
        private var lastCashFloatDialogSession: Pair<Long, String>? = null
    }

    /**
     * Set when store settings is tapped and read only by the overlay effect, to log the delay from
     * tap to the dialog's first frame.
     */
    private var storeManagementDialogTriggerElapsedMillis = 0L
    override val topBarSearchVisible: Boolean = false
    override val topBarSearchHint: String get() = getString(R.string.pos_menu_search_table)
    override val topBarLeadingBackToMenuEnabled: Boolean = false
    private var showCashFloatDialog by mutableStateOf(false)
    private var showStoreManagementQrDialog by mutableStateOf(false)
    private var runtimeUiState by mutableStateOf(MenuRuntimeUiState())
    /**
     * Completed by MenuScreen's onContentFirstFrame callback. It is awaited both by the preload
     * coroutine and by the overlay effect; later complete calls on an already completed deferred
     * do nothing.
     */
    private val menuFirstDrawn = CompletableDeferred<Unit>()
    /**
     * Stays false until the cash float decision is made. The base class reads it through
     * startupApprovalListPresentationReady so the approval list does not stack on top of the
     * dialog.
     */
    private val startupApprovalReady = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // 已知设备用途时先用本地状态渲染，避免首帧空白
        val knownDeviceType = when (CoreDevicePurposeLifecycle.current()?.type) {
            BackendDeviceType.CASHIER -> SyncDeviceType.POS
            BackendDeviceType.SERVER -> SyncDeviceType.WAITER
            else -> null
        }
        if (knownDeviceType != null) {
            runtimeUiState = menuStateForDeviceType(this, knownDeviceType)
        }
        super.onCreate(savedInstanceState)
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf("RefreshTrace", "menu_runtime_refresh start")
        // Loading waits for the first frame so it cannot delay the initial draw. onMenuReady may
        // publish an intermediate state, but the final state assigned below always replaces it.
        lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            var result = "success"
            val state = runCatching {
                loadMenuRuntimeUiState(
                    context = this@MenuActivity,
                    onMenuReady = { initialState ->
                        runtimeUiState = initialState
                        CoreLogger.perf(
                            "RefreshTrace",
                            "menu_runtime_menu_ready waiter=${initialState.waiterDevice}" +
                                    " loaded=${initialState.loaded} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                        )
                    },
                    knownDeviceType = knownDeviceType
                )
            }
                .onFailure { throwable ->
                    if (throwable is CancellationException) {
                        throw throwable
                    }
                    result = "error"
                    CoreLogger.e("RefreshTrace", "menu_runtime_refresh failed", throwable)
                }
                .getOrElse {
                    // On any other failure the screen gets loaded = false with the unassigned
                    // device text, rather than keeping a stale early state.
                    MenuRuntimeUiState(
                        loaded = false,
                        deviceTypeText = getString(R.string.pos_menu_device_unassigned)
                    )
                }
            runtimeUiState = state
            CoreLogger.perf(
                "RefreshTrace",
                "menu_runtime_refresh finish result=$result " +
                        "waiter=${state.waiterDevice} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
            )
        }
        // The order is fixed. After the activity's first frame, post-login work resumes. Only
        // after the menu content itself has drawn does preloading start, so neither competes with
        // the menu's first paint.
        lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            CoreCacheWarmupCoordinator.continuePostLoginWorkAfterDestinationFirstFrame()
            menuFirstDrawn.await()
            PosOperationalUiPreloader.preloadAfterMenuFirstFrame(applicationContext)
        }
    }

    /**
     * Requests the pending approval list at startup; its timing is governed by
     * startupApprovalReady.
     */
    override val showPendingApprovalListOnStartup: Boolean = true
    override val startupApprovalListPresentationReady: StateFlow<Boolean> get() = startupApprovalReady

    @Composable
    override fun PageContent() {
        // Quick order opens the order page with no table. Guest count is fixed at "1", and the
        // current staff member is pre-filled as the server.
        MenuScreen(
            uiState = runtimeUiState,
            onQuickOrder = {
                val clickStartedAt = SystemClock.elapsedRealtime()
                CoreLogger.perf("PageTrace", "menu_quick_order click")
                val currentStaffSession = PosStaffSession.peekCurrentLoginSession()
                val routerUri = RouterConfig.startOrderActivityUri()
                val extras = Bundle().apply {
                    putString("extra_table_name", getString(R.string.pos_menu_quick_order))
                    putString("extra_page_module", "START_ORDER")
                    putString("extra_order_type", OrderType.NO_TABLE_IN.apiValue)
                    putString("extra_member_text", "")
                    // The staff id extra is added only for a positive id. A null session or an id
                    // of 0 leaves it out, while the staff name still goes in as an empty string.
                    currentStaffSession?.staffId
                        ?.takeIf { it > 0L }
                        ?.let { staffId ->
                            putLong("extra_service_staff_id", staffId)
                        }
                    putString("extra_service_staff_text", currentStaffSession?.staffName.orEmpty())
                    putString("extra_guest_count_text", "1")
                    putString("extra_open_desk_remark_text", "")
                }
                JumpCenter.jump(this, routerUri, extras)
                CoreLogger.perf("PageTrace", "menu_quick_order route cost=${SystemClock.elapsedRealtime() - clickStartedAt}ms")
            },
            onStoreSettings = {
                storeManagementDialogTriggerElapsedMillis = SystemClock.elapsedRealtime()
                showStoreManagementQrDialog = true
            },
            onContentFirstFrame = {
                menuFirstDrawn.complete(Unit)
            }
        )
    }

    @Composable
    override fun OverlayContent() {
        // Keyed on Unit, so this runs once while the overlay stays composed. It reads
        // runtimeUiState only after the menu has drawn, so the waiter flag reflects the latest
        // state at that point.
        CoreLaunchedEffect(Unit) {
            menuFirstDrawn.await()
            val current = runtimeUiState
            CoreLogger.perf("PageTrace", "menu_content_ready waiter=${current.waiterDevice}")
            if (!current.waiterDevice) {
                val session = PosStaffSession.peekCurrentLoginSession()
                val sessionKey = session?.let { it.shopId to it.sessionId }
                // The dialog shows once per shop and session pair. For example, if (12, "a") is
                // recorded, returning with the same session shows nothing, while a new session
                // (12, "b") shows the dialog and becomes the recorded pair.
                if (sessionKey != null && lastCashFloatDialogSession != sessionKey) {
                    lastCashFloatDialogSession = sessionKey
                    showCashFloatDialog = true
                    CoreLogger.perf("PageTrace", "menu_cash_float_dialog show=after_menu_draw")
                }
            }
            // Ready is true right away when no dialog was opened (including waiter devices and
            // null sessions). Otherwise it turns true only in the dialog's onDismiss.
            startupApprovalReady.value = !showCashFloatDialog
        }
        // Re-runs whenever the flag changes and returns early on close. withFrameNanos suspends
        // until the next frame, so the logged cost covers the dialog's first frame being produced.
        CoreLaunchedEffect(showStoreManagementQrDialog) {
            if (!showStoreManagementQrDialog) return@CoreLaunchedEffect
            withFrameNanos { }
            CoreLogger.perf(
                "PageTrace",
                "menu_dialog_first_frame dialog=store_management " +
                        "cost=${SystemClock.elapsedRealtime() - storeManagementDialogTriggerElapsedMillis}ms"
            )
        }
        if (showCashFloatDialog) {
            MenuCashFloatDialog(
                onDismiss = {
                    showCashFloatDialog = false
                    startupApprovalReady.value = true
                }
            )
        }
        if (showStoreManagementQrDialog) {
            StoreManagementQrDialog(
                onDismiss = { showStoreManagementQrDialog = false }
            )
        }
    }
}

private const val TAG_PAGE_TRACE = "PageTrace"

@Suppress("unused")
private const val TAG_REFRESH_TRACE = "RefreshTrace"

/**
 * QuickOrder and StoreSettings are no-ops here; MenuActivity handles them through the onQuickOrder
 * and onStoreSettings callbacks it passes to MenuScreen.
 */
fun Context.handleMenuEntryAction(action: MenuEntryAction) {
    when (action) {
        MenuEntryAction.ShiftHandover -> openShiftHandoverScreen(this)
        MenuEntryAction.TableOrder -> openTableOrderScreen(this)
        MenuEntryAction.OrderManager -> openOrderScreen(this)
        MenuEntryAction.GoodsManager -> openGoodsManageScreen(this)
        MenuEntryAction.MemberCenter -> openMemberScreen(this)
        MenuEntryAction.PrinterManager -> openPrinterSettingScreen(this)
        MenuEntryAction.Settings -> openSettingScreen(this)
        MenuEntryAction.DeviceManagement -> CoreDmsNavigation.openHome(this)
        MenuEntryAction.PickupCall -> startActivity(Intent(this, PickupActivity::class.java))
        MenuEntryAction.DiningQueue -> startActivity(Intent(this, DiningQueueActivity::class.java))
        MenuEntryAction.Logout -> logoutCurrentStaffAndOpenLogin()
        MenuEntryAction.QuickOrder -> Unit
        MenuEntryAction.StoreSettings -> Unit
    }
}

/**
 * Logout works only when the receiver is a MenuActivity, because it needs that activity's
 * lifecycleScope. Any other context returns without doing anything.
 */
private fun Context.logoutCurrentStaffAndOpenLogin() {
    val activity = this as? MenuActivity ?: run {
        return
    }
    activity.lifecycleScope.launchIsolated {
        try {
            // A sync failure is logged and login still opens, so staff are never stuck on the
            // menu. Cancellation is rethrown so a destroyed activity does not navigate.
            OrderSyncTaskService.logoutCurrentStaffSession("NORMAL_LOGOUT")
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (throwable: Throwable) {
            CoreLogger.e("MenuActivity", "服务员主动退出同步失败", throwable)
        }
        openLoginScreen(activity)
    }
}

/**
 * Each of these helpers is a plain router jump to its destination URI, with no extras.
 */
private fun openShiftHandoverScreen(context: Context) {
    JumpCenter.jump(context, RouterConfig.handoverActivityUri())
}

private fun openGoodsManageScreen(context: Context) {
    JumpCenter.jump(context, RouterConfig.goodsActivityUri())
}

private fun openTableOrderScreen(context: Context) {
    JumpCenter.jump(context, RouterConfig.tableOrderActivityUri())
}

private fun openOrderScreen(context: Context) {
    JumpCenter.jump(context, RouterConfig.orderActivityUri())
}

private fun openMemberScreen(context: Context) {
    JumpCenter.jump(context, RouterConfig.memberActivityUri())
}

/**
 * From an Activity, login is opened through dispatchAndFinish, which takes the activity as its
 * argument. Any other context falls back to a plain jump.
 */
private fun openLoginScreen(context: Context) {
    val activity = context as? Activity
    if (activity != null) {
        JumpCenter.dispatchAndFinish(activity, RouterConfig.loginActivityUri())
        return
    }
    JumpCenter.jump(context, RouterConfig.loginActivityUri())
}

private fun openSettingScreen(context: Context) {
    JumpCenter.jump(context, RouterConfig.settingActivityUri())
}

private fun openPrinterSettingScreen(context: Context) {
    JumpCenter.jump(context, RouterConfig.printerActivityUri())
}
