/*
 * Runs one staff member's shift handover. Under an exclusive gate it checks the origin, the master
 * role and that the shift belongs to this shop and staff. It then either reuses a handover record
 * already stored for the shift or, before planning a new one, checks the employee and the backend
 * open identity. In a shop-scoped transaction it re-reads the state, commits, and returns the shop
 * id, the encoded record and the confirmed shift. After the gate releases it advances the change
 * marker and requests publication recovery and reporting.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.PosShiftSession

import org.json.JSONObject

internal suspend fun handoverExecuteBlock(
    input: JSONObject,
    session: ShiftExecutionSession,
    token: ShopDataScopeToken,
    validateOrigin: () -> Unit,
    sourceProvider: () -> HandoverCommandSource?,
): JSONObject {
        val staffId = input.getLong("staffId")
        val database: CoreRoomDatabase = CoreDatabaseManager.getDatabase()
        // Calls are gated on the pair of session and staff id, so one staff member's handovers in
        // a session do not overlap.
        val response = HandoverBusinessCommands.gate.runExclusive(session to staffId) {
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
            val shiftId = input.getString("shiftId")
            val preflight = requireNotNull(PosShiftSession.loadShiftById(database, token, shiftId))
            require(
                preflight.shopId == token.shopId &&
                    preflight.staffId == staffId
            )
            // For shop 7 and shift "s1" the key is "master_handover_command:v1:7:s1", so each shop
            // and shift pair has one record slot.
            val key = "master_handover_command:v1:${token.shopId}:${preflight.shiftId}"
            val coreKeyValueDao = database.coreKeyValueDao()
            // A stored value counts only if it decodes for this shop and shift. An undecodable
            // value counts as no record, and a new plan is made.
            val hasPriorRecord = coreKeyValueDao.getByKey(key)
                ?.let { stored -> HandoverRecoveryStore.decodeStoredRecord(token.shopId, preflight.shiftId, stored.value) != null }
                ?: false
            // When a record exists, no source is fetched and the closed check is skipped, so a
            // repeated call for that shift is not rejected with SHIFT_ALREADY_CLOSED.
            val source = if (hasPriorRecord) {
                null
            } else {
                check(!preflight.handedOver) { "SHIFT_ALREADY_CLOSED" }
                sourceProvider()
            }
            if (!hasPriorRecord) {
                validateOrigin()
                val employee = requireNotNull(
                    database.employeeUserDao().getById(staffId, token.shopId),
                )
                require(employee.isAvailable())
                validateOrigin()
                requireNotNull(source)
                // The backend open identity is ensured before the transaction. It uses the device
                // id and serial from the fetched source.
                PosShiftSession.ensureBackendOpenIdentityBlocking(
                    database = database,
                    shift = preflight,
                    token = token,
                    validateOrigin = validateOrigin,
                ) {
                    HandoverShiftOpenSource(
                        deviceId = source.deviceId,
                        deviceSn = source.deviceSn,
                    )
                }
                validateOrigin()
            }
            // The setting only affects the planner, which runs only when no record was found.
            val includeMemberBalanceInHandover = if (hasPriorRecord) {
                false
            } else {
                ShopOrderFlowSettingsStore.read(database, token).includeMemberBalanceInHandover
            }

            ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
                validateOrigin()
                // Re-read inside the transaction so the checks see the committed state.
                val shift = requireNotNull(PosShiftSession.loadShiftById(database, token, preflight.shiftId))
                // If there is no stored record, the closed state and employee availability are
                // checked again against the committed data before the planner builds a new record.
                var current = HandoverRecoveryStore.load(coreKeyValueDao, token.shopId, preflight.shiftId)
                if (current == null) {
                    check(!shift.handedOver) { "SHIFT_ALREADY_CLOSED" }
                    val employee = requireNotNull(
                        database.employeeUserDao().getById(staffId, token.shopId),
                    )
                    require(employee.isAvailable())
                    val planner = requireNotNull(HandoverBusinessCommands.prepare) {
                        "HANDOVER_PLANNER_UNAVAILABLE"
                    }
                    requireNotNull(source)
                    current = planner(
                        database,
                        token,
                        shift,
                        source,
                        includeMemberBalanceInHandover,
                    )
                }
                val prepared = current
                // A record whose shop, shift or staff id differs from this call fails here, before
                // anything is committed.
                require(prepared.matchesShiftIdentity(token.shopId, preflight.shiftId, staffId)) {
                    "HANDOVER_RECEIPT_IDENTITY_CONFLICT"
                }
                // The commit runs inside the surrounding transaction, and its returned shift is
                // what the response encodes.
                val receipt = HandoverBusinessCommands.commitInCurrentTransaction(database, prepared, token)
                JSONObject()
                    .put("shopId", token.shopId)
                    .put("record", HandoverRecoveryStore.encode(prepared))
                    .put(
                        "shift",
                        PosShiftSession.encodeConfirmedShift(
                            shift = receipt,
                            token = token,
                            validateOrigin = validateOrigin,
                            database = database,
                        ),
                    )
            }
        }
        // These steps run only after the gate and transaction return without throwing, so they act
        // on committed data.
        HandoverDataChangeStore.advanceCommittedChange(
            shopId = token.shopId,
            source = HandoverDataChangeSource.SHIFT_SNAPSHOT,
        )
        HandoverBusinessCommands.requestPublicationRecovery(database, token)
        HandoverReportQueue.request(database, token)
        return response
}
