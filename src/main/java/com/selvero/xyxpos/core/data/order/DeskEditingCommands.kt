/*
 * Applies edits to an open desk record (diners, remark, member, service staff, cancel, move) as
 * commands that can be retried without being applied twice. edit() runs on the calling device. It
 * hashes the command content to find or register a pending command in the key-value store, passes
 * it to the submit hook, then checks the returned record and its receipt before clearing the
 * pending entry. commit() applies a command when this device holds local authority. Inside one
 * prepared mutation it either replays an existing receipt or builds the record, desk status,
 * process rows and receipt in the same batch. Both paths recheck coroutine cancellation and the
 * published shop binding around their main steps.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordMutationPolicy
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.CoroutineContext

object DeskEditingCommands {
    /**
     * Prefix for receipt keys. A receipt holds the encoded command, and when one exists commit()
     * returns the stored record instead of applying the command again.
     */
    const val RECEIPTS = "desk_edit_receipt:"
    /**
     * Prefix for pending-intent keys, built from shop, actor and content digest. The entry keeps
     * the chosen command until edit() settles its outcome.
     */
    private const val PENDING = "pending_desk_edit:"
    /**
     * Hook that edit() uses to deliver a queued command and get back the resulting record. While
     * it is unset, edit() fails with MASTER_UNAVAILABLE after the intent has already been stored.
     * A null result counts as a rejection and clears the intent.
     */
    @Volatile
    var submit: (suspend (CoreRoomDatabase, DeskEditingCommand, ShopDataScopeToken) -> DeskRecordEntity?)? =
        null

    /**
     * Example: shopId 7, sourceSn A1 and commandId u give desk_edit_receipt:7:A1:u.
     */
    fun receiptKey(c: DeskEditingCommand): String = "$RECEIPTS${c.shopId}:${c.sourceSn}:${c.commandId}"

    /**
     * Turns one edit request into a pending command, submits it and returns the record the
     * submitter reports. It throws DeskEditingRejectedException when no suitable record exists or
     * the submitter returns null.
     */
    suspend fun edit(
        db: CoreRoomDatabase,
        deskId: Long,
        kind: DeskEditingKind,
        text: String?,
        number: Long?,
        token: ShopDataScopeToken
    ): DeskRecordEntity {
        // The caller's context is captured before switching to IO, so later checks test the
        // caller's Job and not only the IO block.
        val execution = coroutineContext
        return withContext(Dispatchers.IO) {
            ensureExecutionValid(execution, token)
            val actor = OrderSyncBridge.currentLocalSn()
            // A blank local source SN fails here with IllegalArgumentException, because it is part
            // of both the intent key and the receipt key.
            require(actor.isNotBlank())
            // For CANCEL and MOVE the record may already be closed. Falling back to the latest
            // closed, unordered record on this desk lets a repeat request rebuild the same command
            // content after the first one took effect.
            val current = db.deskRecordDao().getActiveByDeskId(deskId, token.shopId)
                ?: if (kind == DeskEditingKind.CANCEL || kind == DeskEditingKind.MOVE) {
                    db.deskRecordDao().getLatestClosedUnorderedPerDesk(token.shopId)
                        .firstOrNull { it.deskId == deskId }
                } else {
                    null
                }
                ?: throw DeskEditingRejectedException()
            // commandId and operator fields are left empty so the digest below depends only on
            // what is being edited. Repeating the same edit therefore yields the same intent key.
            val desired = DeskEditingCommand(
                commandId = "", shopId = token.shopId, sourceSn = actor, deskId = deskId,
                recordId = requireNotNull(current.id), kind = kind, text = text.orEmpty().truncateOrderDisplayText(4_096),
                number = number, operatorId = null, operatorName = null
            )
            // 以命令内容摘要作为待提交键，重试时沿用同一条命令
            val identity = MessageDigest.getInstance("SHA-256")
                .digest(desired.encode().toString().toByteArray())
                .toHexString()
            // Example: shop 7, actor A1 and digest d give pending_desk_edit:7:A1:d.
            val intentKey = "$PENDING${token.shopId}:$actor:$identity"
            // The validation callback lets the transaction stop if the caller is cancelled or the
            // shop binding changes.
            val queued = ShopScopedDatabaseTransaction.run(db, token, { ensureExecutionValid(execution, token) }) {
                val pending = db.coreKeyValueDao().getByKey(intentKey)?.value
                    ?.let { DeskEditingCommand.decode(JSONObject(it)) }
                // A stored command under this key must match the request once the per-attempt
                // fields are blanked. Any mismatch fails with IllegalArgumentException instead of
                // submitting different content.
                require(
                    pending == null ||
                        pending.copy(commandId = "", operatorId = null, operatorName = null, targetRecordId = null) == desired
                )
                // True only when the pending command already has a receipt whose value matches it
                // exactly, meaning it was already applied.
                val retryable = pending?.let { entry ->
                    db.coreKeyValueDao().getByKey(receiptKey(entry))?.value == entry.encode().toString()
                } == true
                // 尚无回执的命令以及取消、移桌命令直接沿用已登记的命令
                pending
                    ?.takeIf { !retryable || kind == DeskEditingKind.CANCEL || kind == DeskEditingKind.MOVE }
                    ?: run {
                        // The operator is resolved only when a new command is minted. A reused
                        // pending command keeps the operator it was first stored with.
                        val operator = OrderProcessOperatorResolver.resolve(db, token, null)
                        // A fresh UUID gives the command its own receipt identity. For MOVE, the
                        // new record id on the target desk is generated once here and stored with
                        // the command, so a replay points at the same row.
                        desired.copy(
                            commandId = UUID.randomUUID().toString(),
                            operatorId = operator?.first,
                            operatorName = operator?.second,
                            targetRecordId = if (kind == DeskEditingKind.MOVE) {
                                GenerateUtils.generateDeskRecordId(DeviceIdentifierUtils.cachedDeviceSn())
                            } else {
                                null
                            }
                        ).also {
                            // Validation runs before the intent is written, so an invalid command
                            // is never persisted.
                            it.requireValid()
                            db.coreKeyValueDao().insertOrReplace(
                                CoreKeyValueEntity(intentKey, it.encode().toString())
                            )
                        }
                    }
            }
            // A missing hook throws IllegalArgumentException with MASTER_UNAVAILABLE and leaves
            // the intent entry in place.
            val authoritative = requireNotNull(submit) {
                "MASTER_UNAVAILABLE"
            }(db, queued, token)
            // This check sits after the possibly long submit call, so a result is not acted on if
            // the caller was cancelled or the shop changed meanwhile.
            ensureExecutionValid(execution, token)
            // On rejection the intent is cleared against the exact encoded command, then the
            // caller gets DeskEditingRejectedException.
            if (authoritative == null) {
                DeskCommandCompletion.clearPending(db, token, intentKey, queued.encode().toString())
                throw DeskEditingRejectedException()
            }
            // Elvis binds tighter than ==, so the id is compared with targetRecordId when set,
            // otherwise with recordId. For MOVE the expected desk is the target stored in number.
            require(
                authoritative.id == queued.targetRecordId ?: queued.recordId &&
                    authoritative.deptId == token.shopId &&
                    authoritative.deskId == (if (kind == DeskEditingKind.MOVE) queued.number else deskId)
            )
            val receiptKey = receiptKey(queued)
            val receipt = db.coreKeyValueDao().getByKey(receiptKey)
            // A matching receipt must exist locally before the intent is dropped; otherwise this
            // fails with IllegalArgumentException and the intent stays for a retry.
            require(receipt?.value == queued.encode().toString())
            DeskCommandCompletion.clearPending(db, token, intentKey, queued.encode().toString())
            ensureExecutionValid(execution, token)
            authoritative
        }
    }

    /**
     * Throws CancellationException if the captured Job is no longer active, then requires the
     * token's shop binding to still be published.
     */
    private fun ensureExecutionValid(
        execution: CoroutineContext,
        token: ShopDataScopeToken
    ) {
        execution.ensureActive()
        ShopDataScope.requirePublishedBinding(token)
    }

    /**
     * Applies one command under local authority and returns the resulting record.
     * validateExecution is called before, inside and after the prepared mutation.
     */
    fun commit(
        db: CoreRoomDatabase,
        command: DeskEditingCommand,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): DeskRecordEntity {
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        command.requireValid()
        require(command.shopId == token.shopId)
        // Fails with IllegalStateException unless this device is the local mutation authority.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        // consistentDeskRead is requested because the branches below read desk records and desk
        // info that must agree with the batch being built.
        val prepared = ConfirmedLocalMutation.runPrepared(db, token, consistentDeskRead = true) { currentToken, batch ->
            validateExecution()
            // The token passed into the mutation must be the same one the command was checked
            // against.
            require(currentToken == token)
            val key = receiptKey(command)
            // A matching receipt means the command was already applied. The stored record is
            // returned with an empty request list, and nothing is written.
            db.coreKeyValueDao().getByKey(key)?.let { receipt ->
                require(receipt.value == command.encode().toString()) { "桌台命令身份对应的输入不一致" }
                val completed = requireNotNull(
                    db.deskRecordDao().getById(
                        command.targetRecordId ?: command.recordId,
                        token.shopId
                    )
                )
                return@runPrepared PreparedLocalMutation(batch.build(), JSONArray(), completed)
            }
            // The active record must still be the one the command names and must carry no order (a
            // null orderId counts as 0).
            val current = db.deskRecordDao().getActiveByDeskId(command.deskId, token.shopId)
                ?.takeIf {
                    it.id == command.recordId &&
                        (it.orderId ?: 0L) <= 0L
                }
            if (current == null) {
                if (command.kind == DeskEditingKind.MOVE) {
                    throw OrderMoveDeskFailure(OrderMoveDeskFailureReason.SOURCE_CHANGED, "原桌开桌记录已变化")
                }
                throw DeskEditingRejectedException()
            }
            if (command.kind == DeskEditingKind.MOVE) {
                val targetDeskId = requireNotNull(command.number)
                val source = db.deskInfoDao().getById(command.deskId, token.shopId)
                    ?: throw OrderMoveDeskFailure(OrderMoveDeskFailureReason.DESK_MISSING, "原桌资料缺失")
                val target = db.deskInfoDao().getById(targetDeskId, token.shopId)
                    ?: throw OrderMoveDeskFailure(OrderMoveDeskFailureReason.DESK_MISSING, "目标桌资料缺失")
                if (target.useStatus != DeskStatusEnum.EMPTY.remoteValue) {
                    throw OrderMoveDeskFailure(OrderMoveDeskFailureReason.TARGET_OCCUPIED, "目标桌当前不是空桌 desk=$target")
                }
                // Any active records already on the target desk are closed in the batch before the
                // moved record is written.
                db.deskRecordDao()
                    .getActiveRecordsByDeskId(targetDeskId, token.shopId)
                    .forEach {
                        PreparedOrderRows.put(batch, it.copy(status = false, deskFlowStatus = "EMPTY"), it)
                    }
                // Times come from DeskRecordMutationPolicy given the source record. The closed
                // source, the moved record and both process rows share this one timestamp.
                val sourceMutationTime = DeskRecordMutationPolicy
                    .nextLocalMutationTime(System.currentTimeMillis(), listOf(current))

                // Each call builds a MOVE_TABLE process row. Missing desk names fall back to desk
                // ids, e.g. "12 -> 15".
                fun process(recordId: Long) = OrderProcessEntity(
                    id = GenerateUtils.generateOrderProcessId(recordId),
                    recordId = recordId,
                    processType = OrderProcessType.MOVE_TABLE.remoteValue,
                    operationSource = "CASHIER",
                    operatorName = command.operatorName,
                    createTime = sourceMutationTime,
                    description = "${source.name ?: command.deskId} -> ${target.name ?: targetDeskId}",
                    deptId = token.shopId,
                    operatorId = command.operatorId,
                    createBy = command.operatorName,
                    sourceDeskName = source.name ?: command.deskId.toString(),
                    targetDeskName = target.name ?: targetDeskId.toString()
                )

                val emptyOriginal = current.copy(
                    closeTime = sourceMutationTime,
                    status = false,
                    deskFlowStatus = DeskLifecycleStatus.EMPTY.storageValue,
                    updateBy = command.operatorName,
                    updateTime = sourceMutationTime
                )
                // The moved record copies the source record's content under the stored
                // targetRecordId on the target desk.
                val moved = current.copy(
                    id = requireNotNull(command.targetRecordId),
                    deskId = targetDeskId,
                    createTime = sourceMutationTime,
                    updateBy = command.operatorName,
                    updateTime = sourceMutationTime
                )
                val actor = OrderSyncBridge.currentLocalSn()
                // The target side is planned with null as the original record, because the moved
                // record is a new row, and the target desk is marked USING.
                val requests = PreparedDeskWritePlanner.prepare(
                    batch,
                    token,
                    target.copy(useStatus = DeskStatusEnum.USING.remoteValue),
                    target,
                    moved,
                    null,
                    listOf(process(requireNotNull(moved.id))),
                    actor
                )
                // The source desk is marked EMPTY and its closed record is planned against the
                // current record, so both sides' requests end up in one list.
                requests.addAll(
                    PreparedDeskWritePlanner.prepare(
                        batch,
                        token,
                        source.copy(useStatus = DeskStatusEnum.EMPTY.remoteValue),
                        source,
                        emptyOriginal,
                        current,
                        listOf(process(command.recordId)),
                        actor
                    )
                )
                // The receipt goes into the same batch as the move, which is what makes a later
                // replay hit the receipt path.
                PreparedOrderRows.put(batch, CoreKeyValueEntity(key, command.encode().toString()))
                return@runPrepared PreparedLocalMutation(
                    batch.build(),
                    requests,
                    moved
                )
            }
            if (command.kind == DeskEditingKind.CANCEL) {
                val current = db.deskRecordDao().getActiveRecordsByDeskId(command.deskId, token.shopId)
                // Cancel is refused if any active record on the desk already carries an order.
                if (current.any { (it.orderId ?: 0L) > 0L }) throw DeskEditingRejectedException()
                val mutationTime = DeskRecordMutationPolicy
                    .nextLocalMutationTime(System.currentTimeMillis(), current)
                // Every active record on the desk is closed, not only the one the command names,
                // and each is put with its original.
                val closedRecords = current.map {
                    it.copy(
                        closeTime = mutationTime,
                        status = false,
                        deskFlowStatus = DeskLifecycleStatus.EMPTY.storageValue,
                        updateBy = command.operatorName,
                        updateTime = mutationTime
                    )
                }
                closedRecords.zip(current).forEach { (closed, original) ->
                    PreparedOrderRows.put(batch, closed, original)
                }
                // The record named by the command becomes the return value and the anchor for the
                // CANCEL_TABLE process row.
                val closed = closedRecords.first { it.id == command.recordId }
                val desk = requireNotNull(db.deskInfoDao().getById(command.deskId, token.shopId))
                val closedDesk = desk.copy(useStatus = DeskStatusEnum.EMPTY.remoteValue)
                PreparedOrderRows.put(batch, closedDesk, desk)
                // The command text serves as both the description and the reason of the
                // cancellation.
                val process = OrderProcessEntity(
                    id = GenerateUtils.generateOrderProcessId(command.recordId),
                    recordId = command.recordId,
                    processType = OrderProcessType.CANCEL_TABLE.remoteValue,
                    operationSource = "CASHIER",
                    operatorName = command.operatorName,
                    createTime = mutationTime,
                    description = command.text,
                    deptId = token.shopId,
                    operatorId = command.operatorId,
                    createBy = command.operatorName,
                    reasonText = command.text
                )
                PreparedDeskWritePlanner.prepareProcesses(
                    batch,
                    token,
                    closed,
                    listOf(process),
                    OrderSyncBridge.currentLocalSn()
                )
                PreparedOrderRows.put(batch, CoreKeyValueEntity(key, command.encode().toString()))
                val plan = batch.build()
                // Only the named record and the emptied desk produce an outgoing request. The
                // other closed records travel in the batch plan.
                val requests = JSONArray().apply {
                    add(PreparedDeskWritePlanner.request(closedDesk, closed, token))
                }
                return@runPrepared PreparedLocalMutation(plan, requests, closed)
            }
            val mutationTime = DeskRecordMutationPolicy
                .nextLocalMutationTime(System.currentTimeMillis(), listOf(current))
            // Each remaining kind changes one field group. DINERS requires number and converts it
            // to Int.
            val edited = when (command.kind) {
                DeskEditingKind.DINERS -> current.copy(
                    dinerNumber = requireNotNull(command.number).toInt()
                )
                DeskEditingKind.REMARK -> current.copy(
                    openDeskRemarkText = command.text
                )
                // For MEMBER, number and text are copied as given, so null values clear the member
                // fields.
                DeskEditingKind.MEMBER -> current.copy(
                    memberId = command.number,
                    memberText = command.text
                )
                DeskEditingKind.SERVICE_STAFF -> current.copy(
                    serviceStaffText = command.text
                )
                // CANCEL and MOVE return from their own branches above, so these arms are reached
                // only if that flow changes.
                DeskEditingKind.CANCEL -> error("取消开桌已由独立事务计划处理")
                DeskEditingKind.MOVE -> error("移桌已由独立事务计划处理")
            }
            val updated = edited.copy(
                updateBy = command.operatorName,
                updateTime = mutationTime
            )
            // The desk itself does not change for these edits, so the same desk row is passed as
            // both new and original.
            val currentDesk = requireNotNull(db.deskInfoDao().getById(command.deskId, token.shopId))
            val requests = PreparedDeskWritePlanner.prepare(
                batch,
                token,
                currentDesk,
                currentDesk,
                updated,
                current,
                ownerSn = OrderSyncBridge.currentLocalSn()
            )
            PreparedOrderRows.put(batch, CoreKeyValueEntity(key, command.encode().toString()))
            PreparedLocalMutation(batch.build(), requests, updated)
        }
        // Checked again after the mutation so a cancelled or rebound caller does not go on to wake
        // the queue.
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        // Failures to wake the process upload queue are logged with the encoded command and do not
        // fail the edit. Cancellation is rethrown.
        try {
            OrderProcessUploadQueue.wakeUp()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            logSyncFailure(
                "DeskCommandCompletion",
                "桌台流水唤醒未完成 token=$token",
                command.encode().toString(),
                exception
            )
        }
        // The result is the record carried by the prepared mutation: the replayed record, the
        // moved record, the closed record or the updated record.
        return prepared
    }
}
