/*
 * Warms data for several POS screens one at a time after the menu's first frame. Each step runs
 * through warmTask, which times it, logs success or failure, and absorbs ordinary errors so one
 * failed step does not stop the rest. Between steps the sequence pauses for a fixed delay and then
 * waits until the page transition gate is idle, so warming does not overlap screen transitions.
 * Cancelling the calling coroutine stops the chain at the current step.
 */
package com.selvero.xyxpos.pos

import android.content.Context
import android.os.SystemClock
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.order.OrderPageStateFactory
import com.selvero.xyxpos.pos.order.StartOrderStaticBitmapStore
import com.selvero.xyxpos.pos.orderlist.StoreOrderRuntimeData
import com.selvero.xyxpos.pos.goods.GoodsManageRuntimeCache
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreferenceStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal object PosOperationalUiPreloader {

    private const val TAG = "PosUiPreload"
    private const val ORDER_BITMAP_PRELOAD_DELAY_MILLIS = 250L
    private const val FREQUENT_PAGE_PRELOAD_DELAY_MILLIS = 350L
    private const val SECONDARY_PAGE_PRELOAD_DELAY_MILLIS = 250L
    private const val OTHER_PAGE_PRELOAD_DELAY_MILLIS = 250L

    suspend fun preloadAfterMenuFirstFrame(context: Context) {
        warmTask("product_display_preference") {
            // Only this step is moved to the IO dispatcher; the other steps run on the caller's
            // dispatcher.
            withContext(Dispatchers.IO) {
                ProductListDisplayPreferenceStore.load(context.applicationContext)
            }
        }
        // The fixed pauses add up to 250 + 350 + 250 + 250 = 1100 ms before the last step, plus
        // any time spent waiting on the gate.
        delay(ORDER_BITMAP_PRELOAD_DELAY_MILLIS)
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("order_static_bitmaps") {
            StartOrderStaticBitmapStore.preload(context.applicationContext)
        }
        delay(FREQUENT_PAGE_PRELOAD_DELAY_MILLIS)
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("start_order_page") {
            OrderPageStateFactory.loadStartOrderPageState("")
        }
        delay(SECONDARY_PAGE_PRELOAD_DELAY_MILLIS)
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("store_order_list") {
            StoreOrderRuntimeData.warmListUiState()
        }
        delay(OTHER_PAGE_PRELOAD_DELAY_MILLIS)
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("goods_manage_page") {
            GoodsManageRuntimeCache.warm()
        }
    }

    private suspend fun warmTask(
        name: String,
        action: suspend () -> Unit,
    ) {
        val startedAt = SystemClock.elapsedRealtime()
        val result = try {
            action()
            Result.success(Unit)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // Elapsed time is logged only on success, and a failure with a null message logs an empty
        // error text.
        if (result.isSuccess) {
            CoreLogger.perf(
                TAG,
                "task=$name result=success cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        }
        result.exceptionOrNull()?.let { error ->
            CoreLogger.w(TAG, "task=$name result=failed error=${error.message.orEmpty()}")
        }
    }
}
