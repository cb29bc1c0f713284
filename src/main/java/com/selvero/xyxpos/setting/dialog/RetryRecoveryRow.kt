/*
 * Retries the order report for a single displayed row under the given shop scope token. It throws
 * IllegalStateException when the queue reports that the retry was not accepted.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

internal fun retryRecoveryRow(
    expected: ShopDataScopeToken,
    row: RecoveryTaskRowUiState
) {
    ShopDataScope.withUnchanged(expected) {
        check(OrderReportQueue.retry(row.id.toLong()))
    }
}
