/*
 * Opens a desk on the device that holds local mutation authority: executeDeskOpeningInIo builds a
 * DeskOpeningScope and invokes it once. invoke checks the command, its shop and the authority
 * mode, then takes the mutation gate keyed by shop and desk and runs one prepared local mutation
 * inside it. Inside the batch a stored receipt replays the earlier result, a missing or occupied
 * desk is rejected, and otherwise the record, process, desk rows and receipt are prepared
 * together. The same validate object runs before the gate, at the start of the batch and again
 * after the gate returns.
 */
package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordMutationPolicy
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PreparedDeskWritePlanner
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedOrderRows
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Host side of a desk opening. Under the desk gate it writes the new desk record, marks the desk
 * in use, records the OPEN_TABLE process and stores the command receipt in one prepared batch. A
 * receipt already stored for the same command returns the record that command opened.
 */
internal class DeskOpeningScope(
    private val database: CoreRoomDatabase,
    private val command: DeskOpeningCommand,
    private val token: ShopDataScopeToken,
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit
) {
    /**
     * Returns the record this call opened or, on a replay, the record the earlier identical
     * command opened.
     */
    suspend operator fun invoke(): DeskRecordEntity {
        // This one object is both called directly here and handed to runPrepared as its
        // validateExecution, so every stage uses the same check.
        val validate = DeskOpeningValidateRef(execution, validateExecution, token)
        validate()
        command.requireValid()
        // A command for another shop throws IllegalArgumentException before anything is read.
        require(command.shopId == token.shopId)
        // Only the device holding local mutation authority for the shop writes the opening.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        // The emptiness check and the writes both run inside the gate for this shop and desk, so a
        // second opening of the same desk finds the first one's active record and is rejected.
        val opened = OrderUtil.deskMutationGate.runExclusive(
            OrderUtil.DeskMutationKey(shopId = token.shopId, deskId = command.deskId)
        ) {
            ConfirmedLocalMutation.runPrepared(database, token, validateExecution = validate) { currentToken, batch ->
                validate()
                // The token passed into the batch must still equal the token this scope was built
                // with.
                require(currentToken == token)
                val key = DeskOpeningCommands.receiptKey(command)
                // The receipt is the whole encoded command, so a replay matches only when every
                // input is the same.
                val receipt = command.encode().toString()
                // Replay: a matching receipt means this command already opened its record.
                database.coreKeyValueDao().getByKey(key)?.let { stored ->
                    require(stored.value == receipt) { "开桌命令身份对应的输入不一致" }
                    // The record is read back by the command's recordId; the replay result carries
                    // no write requests.
                    val completed = requireNotNull(database.deskRecordDao().getById(command.recordId, token.shopId))
                    return@runPrepared PreparedLocalMutation(batch.build(), JSONArray(), completed)
                }
                // A missing desk is rejected with the same exception as an occupied one.
                val desk = database.deskInfoDao().getById(command.deskId, token.shopId)
                    ?: throw DeskOpeningRejectedException()
                // Only an empty desk without an active record can be opened.
                if (desk.useStatus != DeskStatusEnum.EMPTY.remoteValue ||
                    database.deskRecordDao().getActiveByDeskId(command.deskId, token.shopId) != null
                ) {
                    throw DeskOpeningRejectedException()
                }
                // An empty list is passed because the check above guarantees that the desk has no
                // active record.
                val openedAt = DeskRecordMutationPolicy.nextLocalMutationTime(System.currentTimeMillis(), emptyList())
                // The id comes from the command, which is what lets a replay load this record by
                // recordId; orderId starts at 0 and closeTime stays null.
                val record = DeskRecordEntity(
                    id = command.recordId,
                    deskId = command.deskId,
                    dinerNumber = command.dinerNumber,
                    orderId = 0L,
                    memberId = command.memberId,
                    memberText = command.memberText,
                    serviceStaffText = command.serviceStaffText,
                    openDeskRemarkText = command.remark,
                    closeTime = null,
                    status = true,
                    deptId = token.shopId,
                    orderFlowStatus = null,
                    deskFlowStatus = DeskLifecycleStatus.USING.storageValue,
                    createBy = command.operatorName,
                    createTime = openedAt,
                    updateBy = command.operatorName,
                    updateTime = openedAt
                )
                // The process id is derived from the record id. The description falls back to the
                // desk id when the desk has no name, so desk 12 gives "12".
                val process = OrderProcessEntity(
                    id = GenerateUtils.generateOrderProcessId(command.recordId),
                    recordId = command.recordId,
                    processType = OrderProcessType.OPEN_TABLE.remoteValue,
                    operationSource = "CASHIER",
                    createBy = command.operatorName,
                    createTime = openedAt,
                    description = desk.name ?: command.deskId.toString(),
                    deptId = token.shopId,
                    operatorId = command.operatorId,
                    operatorName = command.operatorName
                )
                // The planner adds the in-use desk (with the old desk as its previous row), the
                // record and the process to the batch, and returns the write requests.
                val requests = PreparedDeskWritePlanner.prepare(
                    batch,
                    token,
                    desk.copy(useStatus = DeskStatusEnum.USING.remoteValue),
                    desk,
                    record,
                    null,
                    listOf(process),
                    OrderSyncBridge.currentLocalSn()
                )
                // The receipt goes into the same batch, so it exists exactly when the opening does.
                PreparedOrderRows.put(batch, CoreKeyValueEntity(key, receipt))
                // The record becomes the value of runExclusive and so the value invoke returns.
                PreparedLocalMutation(batch.build(), requests, record)
            }
        }
        // Checked once more after the gate is released, before the record is handed back.
        validate()
        return opened
    }

    companion object {
        /**
         * Cancellation is checked first, then the caller's own check, then the shop binding.
         */
        fun validate(
            execution: CoroutineContext,
            validateExecution: () -> Unit,
            token: ShopDataScopeToken
        ) {
            execution.ensureActive()
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
        }
    }
}

/**
 * callerContext is the execution that validate checks, and each call builds a new scope for the
 * single command.
 */
internal suspend fun executeDeskOpeningInIo(
    database: CoreRoomDatabase,
    command: DeskOpeningCommand,
    token: ShopDataScopeToken,
    callerContext: CoroutineContext,
    validateExecution: () -> Unit
): DeskRecordEntity = DeskOpeningScope(database, command, token, callerContext, validateExecution)()
