/*
 * Delegates reconciling the current auto table clear settings to AutoTableClearCoordinator with
 * the given context.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator

internal suspend fun reconcileAutoTableClearSettings(
    context: Context,
) {
    AutoTableClearCoordinator.reconcileCurrentSettings(context)
}
