/*
 * A suspend step forwarding to OrderUtil.recoverApprovedAddDishContinuations and returning its
 * result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun recoverApprovedAddDishContinuations() = OrderUtil.recoverApprovedAddDishContinuations()
