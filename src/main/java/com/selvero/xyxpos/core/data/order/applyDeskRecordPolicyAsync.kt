/*
 * Registers a desk record for automatic table clearing through AutoTableClearCoordinator as a
 * best-effort step: any failure other than cancellation is logged under the AutoTableClear tag and
 * swallowed, so the caller never sees it.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun applyDeskRecordPolicyAsync(
    context: Context,
    database: CoreRoomDatabase,
    recordId: Long,
    token: ShopDataScopeToken
) {
    runCatching {
        AutoTableClearCoordinator.scheduleRecord(context.applicationContext, database, recordId, token)
    }.onFailure { throwable ->
        // Cancellation is propagated, not logged
        if (throwable is CancellationException) throw throwable
        // The message carries recordId and token so a failed registration can be traced.
        CoreLogger.e("AutoTableClear", "待清台登记失败 recordId=$recordId token=$token", throwable)
    }
}
