/*
 * Returns the staff member's open shift for a shop, creating one when none exists. First it runs
 * recovery on each stored shift of that staff member not yet handed over, then checks that the
 * staff record exists and is available. It next looks for an active shift without creating one.
 * Only if none is found does it build an open request from a random source shift id, the device id
 * and a UTC begin time, then retries with creation allowed. Every database step runs in a
 * shop-scoped transaction guarded by the origin validation, which is also rerun between steps.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.UUID
import kotlin.coroutines.CoroutineContext

internal suspend fun ensureOnMasterShift(
    token: ShopDataScopeToken,
    staffId: Long,
    session: ShiftExecutionSession,
    execution: CoroutineContext,
    validateOrigin: () -> Unit,
    sourceSn: String,
    sourceDeviceId: () -> Long
): PosShiftSessionSnapshot {
    val db = CoreDatabaseManager.getDatabase()

    // Returns the staff member's active shift; opens a new one from identity when none exists.
    fun existingOrCreate(
        identity: HandoverShiftOpenRequest?,
        startedAt: Long? = null
    ): PosShiftSessionSnapshot? {
        // Set inside the transaction and read after it, so the change notice fires only when a new
        // record was committed.
        var created = false
        val result = ShopScopedDatabaseTransaction.run(db, token, {
            PosShiftSession.ensureOnMasterValidate(execution, validateOrigin, token)
        }) {
            val dao = db.coreKeyValueDao()
            val records = with(PosShiftSession) { dao.loadShiftRecords(token.shopId) }.toMutableList()
            val active = selectActiveStaffShift(records, staffId)
            val index = records.indexOfFirst { it.shiftId == active?.shiftId }
            val snapshot = if (index >= 0) {
                records[index]
            } else {
                // A lookup-only call with no identity returns null instead of creating.
                if (identity == null) {
                    return@run null
                }
                // Staff is checked again inside the transaction, so a record removed or disabled
                // since the outer check fails here.
                val staff = requireNotNull(db.employeeUserDao().getById(staffId, token.shopId)) {
                    "SHIFT_STAFF_MISSING"
                }
                require(staff.isAvailable()) { "SHIFT_STAFF_UNAVAILABLE" }
                // Falls back from name to nickname to username, skipping blank values; for example
                // a blank name with nickname "Ann" yields "Ann".
                val name = staff.name?.takeIf { it.isNotBlank() }
                    ?: staff.nickname?.takeIf { it.isNotBlank() }
                    ?: staff.username
                    ?: ""
                val role = staff.roleName ?: staff.roleCode ?: ""
                // Creating needs a start time alongside the identity; a missing one throws.
                val startTime = requireNotNull(startedAt)
                // A new shift starts with end time 0, not handed over, tagged with the source
                // serial and the open request.
                PosShiftSessionSnapshot(
                    token.shopId,
                    identity.sourceShiftId,
                    staffId,
                    name,
                    role,
                    startTime,
                    0L,
                    false,
                    sourceSn,
                    backendOpenRequest = identity
                )
            }
            if (index < 0) {
                records.add(snapshot)
                with(PosShiftSession) { dao.saveShiftRecords(records, token.shopId) }
                created = true
            }
            snapshot
        }
        if (created) {
            HandoverDataChangeStore.advanceCommittedChange(token.shopId, HandoverDataChangeSource.SHIFT_SNAPSHOT)
        }
        return result
    }

    // Read outside any transaction; validation is rerun before each recovery.
    val stale = with(PosShiftSession) { db.coreKeyValueDao().loadShiftRecords(token.shopId) }
        .filter { it.staffId == staffId && !it.handedOver }
    stale.forEach { old ->
        PosShiftSession.ensureOnMasterValidate(execution, validateOrigin, token)
        HandoverBusinessCommands.recoverAcceptedShift(db, old, token, session)
    }
    val staff = requireNotNull(db.employeeUserDao().getById(staffId, token.shopId)) {
        "SHIFT_STAFF_MISSING"
    }
    require(staff.isAvailable()) { "SHIFT_STAFF_UNAVAILABLE" }
    existingOrCreate(null)?.let { return it }
    PosShiftSession.ensureOnMasterValidate(execution, validateOrigin, token)
    // The device id is fetched between validations, so an origin change during the lookup stops
    // before a shift opens.
    val localDeviceId = sourceDeviceId()
    PosShiftSession.ensureOnMasterValidate(execution, validateOrigin, token)
    val startedAt = System.currentTimeMillis()
    val identity = HandoverShiftOpenRequest(
        sourceShiftId = UUID.randomUUID().toString(),
        deviceId = localDeviceId,
        deviceSn = sourceSn,
        empId = staffId,
        beginTime = CoreTimeManager.formatUtcDateTime(startedAt)
    )
    // The transaction rereads the records, so if another caller opened a shift meanwhile, that
    // shift is returned and this identity goes unused.
    return requireNotNull(existingOrCreate(identity, startedAt))
}
