/*
 * Applies a shift snapshot received from elsewhere inside one shop-scoped transaction and returns
 * whether anything was written. It skips versions already accepted and merges the snapshot into
 * the stored shift list. It copies cash values, stamps unclaimed payments with the handover id and
 * records the version. After commit it clears the cash memory cache and advances the
 * shift-snapshot change counter.
 */
package com.selvero.xyxpos.core.data.staff

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.handover.ShiftSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun applyRemoteShiftPayload(
    expectedShopToken: ShopDataScopeToken,
    validate: () -> Unit,
    incoming: PosShiftSessionSnapshot,
    version: JSONObject,
    claimedPaymentIds: List<Long>,
    cash: JSONObject?
): Boolean {
    val database = CoreDatabaseManager.getDatabase()
    val applied = ShopScopedDatabaseTransaction.run(database, expectedShopToken, validate) {
        // An already accepted version makes the whole call a no-op returning false, so a replayed
        // payload changes nothing.
        if (ShiftSnapshotVersions.isAlreadyAccepted(database, incoming.shiftId, expectedShopToken, version)) {
            return@run false
        }
        val dao = database.coreKeyValueDao()
        val current = with(PosShiftSession) { dao.loadShiftRecords(expectedShopToken.shopId) }.toMutableList()
        val index = current.indexOfFirst { it.shiftId == incoming.shiftId }
        val oldSnapshot = current.getOrNull(index)
        // Ids are looked up in batches of 500, and only payments with no handover id yet are kept,
        // so a payment already claimed is never reassigned.
        val paymentIds = claimedPaymentIds
            .chunked(500)
            .flatMap { ids ->
                database.orderPaymentDao().getByIds(ids, incoming.shopId)
                    .filter { it.handoverId == null }
                    .mapNotNull { it.id }
            }
        // Claiming payments needs a handed-over snapshot with a positive handover id; a null id
        // throws here, inside the transaction.
        require(paymentIds.isEmpty() || (incoming.handedOver && requireNotNull(incoming.handoverId) > 0L)) {
            "交班支付归属与已确认班次不匹配"
        }
        val localCash = ShiftCashStore.snapshot(database, incoming.shiftId, incoming.shopId)
        // Cash counts as changed only when incoming cash is present and its "reserve" or
        // "modified" string differs from the local value.
        val cashChanged = cash != null && listOf("reserve", "modified").any {
            localCash.getString(it) != cash.getString(it)
        }
        // With nothing to change, the version is still recorded so the payload is skipped earlier
        // next time, but no change is signalled.
        if (oldSnapshot == incoming && paymentIds.isEmpty() && !cashChanged) {
            ShiftSnapshotVersions.record(database, incoming.shiftId, expectedShopToken, version)
            return@run false
        }
        // An unknown shift id is appended; a known one is replaced in place.
        if (index < 0) current += incoming else current[index] = incoming
        with(PosShiftSession) { dao.saveShiftRecords(current, expectedShopToken.shopId) }
        if (cash != null) {
            ShiftCashStore.applySnapshot(database, incoming.shiftId, incoming.shopId, cash)
        }
        paymentIds.chunked(500).forEach { ids ->
            database.orderPaymentDao().updateHandoverId(ids, requireNotNull(incoming.handoverId), incoming.shopId)
        }
        ShiftSnapshotVersions.record(database, incoming.shiftId, expectedShopToken, version)
        true
    }
    // Runs only after the transaction returned true, so a rolled-back or no-op apply leaves cache
    // and counter untouched.
    if (applied) {
        ShiftCashStore.clearMemoryCache()
        HandoverDataChangeStore.advanceCommittedChange(
            incoming.shopId,
            HandoverDataChangeSource.SHIFT_SNAPSHOT
        )
    }
    return applied
}
