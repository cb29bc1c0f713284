/*
 * Captures the current shop token and, if the first value of the pair allows recovery for that
 * shop, queues a dirty-inventory report from the database with the trigger backend_recovered.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreInternetValidation

internal fun recoverDirtyInventoryIfNeeded(value: Pair<Boolean, CoreInternetValidation>) {
    val token = ShopDataScope.captureTokenOrNull()
    if (canRecoverDirtyInventory(value.first, token?.shopId)) {
        GoodsInventoryReportManager.enqueueOriginalReport(
            CoreDatabaseManager.getDatabase(),
            requireNotNull(token),
            "backend_recovered"
        )
    }
}
