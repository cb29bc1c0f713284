package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun watchShopBinding() {
    // Each new binding generation restarts processing with a fresh round budget.
    ShopDataScope.bindingGenerationState.collectIsolated {
        // With no shop bound, a new generation neither resets the budget nor schedules processing.
        if (ShopDataScope.currentShopIdOrNull() != null) {
            DeskStatusReportQueue.roundBudget.reset()
            DeskStatusReportQueue.scheduleProcess()
        }
    }
}
