/*
 * Exposes the context's requireCurrent as a bound function reference for later invocation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal fun requestDeviceControlRequireCurrent(
    receiver: DeviceControlRequestContext
): () -> Unit = receiver::requireCurrent
