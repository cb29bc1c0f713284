/*
 * Marks when the order grid viewport is drawn. It emits a trace event, waits for the view's next
 * draw, emits a second event, then logs a perf line with the same detail.
 */
package com.selvero.xyxpos.pos.order

import android.os.SystemClock
import android.view.View
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger

suspend fun View.traceOrderGridViewportDrawn(
    trace: CoreFlowTrace?,
    products: Int,
    attached: Int,
    columns: Int,
    imagesEnabled: Boolean
) {
    val detail ="products=$products attached=$attached columns=$columns imagesEnabled=$imagesEnabled"
    trace?.event("order.grid.viewport_wait_draw", detail)
    awaitNextDraw()
    trace?.event("order.grid.viewport_drawn", detail)
    CoreLogger.perf(
        "PageTrace",
        "order_grid_viewport_drawn" +
                " flow=${trace?.id} $detail elapsedRealtimeMs=${SystemClock.elapsedRealtime()}"
    )
}
