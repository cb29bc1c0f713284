package com.selvero.xyxpos.pos

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.dms.CoreDmsNavigation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import com.selvero.xyxpos.pos.diningqueue.DiningQueueActivity
import com.selvero.xyxpos.pos.pickup.PickupActivity
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException

private const val TAG_PAGE_TRACE = "PageTrace"

@Suppress("unused")
private const val TAG_REFRESH_TRACE = "RefreshTrace"

/**
 * Only the two popup entries need a Context; QuickOrder and StoreSettings do nothing here. The
 * `when` is exhaustive, so a new MenuEntryAction entry will not compile until it gets a branch.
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

private fun Context.logoutCurrentStaffAndOpenLogin() {
    // Logout only works from MenuActivity. Any other Context returns silently, without syncing or
    // opening login.
    val activity = this as? MenuActivity ?: run {
        return
    }
    activity.lifecycleScope.launchIsolated {
        try {
            OrderSyncTaskService.logoutCurrentStaffSession("NORMAL_LOGOUT")
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (throwable: Throwable) {
            CoreLogger.e("MenuActivity", "服务员主动退出同步失败", throwable)
        }
        // Login still opens when the sync fails; only cancellation skips it.
        openLoginScreen(activity)
    }
}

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

private fun openLoginScreen(context: Context) {
    // Activity contexts go through dispatchAndFinish, and any other context gets a plain jump.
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
