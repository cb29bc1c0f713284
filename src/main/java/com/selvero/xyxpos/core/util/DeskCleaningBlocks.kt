package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordMutationPolicy
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningCommands
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PreparedDeskWritePlanner
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedOrderRows
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.coroutines.CoroutineContext

/**
 * The desk's record waiting for cleaning; when the caller names a record, it must be that one.
 * Throws when the desk has nothing to clean, so the caller stops before submitting a cleaning.
 */
internal fun requireDeskCleaningAllowedBlock(
    deskId: Long,
    expectedRecordId: Long?,
    dataScopeToken: ShopDataScopeToken,
    db: CoreRoomDatabase
): DeskRecordEntity {
    val record = LocalTableOrderRepository { db }.loadDeskRecordForCleaning(deskId, dataScopeToken)
        ?: throw IllegalStateException("桌台没有待清台记录 deskId=$deskId")
    require(expectedRecordId == null || record.id == expectedRecordId) {
        "桌台待清台记录已变化 deskId=$deskId expected=$expectedRecordId actual=${record.id}"
    }
    return record
}

/**
 * Host side of a desk cleaning, run under the desk gate. The desk's active records are closed,
 * the desk becomes empty and the command receipt is stored in one prepared batch. A normal
 * cleaning needs the record waiting for cleaning; a forced reset closes whatever is active. A
 * receipt already stored for the same command ends the call without writing again.
 */
internal fun deskCleaningBlock(
    command: DeskCleaningCommand,
    shopToken: ShopDataScopeToken,
    cleaningStartedAt: Long,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    database: CoreRoomDatabase
) {
    val validate = ExecuteDeskCleaningValidateRef(execution, validateExecution, shopToken)
    validate()
    command.requireValid()
    // Only the device holding local mutation authority for the shop writes the cleaning.
    check(
        OrderSyncBridge.resolveOrderMutationAuthority(shopToken) ==
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
    )
    ConfirmedLocalMutation.runPrepared(database, shopToken, validateExecution = validate) { currentToken, batch ->
        validate()
        require(currentToken == shopToken)
        val receipt = command.encode().toString()
        database.coreKeyValueDao().getByKey(DeskCleaningCommands.receiptKey(command))?.let { stored ->
            require(stored.value == receipt) { "清台命令身份冲突" }
            return@runPrepared PreparedLocalMutation(batch.build(), JSONArray(), Unit)
        }
        if (!command.forceReset) {
            requireDeskCleaningAllowedBlock(command.deskId, command.expectedRecordId, shopToken, database)
        }
        val desk = requireNotNull(database.deskInfoDao().getById(command.deskId, shopToken.shopId)) {
            "清台桌台不存在 deskId=${command.deskId}"
        }
        val active = database.deskRecordDao().getActiveRecordsByDeskId(command.deskId, shopToken.shopId)
        val closedAt = DeskRecordMutationPolicy.nextLocalMutationTime(System.currentTimeMillis(), active)
        val closed = active.map {
            it.copy(
                deskFlowStatus = DeskLifecycleStatus.EMPTY.storageValue,
                closeTime = it.closeTime ?: closedAt,
                updateBy = command.operatorName,
                updateTime = closedAt
            )
        }
        closed.zip(active).forEach { (record, before) -> PreparedOrderRows.put(batch, record, before) }
        val emptyDesk = desk.copy(useStatus = DeskStatusEnum.EMPTY.remoteValue)
        PreparedOrderRows.put(batch, emptyDesk, desk)
        // The receipt goes into the same batch, so it exists exactly when the cleaning does.
        DeskCleaningCommands.prepareReceipt(command, batch)
        val requests = JSONArray().apply {
            add(PreparedDeskWritePlanner.request(emptyDesk, closed.lastOrNull(), shopToken))
        }
        PreparedLocalMutation(batch.build(), requests, Unit)
    }
    validate()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "desk_clean stage=write deskId=${command.deskId} cost=${(System.nanoTime() - cleaningStartedAt) / 1_000_000}ms"
    )
}
