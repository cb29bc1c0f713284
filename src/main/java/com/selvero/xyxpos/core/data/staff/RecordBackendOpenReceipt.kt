/*
 * Stores the backend's handover id on a locally opened shift inside a shop-scoped database
 * transaction. The shop's shift list is loaded, the matching shift is checked, updated and saved
 * back. A handover data change is announced only after the transaction call returns, and only if
 * the list was rewritten.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recordBackendOpenReceipt(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    shift: PosShiftSessionSnapshot,
    remoteId: Long,
): PosShiftSessionSnapshot = withContext(Dispatchers.IO) {
    // This is set only when the list is rewritten, and it is read after the transaction so the
    // change signal follows the write.
    var committedLocalChange = false
    val committedShift = ShopScopedDatabaseTransaction.run(
        database = database,
        token = token,
        validateOrigin = {
            ShopDataScope.requirePublishedBinding(token)
        },
        block = {
            val keyValueDao = database.coreKeyValueDao()
            val records = with(PosShiftSession) { keyValueDao.loadShiftRecords(token.shopId) }.toMutableList()
            val existingIndex = records.indexOfFirst { it.shiftId == shift.shiftId && it.staffId == shift.staffId }
            require(existingIndex >= 0) { "开班回执缺少原班次" }
            val existing = records[existingIndex]
            require(
                requireNotNull(existing.backendOpenRequest).identifiesSameShift(requireNotNull(shift.backendOpenRequest)),
            ) { "开班回执身份已变化" }
            if (existing.backendOpenHandoverId != null) {
                // A stored id that differs from remoteId throws IllegalArgumentException, which
                // aborts the block without saving.
                require(existing.backendOpenHandoverId == remoteId) { "开班回执主键冲突" }
            }
            if (existing.backendOpenHandoverId == remoteId) {
                // The same id is already stored, so a repeated receipt writes nothing and signals
                // no change.
                existing
            } else {
                // For example, with a stored id of null and remoteId 42, the copy holds 42 and
                // replaces the entry at its original index. The whole list is then saved.
                val updated = existing.copy(backendOpenHandoverId = remoteId)
                records[existingIndex] = updated
                with(PosShiftSession) { keyValueDao.saveShiftRecords(records, token.shopId) }
                committedLocalChange = true
                updated
            }
        },
    )
    if (committedLocalChange) {
        HandoverDataChangeStore.advanceCommittedChange(
            token.shopId,
            HandoverDataChangeSource.SHIFT_SNAPSHOT,
        )
    }
    committedShift
}
