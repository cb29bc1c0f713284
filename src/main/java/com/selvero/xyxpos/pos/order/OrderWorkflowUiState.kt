/*
 * Maps a workflow stage, plus the order's current lifecycle status, to one immutable set of
 * visibility and enable flags for the order page's buttons. fromStage first works out the
 * lifecycle status the stage implies. It then chooses the page module and area flags for each
 * stage and passes them to createState, which derives add-dish, settle and pay from that status
 * and always turns clear-desk off. Callers may then narrow the result with forWaiterDevice, which
 * only switches cashier flags off, and read allowsDishEditActions to gate dish editing.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

/**
 * 统一维护订单页面各按钮的流程显隐和可用状态。
 */
data class OrderWorkflowUiState(
    val stage: OrderWorkflowStage,
    val lifecycleStatus: OrderLifecycleStatus,
    val pageModule: OrderPageModule,
    val showProductArea: Boolean,
    val showSettlementCards: Boolean,
    val startOrderActionsEnabled: Boolean,
    val orderDetailActionsEnabled: Boolean,
    val addDishEnabled: Boolean,
    val settleEnabled: Boolean,
    val payEnabled: Boolean,
    val clearDeskEnabled: Boolean,
    val submitAndSettleEnabled: Boolean,
) {

    companion object {
        /**
         * 根据阶段和当前单据状态生成页面按钮状态。
         */
        fun fromStage(
            stage: OrderWorkflowStage,
            currentLifecycleStatus: OrderLifecycleStatus? = null,
        ): OrderWorkflowUiState {
            // Only INIT, ADD_DISH and CHECKOUT use the passed status; every other stage fixes its
            // own, so the caller's value is ignored there.
            val lifecycleStatus = when (stage) {
                OrderWorkflowStage.OPEN_DESK -> OrderLifecycleStatus.INIT
                // INIT keeps any passed status, even a terminal one, and defaults to INIT when
                // none is given.
                OrderWorkflowStage.INIT -> currentLifecycleStatus ?: OrderLifecycleStatus.INIT
                // Here only INIT or PAY survive; null or any other status falls back to INIT, so
                // an ADD_DISH call with SETTLE is treated as INIT and dishActionsEnabled in
                // createState is true for these stages.
                OrderWorkflowStage.ADD_DISH,
                OrderWorkflowStage.CHECKOUT,
                    -> currentLifecycleStatus
                    ?.takeIf { it == OrderLifecycleStatus.INIT || it == OrderLifecycleStatus.PAY }
                    ?: OrderLifecycleStatus.INIT
                OrderWorkflowStage.PAY -> OrderLifecycleStatus.PAY
                OrderWorkflowStage.SETTLE -> OrderLifecycleStatus.SETTLE
                OrderWorkflowStage.REFUSE -> OrderLifecycleStatus.REFUSE
                OrderWorkflowStage.CANCEL -> OrderLifecycleStatus.CANCEL
                OrderWorkflowStage.RETURN -> OrderLifecycleStatus.RETURN
                OrderWorkflowStage.VOID -> OrderLifecycleStatus.VOID
            }

            // The product area shows for OPEN_DESK, INIT and ADD_DISH only, and settlement cards
            // show for CHECKOUT and PAY only.
            return when (stage) {
                // Opening a desk is the only stage that uses the start-order module, with start
                // actions and submit-and-settle on.
                OrderWorkflowStage.OPEN_DESK -> createState(
                    stage = stage,
                    lifecycleStatus = lifecycleStatus,
                    pageModule = OrderPageModule.START_ORDER,
                    showProductArea = true,
                    showSettlementCards = false,
                    startOrderActionsEnabled = true,
                    orderDetailActionsEnabled = false,
                    submitAndSettleEnabled = true,
                )

                // INIT reads an existing order, so detail actions are on while start-order actions
                // and submit-and-settle are off.
                OrderWorkflowStage.INIT -> createState(
                    stage = stage,
                    lifecycleStatus = lifecycleStatus,
                    pageModule = OrderPageModule.ORDER_DETAIL,
                    showProductArea = true,
                    showSettlementCards = false,
                    startOrderActionsEnabled = false,
                    orderDetailActionsEnabled = true,
                    submitAndSettleEnabled = false,
                )

                // The copy sets settleEnabled to true after createState, bypassing the allowSettle
                // check, so settling is offered while adding dishes whenever the status is INIT or
                // PAY.
                OrderWorkflowStage.ADD_DISH -> createState(
                    stage = stage,
                    lifecycleStatus = lifecycleStatus,
                    pageModule = OrderPageModule.ORDER_DETAIL,
                    showProductArea = true,
                    showSettlementCards = false,
                    startOrderActionsEnabled = true,
                    orderDetailActionsEnabled = false,
                    submitAndSettleEnabled = true,
                ).copy(
                    settleEnabled = true,
                )

                // Products are hidden and settlement cards are shown. The order detail actions
                // stay on at checkout and are off during payment.
                OrderWorkflowStage.CHECKOUT,
                OrderWorkflowStage.PAY,
                    -> createState(
                    stage = stage,
                    lifecycleStatus = lifecycleStatus,
                    pageModule = OrderPageModule.ORDER_DETAIL,
                    showProductArea = false,
                    showSettlementCards = true,
                    startOrderActionsEnabled = false,
                    orderDetailActionsEnabled = stage == OrderWorkflowStage.CHECKOUT,
                    submitAndSettleEnabled = false,
                )

                // Terminal stages keep every stage-driven action off, and add-dish, settle and pay
                // also end off because their status is neither INIT nor PAY.
                OrderWorkflowStage.SETTLE,
                OrderWorkflowStage.REFUSE,
                OrderWorkflowStage.CANCEL,
                OrderWorkflowStage.RETURN,
                OrderWorkflowStage.VOID,
                    -> createState(
                    stage = stage,
                    lifecycleStatus = lifecycleStatus,
                    pageModule = OrderPageModule.ORDER_DETAIL,
                    showProductArea = false,
                    showSettlementCards = false,
                    startOrderActionsEnabled = false,
                    orderDetailActionsEnabled = false,
                    submitAndSettleEnabled = false,
                )
            }
        }

        /**
         * 创建统一页面状态对象。
         */
        private fun createState(
            stage: OrderWorkflowStage,
            lifecycleStatus: OrderLifecycleStatus,
            pageModule: OrderPageModule,
            showProductArea: Boolean,
            showSettlementCards: Boolean,
            startOrderActionsEnabled: Boolean,
            orderDetailActionsEnabled: Boolean,
            submitAndSettleEnabled: Boolean,
        ): OrderWorkflowUiState {
            // Add-dish, settle and pay each need both this gate and the status's own allow flag,
            // e.g. SETTLE gives false for all three whatever its allow flags say.
            val dishActionsEnabled = lifecycleStatus == OrderLifecycleStatus.INIT ||
                lifecycleStatus == OrderLifecycleStatus.PAY
            return OrderWorkflowUiState(
                stage = stage,
                lifecycleStatus = lifecycleStatus,
                pageModule = pageModule,
                showProductArea = showProductArea,
                showSettlementCards = showSettlementCards,
                startOrderActionsEnabled = startOrderActionsEnabled,
                orderDetailActionsEnabled = orderDetailActionsEnabled,
                addDishEnabled = dishActionsEnabled && lifecycleStatus.allowAddDish,
                settleEnabled = dishActionsEnabled && lifecycleStatus.allowSettle,
                payEnabled = dishActionsEnabled && lifecycleStatus.allowPay,
                clearDeskEnabled = false,
                submitAndSettleEnabled = submitAndSettleEnabled,
            )
        }
    }

    /**
     * 服务员设备只保留按台点餐和订单详情操作，不展示收银相关按钮。
     */
    fun forWaiterDevice(): OrderWorkflowUiState {
        // Stage, module, product area and the start and detail action flags keep their values, so
        // dish editing and add-dish are unchanged on waiter devices.
        return copy(
            showSettlementCards = false,
            settleEnabled = false,
            payEnabled = false,
            clearDeskEnabled = false,
            submitAndSettleEnabled = false,
        )
    }

    /**
     * 开台、初始化或加菜阶段允许菜品编辑操作。
     */
    fun allowsDishEditActions(): Boolean {
        // For states built by fromStage, this is true only for OPEN_DESK, INIT, ADD_DISH and CHECKOUT.
        return startOrderActionsEnabled || orderDetailActionsEnabled
    }
}
