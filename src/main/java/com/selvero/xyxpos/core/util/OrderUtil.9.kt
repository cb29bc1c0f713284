package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitAuthorityConsumer
import com.selvero.xyxpos.core.data.order.OrderReportRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object OrderUtil {
    /**
     * 本地一致性入口：校验订单命令后，在订单提交锁内执行提交。
     */
    fun commitAuthoritativeOrderMutation(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        mutationCommitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
        paymentCommitAuthorityConsumer: OrderPaymentCommitAuthorityConsumer?,
    ): OrderMutationCommitResult {
        val repository = LocalTableOrderRepository(validateExecution = mutationCommitContext.validateExecution) { database }
        mutationCommitContext.validateExecution()
        // Zero or negative IDs are rejected before any locking.
        require(request.orderId > 0L) { "订单命令缺少有效订单 ID" }
        // 以下命令类型必须至少携带菜品行或套餐行。
        require(
            request.type !in setOf(
                OrderMutationType.PAYMENT_COMMIT,
                OrderMutationType.REFUND_ORDER,
                OrderMutationType.REVOKE_PAYMENT,
                OrderMutationType.UPDATE_SETTLEMENT,
                OrderMutationType.COMPLETE_SETTLEMENT,
                OrderMutationType.URGE_DISH,
                OrderMutationType.RETRIEVE_HELD_ORDER,
                OrderMutationType.UPDATE_REMARK,
                OrderMutationType.CANCEL_ORDER,
                OrderMutationType.CANCEL_DISH,
                OrderMutationType.MOVE_ORDER,
                OrderMutationType.SPLIT_ORDER,
                OrderMutationType.UPDATE_DINERS,
                OrderMutationType.UPDATE_DINING_TYPE,
                OrderMutationType.UPDATE_MEMBER,
                OrderMutationType.UPDATE_SERVICE_STAFF,
            ) || request.items.isNotEmpty() || request.packageItems.isNotEmpty()
        ) { "库存敏感订单命令没有可提交菜品" }
        // The request type must match the context type, so validation uses this command's context.
        require(request.type == mutationCommitContext.type) { "订单命令类型与提交上下文不一致" }
        // The shop scope is checked before taking the lock, and the same token is also passed to
        // the lock.
        ShopDataScope.requireUnchanged(expectedShopToken)
        // 以订单提交锁串行化同一订单的提交。
        return OrderReportRemoteRepository.withSubmissionLockBlocking(
            orderId = request.orderId,
            expectedShopToken = expectedShopToken,
        ) {
            // Checked again inside the lock, because time may pass while waiting for it.
            mutationCommitContext.validateExecution()
            val committed = repository.commitOrderMutationTransaction(request, mutationCommitContext)
            // Checked once more after the write, so payment confirmation only follows a passing
            // check.
            mutationCommitContext.validateExecution()
            // A null consumer skips confirmation. When present, it runs inside the lock, after the
            // commit and before the result is returned.
            paymentCommitAuthorityConsumer?.confirmPersistedCommit(mutationCommitContext, repository)
            committed
        }
    }

}
