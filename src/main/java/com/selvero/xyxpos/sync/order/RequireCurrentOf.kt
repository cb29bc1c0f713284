/*
 * Returns this context's requireCurrent as a bound, no-argument function reference.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal fun DeviceControlRequestContext.requireCurrentOf(): () -> Unit = ::requireCurrent
