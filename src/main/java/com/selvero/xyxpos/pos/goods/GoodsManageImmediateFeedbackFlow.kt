/*
 * Orders inventory and status changes so the user sees feedback before slower work runs. The
 * commit applies the local change, then refreshes the UI, then schedules sync, all within one
 * trace.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.log.CoreFlowTrace

internal suspend fun commitGoodsManageInventoryChange(
    applyLocalChange: suspend () -> Unit,
    onLocalChangeCommitted: () -> Unit,
    scheduleSynchronization: () -> Unit,
) {
    // Joins the caller's active trace if there is one, otherwise starts its own.
    val trace = CoreFlowTrace.current() ?: CoreFlowTrace.start("goods.inventory.commit")
    trace.run("inventory.action") {
        trace.run("inventory.confirm_and_commit") {
            applyLocalChange()
        }
        trace.span("inventory.publish_ui_refresh") {
            onLocalChangeCommitted()
        }
        trace.span("inventory.schedule_sync") {
            scheduleSynchronization()
        }
    }
}

internal fun beginGoodsManageStatusChange(
    dismissDialog: () -> Unit,
    submitInBackground: () -> Unit,
) {
    // Dismisses first, so the dialog closes before any background submission begins.
    dismissDialog()
    submitInBackground()
}
