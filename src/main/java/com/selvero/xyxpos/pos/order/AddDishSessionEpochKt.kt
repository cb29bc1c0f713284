/*
 * Pure helpers decide whether an add-dish session still matches the rendered order and whether
 * switching orders must be refused. The switch check only consults the transient-state check when
 * the target differs from the current order, so re-selecting the order already shown is never
 * blocked.
 */
@file:JvmName("AddDishSessionEpochKt")

package com.selvero.xyxpos.pos.order

// 会话订单与当前展示订单均非空且相同时，才视为当前会话。
internal fun isAddDishSessionRenderCurrent(
    sessionOrderId: Long?,
    renderedOrderId: Long?,
): Boolean = sessionOrderId != null && renderedOrderId != null && sessionOrderId == renderedOrderId

// 目标单已展示时不阻断；切到其他单时，存在待提交菜品、提交中或选项弹窗才阻断。
internal fun shouldBlockAddDishOrderSwitch(
    currentOrderId: Long?,
    targetOrderId: Long,
    hasPendingItems: Boolean,
    submitting: Boolean,
    hasActiveOptionDialog: Boolean,
): Boolean = if (currentOrderId == targetOrderId) {
    false
} else {
    hasBlockingAddDishTransientState(
        hasPendingItems = hasPendingItems,
        submitting = submitting,
        hasActiveOptionDialog = hasActiveOptionDialog,
    )
}

/**
 * Any single flag is enough to block; with all three false, nothing blocks.
 */
internal fun hasBlockingAddDishTransientState(
    hasPendingItems: Boolean,
    submitting: Boolean,
    hasActiveOptionDialog: Boolean,
): Boolean = hasPendingItems || submitting || hasActiveOptionDialog

// 优先使用 pending 订单，否则回落到当前订单。
internal fun resolveAddDishSessionTargetOrderId(
    pendingOrderId: Long?,
    currentOrderId: Long?,
): Long? = pendingOrderId ?: currentOrderId
