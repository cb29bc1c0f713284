/*
 * Exposes a request's requireCurrent as a reusable no-argument check.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

private val DeviceControlRequestContext.requireCurrentCheck: () -> Unit
    get() = this::requireCurrent
