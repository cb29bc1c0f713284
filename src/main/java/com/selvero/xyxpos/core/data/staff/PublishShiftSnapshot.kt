/*
 * Reads, on the IO dispatcher, the order payments stored under the handover id and the snapshot's
 * shop.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun publishShiftSnapshot(
    committedHandoverId: Long?,
    snapshot: PosShiftSessionSnapshot,
): List<Long> = withContext(Dispatchers.IO) {
    val database = CoreDatabaseManager.database
    // committedHandoverId may be null and is passed through as is. Null entity ids are dropped and
    // the rest are sorted ascending.
    database.orderPaymentDao().getByHandoverId(committedHandoverId, snapshot.shopId)
        .mapNotNull { entity -> entity.id }
        .sorted()
}
