/*
 * Reports true when any changed task is a shop setting, shop configuration or payment setting
 * task; an empty collection gives false.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

/**
 * 判断一批已变更的同步任务是否涉及结算配置。
 */
object RealDataSyncSettlementImpactPolicy {
    private val settlementTasks = setOf(
        RealDataSyncTask.SHOP_SETTING,
        RealDataSyncTask.SHOP_CONFIGURATION,
        RealDataSyncTask.PAYMENT_SETTING
    )

    fun affectsSettlementConfig(changedTasks: Collection<RealDataSyncTask>): Boolean {
        return changedTasks.any { task -> task in settlementTasks }
    }
}
