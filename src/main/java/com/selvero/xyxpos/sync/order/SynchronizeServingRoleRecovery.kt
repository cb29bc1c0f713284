/*
 * Runs serving-role recovery for one shop as a single named step that notifies
 * OrderSyncTaskService of the serving master decision, and logs any step failure with that
 * decision.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncRoleDecision

internal suspend fun synchronizeServingRoleRecovery(
    shopToken: ShopDataScopeToken,
    convergenceKey: String,
    validate: () -> Unit,
    decision: SyncRoleDecision,
) {
    // The key joins the shop token and the convergence key with a pipe, so T and K give "T|K";
    // validate is passed straight to recover.
    OrderSyncTaskService.servingRoleRecovery.recover(
        key = "$shopToken|$convergenceKey",
        steps = listOf(
            "servingMaster" to suspend {
                OrderSyncTaskService.notifyServingMasterRole(decision)
            },
        ),
        validate = validate,
        failed = { step, cause ->
            CoreLogger.e("OrderSyncTaskService", "主机职责切换失败 step=$step decision=$decision", cause)
        },
    )
}
