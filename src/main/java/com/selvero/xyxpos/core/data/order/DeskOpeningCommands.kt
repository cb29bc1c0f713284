/*
 * Opens a desk by building a DeskOpeningCommand, storing it as a pending key-value entry and
 * passing it to the `submit` function installed from outside. A retry for the same shop, source
 * device and desk reuses the stored command, so it resolves to the same command id and record id.
 * The one exception is a stored command whose receipt is present but whose record is no longer the
 * desk's active record; a fresh command replaces it. After `submit` returns, the record and its
 * receipt are checked against the command and the pending entry is cleared. A null record also
 * clears the pending entry and throws DeskOpeningRejectedException.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.corebase.R
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DeskOpeningCommands {
    /**
     * Installed from outside; while it is null, `open` fails with MASTER_UNAVAILABLE. Volatile
     * makes a value set on another thread visible to the IO thread that reads it.
     */
    @Volatile
    var submit: (suspend (CoreRoomDatabase, DeskOpeningCommand, ShopDataScopeToken) -> DeskRecordEntity?)? = null
    /**
     * A pending key is prefix plus `shopId:sourceSn:deskId`, so each shop, source device and desk
     * holds at most one pending opening. For example, shop 7, source "A1" and desk 3 give
     * "pending_desk_open:7:A1:3".
     */
    private const val PENDING_PREFIX = "pending_desk_open:"

    /**
     * Receipt keys are made by `receiptKey` and end in the command id rather than the desk id.
     */
    const val RECEIPT_PREFIX = "desk_open_receipt:"

    suspend fun open(
        database: CoreRoomDatabase,
        deskId: Long,
        dinerNumber: Int,
        memberId: Long?,
        memberText: String,
        serviceStaffText: String,
        remark: String,
        token: ShopDataScopeToken,
        diningQueueTicketId: String? = null,
        fromQueueTerminal: Boolean = false,
        validateSource: () -> Unit = {},
    ): DeskRecordEntity {
        // The caller's context, checked for cancellation throughout the IO work
        val execution = coroutineContext
        return withContext(Dispatchers.IO) {
            // Checks cancellation of the caller's context, the published shop binding and the
            // caller's source check. It runs at the start, inside the transaction, after `submit`
            // and before returning, so any of these failing aborts at each point.
            fun validate() {
                execution.ensureActive()
                ShopDataScope.requirePublishedBinding(token)
                validateSource()
            }
            validate()
            // An opening from a queue terminal may carry only a queue ticket. It also needs the
            // captured DINING_QUEUE device purpose to hold this same token.
            if (fromQueueTerminal) {
                require(
                    diningQueueTicketId != null &&
                        memberId == null &&
                        memberText.isEmpty() &&
                        serviceStaffText.isEmpty() &&
                        remark.isEmpty()
                )
                val devicePurpose = CoreDevicePurposeLifecycle.capture(
                    BackendDeviceType.DINING_QUEUE
                )
                check(devicePurpose?.token == token)
            }
            // Read once, so a reassignment during the call cannot change which function is used.
            val submitCommand = submit ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
            val sourceSn = OrderSyncBridge.currentLocalSn()
            require(sourceSn.isNotBlank()) { "开桌命令缺少来源设备" }
            val pendingKey = "$PENDING_PREFIX${token.shopId}:$sourceSn:$deskId"
            // Reading the pending entry and writing a new one run in one transaction, so both
            // happen under the same shop binding.
            val command = ShopScopedDatabaseTransaction.run(database, token, ::validate) {
                val pending = database.coreKeyValueDao().getByKey(pendingKey)
                    ?.value
                    ?.let { JSONObject(it) }
                    ?.let(DeskOpeningCommand::decode)
                if (pending != null) {
                    require(
                        pending.shopId == token.shopId &&
                            pending.sourceSn == sourceSn &&
                            pending.deskId == deskId
                    )
                }
                // True only when the stored receipt equals the pending command's exact encoded
                // JSON.
                val receiptPersisted = pending?.let {
                    database.coreKeyValueDao().getByKey(receiptKey(it))?.value ==
                        it.encode().toString()
                } == true
                // The pending command was completed, but its record is no longer the desk's active one
                val requiresReplayValidation = pending != null &&
                    receiptPersisted &&
                    database.deskRecordDao().getById(pending.recordId, token.shopId) != null &&
                    database.deskRecordDao().getActiveByDeskId(deskId, token.shopId)
                        ?.id != pending.recordId
                // On a retry, `dinerNumber`, `memberId` and the ticket must match the stored
                // command. The text fields are not compared, and the stored command is returned
                // unchanged.
                if (pending != null && !requiresReplayValidation) {
                    require(
                        pending.dinerNumber == dinerNumber &&
                            pending.memberId == memberId &&
                            pending.diningQueueTicketId == diningQueueTicketId
                    ) { "原开桌请求尚未确认，请先重试原操作" }
                    return@run pending
                }
                // Queue-terminal commands carry no operator. Any other opening needs a resolved
                // operator with a positive id, or it fails with the sign-in-again message.
                val operator = if (fromQueueTerminal) {
                    null
                } else {
                    OrderProcessOperatorResolver
                        .resolve(database, token, memberId)
                        ?.takeIf { it.first > 0L }
                        ?: throw IllegalStateException(
                            CoreDatabaseManager.applicationContext.getString(
                                R.string.core_request_sign_in_again
                            )
                        )
                }
                DeskOpeningCommand(
                    commandId = UUID.randomUUID().toString(),
                    shopId = token.shopId,
                    sourceSn = sourceSn,
                    recordId = GenerateUtils.generateDeskRecordId(DeviceIdentifierUtils.cachedDeviceSn()),
                    deskId = deskId,
                    dinerNumber = dinerNumber,
                    memberId = memberId,
                    memberText = memberText,
                    serviceStaffText = serviceStaffText,
                    remark = remark,
                    operatorId = operator?.first,
                    operatorName = operator?.second,
                    diningQueueTicketId = diningQueueTicketId
                ).also { command ->
                    command.requireValid()
                    // Overwrites any earlier pending entry under this key, including one that
                    // needed replay validation.
                    database.coreKeyValueDao().insertOrReplace(
                        CoreKeyValueEntity(pendingKey, command.encode().toString())
                    )
                }
            }
            // Runs outside the transaction above.
            val record = submitCommand(database, command, token)
            validate()
            // A null record means the opening was refused. Clearing the pending entry lets the
            // next attempt build a new command.
            if (record == null) {
                DeskCommandCompletion.clearPending(
                    db = database,
                    token = token,
                    key = pendingKey,
                    value = command.encode().toString()
                )
                throw DeskOpeningRejectedException()
            }
            // If the record or receipt checks fail, the pending entry is not cleared, so a retry
            // reuses the same command.
            require(
                record.id == command.recordId &&
                    record.deptId == token.shopId &&
                    record.deskId == deskId
            )
            require(
                database.coreKeyValueDao().getByKey(receiptKey(command))?.value ==
                    command.encode().toString()
            )
            DeskCommandCompletion.clearPending(
                db = database,
                token = token,
                key = pendingKey,
                value = command.encode().toString()
            )
            validate()
            record
        }
    }

    /**
     * For example, shop 7, source "A1" and command id "c" give "desk_open_receipt:7:A1:c".
     */
    fun receiptKey(command: DeskOpeningCommand): String =
        "$RECEIPT_PREFIX${command.shopId}:${command.sourceSn}:${command.commandId}"
}
