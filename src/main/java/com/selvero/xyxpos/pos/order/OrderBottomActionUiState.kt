/*
 * Derives the order screen's bottom bar from the workflow stage plus pending-item, submission and
 * mode flags. resolve picks at most two buttons per stage, leading and trailing, each with its
 * type, enabled state, emphasis and optional width weight. It then stamps the caller's submitting
 * and addDishRequesting flags onto the result. A null slot means that button is not shown, while a
 * present but disabled button stays visible. Stages with no actions yield an empty state with both
 * slots null.
 */
package com.selvero.xyxpos.pos.order

data class OrderBottomActionUiState(
    val leading: OrderBottomActionButtonUiState? = null,
    val trailing: OrderBottomActionButtonUiState? = null,
    val submitting: Boolean = false,
    val addDishRequesting: Boolean = false,
) {
    companion object {
        /**
         * Pure function of its arguments, so it can be re-run on each state change; quickOrderMode
         * only affects the OPEN_DESK stage, and addDishRequesting only gates ENTER_ADD_DISH
         * buttons.
         */
        fun resolve(
            workflow: OrderWorkflowUiState,
            hasPendingItems: Boolean,
            submitting: Boolean,
            addDishRequesting: Boolean = false,
            quickOrderMode: Boolean = false,
        ): OrderBottomActionUiState {
            // Shared gate for the submit buttons: pending items true, not submitting and
            // startOrderActionsEnabled true gives true, while an empty cart, an in-flight submit
            // or a disabled workflow each turns it off.
            val startOrderEnabled =
                hasPendingItems && !submitting && workflow.startOrderActionsEnabled
            // The when is an expression over the stage enum, so it must cover every stage; a new
            // stage will not compile until it gets a branch here.
            val base = when (workflow.stage) {
                OrderWorkflowStage.OPEN_DESK -> {
                    // Quick layout collapses to a single primary send-and-pay button; it needs
                    // both the mode and submitAndSettleEnabled, otherwise the regular layout below
                    // is used.
                    val quickLayout = quickOrderMode && workflow.submitAndSettleEnabled
                    if (quickLayout) {
                        OrderBottomActionUiState(
                            leading = OrderBottomActionButtonUiState(
                                type = OrderBottomActionType.SUBMIT_ORDER_AND_SETTLE,
                                enabled = startOrderEnabled && workflow.submitAndSettleEnabled,
                                primary = true,
                            ),
                        )
                    } else {
                        // Regular layout: with send-and-pay allowed, leading is a secondary
                        // send-and-pay at weight 1.35 against the default 1 and trailing is the
                        // primary send; without it, leading is the lone primary send and trailing
                        // is null.
                        OrderBottomActionUiState(
                            leading = if (workflow.submitAndSettleEnabled) {
                                OrderBottomActionButtonUiState(
                                    type = OrderBottomActionType.SUBMIT_ORDER_AND_SETTLE,
                                    enabled = startOrderEnabled,
                                    primary = false,
                                    layoutWeight = 1.35f,
                                )
                            } else {
                                OrderBottomActionButtonUiState(
                                    type = OrderBottomActionType.SUBMIT_ORDER,
                                    enabled = startOrderEnabled,
                                    primary = true,
                                )
                            },
                            trailing = if (workflow.submitAndSettleEnabled) {
                                OrderBottomActionButtonUiState(
                                    type = OrderBottomActionType.SUBMIT_ORDER,
                                    enabled = startOrderEnabled,
                                    primary = true,
                                )
                            } else {
                                null
                            },
                        )
                    }
                }

                // INIT offers add-dish, enabled only when the workflow allows adding and detail
                // actions and no submit or add-dish request is in flight; settlement appears only
                // when settleEnabled and is blocked just by submitting.
                OrderWorkflowStage.INIT -> {
                    OrderBottomActionUiState(
                        leading = OrderBottomActionButtonUiState(
                            type = OrderBottomActionType.ENTER_ADD_DISH,
                            enabled = workflow.addDishEnabled &&
                                workflow.orderDetailActionsEnabled &&
                                !submitting &&
                                !addDishRequesting,
                            primary = false,
                        ),
                        trailing = if (workflow.settleEnabled) {
                            OrderBottomActionButtonUiState(
                                type = OrderBottomActionType.ENTER_SETTLEMENT,
                                enabled = !submitting,
                                primary = false,
                            )
                        } else {
                            null
                        },
                    )
                }

                // In ADD_DISH the cart decides the layout: new items show the submit buttons,
                // mirroring the OPEN_DESK regular layout with the add-dish types; hasPendingItems
                // is already true there, so startOrderEnabled rests on submitting and
                // startOrderActionsEnabled alone.
                OrderWorkflowStage.ADD_DISH -> {
                    if (hasPendingItems) {
                        if (workflow.submitAndSettleEnabled) {
                            OrderBottomActionUiState(
                                leading = OrderBottomActionButtonUiState(
                                    type = OrderBottomActionType.SUBMIT_ADDED_DISH_AND_SETTLE,
                                    enabled = startOrderEnabled,
                                    primary = false,
                                    layoutWeight = 1.35f,
                                ),
                                trailing = OrderBottomActionButtonUiState(
                                    type = OrderBottomActionType.SUBMIT_ADDED_DISH,
                                    enabled = startOrderEnabled,
                                    primary = true,
                                ),
                            )
                        } else {
                            OrderBottomActionUiState(
                                leading = OrderBottomActionButtonUiState(
                                    type = OrderBottomActionType.SUBMIT_ADDED_DISH,
                                    enabled = startOrderEnabled,
                                    primary = true,
                                ),
                            )
                        }
                    } else {
                        // With nothing pending, only settlement may show, moved to the leading
                        // slot; if settleEnabled is false both slots are null.
                        OrderBottomActionUiState(
                            leading = if (workflow.settleEnabled) {
                                OrderBottomActionButtonUiState(
                                    type = OrderBottomActionType.ENTER_SETTLEMENT,
                                    enabled = !submitting,
                                    primary = false,
                                )
                            } else {
                                null
                            },
                        )
                    }
                }

                OrderWorkflowStage.CHECKOUT -> {
                    // Any of the three settlement flags adds a pre-check print button, which needs
                    // detail actions allowed and no submit in flight; add-dish uses the same gate
                    // as in INIT.
                    if (workflow.showSettlementCards || workflow.settleEnabled || workflow.payEnabled) {
                        OrderBottomActionUiState(
                            leading = OrderBottomActionButtonUiState(
                                type = OrderBottomActionType.ENTER_ADD_DISH,
                                enabled = workflow.addDishEnabled &&
                                    workflow.orderDetailActionsEnabled &&
                                    !submitting &&
                                    !addDishRequesting,
                                primary = false,
                            ),
                            trailing = OrderBottomActionButtonUiState(
                                type = OrderBottomActionType.PRINT_PRE_CHECK,
                                enabled = workflow.orderDetailActionsEnabled && !submitting,
                                primary = false,
                            ),
                        )
                    } else {
                        OrderBottomActionUiState(
                            leading = OrderBottomActionButtonUiState(
                                type = OrderBottomActionType.ENTER_ADD_DISH,
                                enabled = workflow.addDishEnabled &&
                                    workflow.orderDetailActionsEnabled &&
                                    !submitting &&
                                    !addDishRequesting,
                                primary = false,
                            ),
                        )
                    }
                }

                // PAY keeps add-dish and pre-check visible but always disabled, whatever the
                // flags.
                OrderWorkflowStage.PAY -> {
                    OrderBottomActionUiState(
                        leading = OrderBottomActionButtonUiState(
                            type = OrderBottomActionType.ENTER_ADD_DISH,
                            enabled = false,
                            primary = false,
                        ),
                        trailing = OrderBottomActionButtonUiState(
                            type = OrderBottomActionType.PRINT_PRE_CHECK,
                            enabled = false,
                            primary = false,
                        ),
                    )
                }

                // These stages show no buttons at all.
                OrderWorkflowStage.SETTLE,
                OrderWorkflowStage.REFUSE,
                OrderWorkflowStage.CANCEL,
                OrderWorkflowStage.RETURN,
                OrderWorkflowStage.VOID,
                -> OrderBottomActionUiState()
            }
            // Every branch builds with the default false flags, so this copy is what carries the
            // caller's submitting and addDishRequesting into each result, empty ones included.
            return base.copy(
                submitting = submitting,
                addDishRequesting = addDishRequesting,
            )
        }
    }
}
