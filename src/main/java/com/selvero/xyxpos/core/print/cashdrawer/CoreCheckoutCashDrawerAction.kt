/*
 * Opens the cash drawer in the background after a checkout, but only when cash changed hands. The
 * guard returns null without starting work when both amounts are zero or less. Otherwise it
 * launches one IO job that checks the shop token is still current and asks the shared print
 * coordinator to open the drawer. Any non-cancellation failure is logged with the order details
 * and shown to the user as an error notice on the main thread.
 */
package com.selvero.xyxpos.core.print.cashdrawer

import android.content.Context
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * 收银确认后的钱箱动作封装。
 *
 * 仅在收款或找零大于零时开钱箱；失败时记录日志并在主线程提示。
 */
fun openCheckoutCashDrawer(
    context: Context,
    scope: CoroutineScope,
    shopToken: ShopDataScopeToken,
    orderId: Long,
    cashReceived: BigDecimal = BigDecimal.ZERO,
    changeGiven: BigDecimal = BigDecimal.ZERO
): Job? {
    // Negative amounts count the same as zero, so received 0 and change 0 returns null, while
    // received 50 and change 0 starts a job.
    if (cashReceived <= BigDecimal.ZERO && changeGiven <= BigDecimal.ZERO) {
        return null
    }
    // Only the application context goes into the coroutine, so the job does not hold the caller's
    // context.
    val appContext = context.applicationContext
    return scope.launchIsolated(Dispatchers.IO) {
        try {
            // If this throws, the drawer is not opened and the catch-all branch below logs and
            // notifies.
            ShopDataScope.requireUnchanged(shopToken)
            CorePrintCoordinatorStore.get().openCashDrawer(shopToken)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled job is not logged or shown as a drawer failure.
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                tag = "CheckoutCashDrawer",
                message = "收银已确认但自动开钱箱失败 token=$shopToken orderId=$orderId cashReceived=$cashReceived changeGiven=$changeGiven",
                throwable = e
            )
            // The notice is raised on the main dispatcher because the job itself runs on IO.
            withContext(Dispatchers.Main) {
                val errorMessage = appContext.getString(R.string.core_common_cash_drawer_failed)
                CoreProminentNoticeManager.showError(errorMessage)
            }
        }
    }
}
