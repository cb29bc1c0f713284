/*
 * Declares composition locals for the product grid host and the viewport identity, both null
 * unless provided, and maps workflow stages to viewport stages.
 */
@file:JvmName("OrderProductGridHostKt")

package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalOrderProductGridHost = staticCompositionLocalOf<OrderProductGridHost?> { null }

internal val LocalOrderProductViewportIdentity =
    staticCompositionLocalOf<Pair<Long, OrderWorkflowStage>?> { null }

internal fun OrderWorkflowStage.productViewportStage(): OrderWorkflowStage {
    return when (this) {
        // ADD_DISH shares INIT's viewport stage.
        OrderWorkflowStage.ADD_DISH -> OrderWorkflowStage.INIT
        else -> this
    }
}
