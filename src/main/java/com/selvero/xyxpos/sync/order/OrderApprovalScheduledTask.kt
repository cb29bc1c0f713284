/*
 * Checks that the execution is still current, that the detail belongs to the token's shop and
 * expected order, and that its terminal status is not yet published. If those checks pass, it
 * hands publication to the coordinator's task launcher. A missing detail retires the relay
 * instead. The currency check is repeated after each database read. The launched body binds its
 * own execution from its own coroutine context.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext

/**
 * Scheduled publication of one approval detail.
 *
 * Revalidates the recovery source, the shop scope and the terminal approval state
 * before anything is published, then launches the publication through the
 * coordinator's recovery tasks. A missing detail retires its stale audit relay.
 */
internal suspend fun orderApprovalScheduledTask(
    source: BackendOrderRecoverySource,
    database: CoreRoomDatabase,
    detailId: Long,
    token: ShopDataScopeToken,
    orderId: Long?,
    taskName: String,
    orderRevisionAlreadyAdvanced: Boolean
) {
    val execution = source.forExecution(currentCoroutineContext())
    execution.requireCurrent()
    val dao = database.orderInfoDetailDao()
    val entity = dao.getByIdForPublication(detailId, token.shopId)
    // Repeated after the suspending lookup because the source may stop being current while the
    // query runs.
    execution.requireCurrent()
    if (entity == null) {
        OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
            database,
            token,
            token.shopId,
            detailId,
            orderId
        )
        return
    }
    // Any mismatch throws IllegalArgumentException, so a row from another shop or without an order
    // is not published.
    require(entity.deptId == token.shopId && entity.orderId != null)
    if (orderId != null) require(entity.orderId == orderId)
    val status = OrderApprovalStatus.fromValue(entity.approveStatus)
    require(status?.isTerminal == true)
    // Returns early so a detail already published as terminal is not published twice.
    if (dao.isApprovalTerminalPublished(detailId, token.shopId)) return
    // The parent revision is read only for CANCEL or when the detail holds parent sync
    // responsibility; otherwise publish gets null.
    val parentRevision = if (
        entity.approveStatus == "CANCEL" ||
        dao.hasApprovalParentSyncResponsibility(detailId, token.shopId)
    ) {
        dao.getApprovalParentRevision(detailId, token.shopId)
    } else {
        null
    }
    execution.requireCurrent()
    val identity = source.identity
    OrderApprovalPublicationCoordinator.tasks.launch(
        taskName,
        listOf(database, identity, entity, parentRevision),
        { source.requireCurrent() },
        { stage, error ->
            OrderApprovalPublicationCoordinator.logFailure(stage, entity, source, error)
        }
    ) {
        val task = source.forExecution(currentCoroutineContext())
        try {
            OrderApprovalPublicationCoordinator.publish(
                database,
                entity,
                token,
                task,
                parentRevision,
                orderRevisionAlreadyAdvanced
            )
        } catch (error: CancellationException) {
            OrderApprovalPublicationCoordinator.logFailure(
                "cancelled",
                entity,
                task,
                error
            )
            // Rethrown after logging so cancellation still reaches the launcher.
            throw error
        }
    }
}
